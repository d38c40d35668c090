/*
 * R18G illust ranking: gives the base ranking list its list type, title and oldest date; the
 * GregorianCalendar month argument is zero-based.
 */
package jp.mirenix.android.pixivviewer.activity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.mirenix.android.pixivviewer.R;

public class R18GRankingIllustListActivity extends BaseRankingIllustListActivity {

    @Override
    protected Calendar getOldestDate() {
        return new GregorianCalendar(2009, 4, 16);
    }

    @Override
    protected int getListType() {
        return 1200;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.list_title_r18g_ranking;
    }
}
