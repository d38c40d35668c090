/*
 * Ranking variant of the novel list that only replaces the adapter with a RankingNovelListAdapter,
 * built with the same cache manager and R18 flag.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Context;

import jp.mirenix.android.pixivviewer.widget.NovelListAdapter;
import jp.mirenix.android.pixivviewer.widget.RankingNovelListAdapter;

abstract class BaseRankingNovelListActivity extends BaseNovelListActivity {
    @Override
    protected NovelListAdapter createAdapter(final Context ctx) {
        return new RankingNovelListAdapter(ctx, getCacheMgr(), isR18Restricted());
    }

}
