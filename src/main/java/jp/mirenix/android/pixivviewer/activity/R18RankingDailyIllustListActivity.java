/*
 * Shows the daily R18 illust ranking in one of three variants chosen by an Intent extra,
 * defaulting to the normal variant. The variant picks the list type, title and oldest date, and
 * the options menu offers the two other variants. Choosing one restarts this activity with the new
 * variant and finishes the current one.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.mirenix.android.pixivviewer.R;

public class R18RankingDailyIllustListActivity extends BaseRankingIllustListActivity {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MALE = 1;
    public static final int TYPE_FEMALE = 2;
    /**
     * Variant read from the list_type extra; values other than the three constants fall back to
     * the normal variant's list type, title and date.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the type is already set if the base onCreate calls
        // getListType or getTitleResourceId.
        this.type = this.getIntent().getIntExtra("jp.mirenix.android.pixivviewer.list_type", TYPE_NORMAL);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getListType() {
        // The male and female variants are the normal type plus 20 and plus 40: 1000, 1020 and
        // 1040.
        switch (this.type) {
        case TYPE_NORMAL:
            return 1000;
        case TYPE_MALE:
            return 1020;
        case TYPE_FEMALE:
            return 1040;
        default:
            return 1000;
        }
    }

    @Override
    protected int getTitleResourceId() {
        switch (this.type) {
        case TYPE_NORMAL:
            return R.string.list_title_r18_ranking_daily;
        case TYPE_MALE:
            return R.string.list_title_r18_ranking_daily_male;
        case TYPE_FEMALE:
            return R.string.list_title_r18_ranking_daily_female;
        default:
            return R.string.list_title_r18_ranking_daily;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.daily_ranking_menu, menu);
        // Hides the item for the variant already shown; for an unknown type no case matches, and
        // the items keep their inflated visibility.
        switch (type) {

        case TYPE_NORMAL:
            menu.findItem(R.id.menu_ranking_normal).setVisible(false);
            menu.findItem(R.id.menu_ranking_male).setVisible(true);
            menu.findItem(R.id.menu_ranking_female).setVisible(true);
            break;
        case TYPE_MALE:
            menu.findItem(R.id.menu_ranking_normal).setVisible(true);
            menu.findItem(R.id.menu_ranking_male).setVisible(false);
            menu.findItem(R.id.menu_ranking_female).setVisible(true);
            break;
        case TYPE_FEMALE:
            menu.findItem(R.id.menu_ranking_normal).setVisible(true);
            menu.findItem(R.id.menu_ranking_male).setVisible(true);
            menu.findItem(R.id.menu_ranking_female).setVisible(false);
            break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_ranking_normal:
            this.toggleRanking(TYPE_NORMAL);
            return true;
        case R.id.menu_ranking_male:
            this.toggleRanking(TYPE_MALE);
            return true;
        case R.id.menu_ranking_female:
            this.toggleRanking(TYPE_FEMALE);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ランキングの種類を切り替えます
     * @param target 切り替え先の種類を表す数値
     */
    private void toggleRanking(int target) {
        // The saved LIST position is dropped so the new variant does not reuse it.
        this.getInfoMgr().clearLastPosition("LIST");
        Intent intent = new Intent(this, R18RankingDailyIllustListActivity.class);
        // FLAG_ACTIVITY_PREVIOUS_IS_TOP, together with finish() below, lets the new instance
        // replace this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", target);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    protected Calendar getOldestDate() {
        // The male and female variants share a later oldest date than the normal one; months are
        // zero-based.
        switch (type) {

        case TYPE_NORMAL:
            return new GregorianCalendar(2007, 8, 13);
        case TYPE_MALE:
            return new GregorianCalendar(2011, 9, 12);
        case TYPE_FEMALE:
            return new GregorianCalendar(2011, 9, 12);
        default:
            return new GregorianCalendar(2007, 8, 13);
        }
    }
}
