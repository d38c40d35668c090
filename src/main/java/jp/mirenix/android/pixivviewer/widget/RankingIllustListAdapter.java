/*
 * Ranking variant of the illustration list adapter. In list mode it uses a layout with a rank
 * slot, and each row whose layout has that slot shows its rank as position plus one.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

public class RankingIllustListAdapter extends IllustListAdapter {
    @Override
    protected int getItemLayoutResourceId() {
        // Only the List item type gets the ranking layout; Grid, Grid64 and any other value keep
        // the parent's layout.
        switch (itemType) {
        case Grid:
        case Grid64:
            return super.getItemLayoutResourceId();
        case List:
            return R.layout.ranking_illust_list_item;
        }
        return super.getItemLayoutResourceId();
    }

    public RankingIllustListAdapter(Context context, PixivCacheManager cm,
            boolean restricted, ItemType itemType,
            boolean showWebPageJumpButtons) {
        super(context, cm, restricted, itemType, showWebPageJumpButtons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView txtRank = (TextView) view.findViewById(R.id.txt_rank);
        // Layouts without a rank view are skipped; position 0 is shown as 1.
        if (txtRank != null) {
            txtRank.setText(String.valueOf(position + 1));
        }
        return view;
    }
}
