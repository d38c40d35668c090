/*
 * Novel list adapter for rankings: rows use the ranking novel layout and show their rank, position
 * plus one, when that layout has a rank view.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

public class RankingNovelListAdapter extends NovelListAdapter {

    public RankingNovelListAdapter(Context context, PixivCacheManager cm,
            boolean restricted) {
        super(context, cm, restricted);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView txtRank = (TextView) view.findViewById(R.id.txt_rank);
        // The first row, at position 0, reads 1.
        if (txtRank != null) {
            txtRank.setText(String.valueOf(position + 1));
        }
        return view;
    }

    @Override
    protected int getItemLayoutResourceId() {
        return R.layout.ranking_novel_list_item;
    }
    
}
