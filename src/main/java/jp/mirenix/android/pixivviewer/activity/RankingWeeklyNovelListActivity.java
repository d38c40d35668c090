/*
 * Weekly novel ranking: the base novel ranking list with list type 400 and its own title.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class RankingWeeklyNovelListActivity extends BaseRankingNovelListActivity {

    @Override
    protected int getListType() {
        return 400;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_novel_ranking_weekly;
    }
}
