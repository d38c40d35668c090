/*
 * Rookie novel ranking: the base novel ranking list with list type 1300 and its own title.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class RankingRookieNovelListActivity extends BaseRankingNovelListActivity {

    @Override
    protected int getListType() {
        return 1300;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_novel_ranking_rookie;
    }
}
