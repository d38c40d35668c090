/*
 * Weekly R18 novel ranking: the base novel ranking list with list type 1100 and its own title.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class R18RankingWeeklyNovelListActivity extends BaseRankingNovelListActivity {

    @Override
    protected int getListType() {
        return 1100;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_novel_r18_ranking_weekly;
    }
}
