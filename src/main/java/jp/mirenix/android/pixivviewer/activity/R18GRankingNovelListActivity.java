/*
 * Configures the base novel ranking list with list type 1200 and the R18G novel ranking title.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class R18GRankingNovelListActivity extends BaseRankingNovelListActivity {

    @Override
    protected int getListType() {
        return 1200;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_novel_r18g_ranking;
    }
}
