/*
 * Rookie illust ranking: supplies the base ranking list with list type 1300, a title and an oldest
 * date; months are zero-based.
 */
package jp.mirenix.android.pixivviewer.activity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.mirenix.android.pixivviewer.R;

public class RankingRookieIllustListActivity extends BaseRankingIllustListActivity {

    @Override
    protected Calendar getOldestDate() {
        return new GregorianCalendar(2010, 2, 31);
    }

    @Override
    protected int getListType() {
        return 1300;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_ranking_rookie;
    }
}
