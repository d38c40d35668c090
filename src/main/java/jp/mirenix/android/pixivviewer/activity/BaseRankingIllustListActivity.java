/*
 * Base for ranking illustration screens. The ranking date comes from the intent's tag extra as
 * yyyyMMdd, and a null tag means the latest ranking. A menu item opens a date picker, and choosing
 * a date starts a new instance of the same class for that date and finishes this one. Subclasses
 * supply the oldest date that may be chosen.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;
import jp.mirenix.android.pixivviewer.widget.RankingIllustListAdapter;

/**
 * ランキングを表示する画面の基底クラス。
 *
 */
abstract class BaseRankingIllustListActivity extends BaseIllustListActivity {
    @ResourceView(R.id.txt_date)
    private TextView txtDate;

    @Override
    protected IllustListAdapter createAdapter(final Context ctx) {
        return new RankingIllustListAdapter(ctx, getCacheMgr(), getPrefs().getUseFiltering(), getAdapterItemType(),
                isR18Restricted());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.ranking_menu, menu);

        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The date is stored as the info manager's current tag for this list type before
        // super.onCreate runs.
        String date = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
        // 表示日付を設定しておく
        getInfoMgr().setCurrentTag(getListType(), date, null, null);

        super.onCreate(savedInstanceState);

        // 画面を引数の日付に更新
        if (date == null) {
            txtDate.setText(R.string.ranking_date_latest);
        } else {
            // Splits the eight digits at offsets 4 and 6, so the tag yyyyMMdd is shown as
            // yyyy/MM/dd through the format string.
            String fmtDate = getString(R.string.ranking_date_fmt, date.substring(0, 4) + "/" + date.substring(4, 6)
                    + "/" + date.substring(6));
            txtDate.setText(fmtDate);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the date item is handled here; all other items go to the base class.
        switch (item.getItemId()) {
            case R.id.menu_ranking_date:
                selectDate();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 日付選択ダイアログを表示する。
     */
    private void selectDate() {
        final DatePicker dp = new DatePicker(this);

        String date = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
        if (date != null) {
            try {
                int yyyy = Integer.parseInt(date.substring(0, 4), 10);
                // DatePicker months are zero-based, so one is subtracted here and added back when
                // the tag is formatted.
                int mm = Integer.parseInt(date.substring(4, 6), 10) - 1;
                int dd = Integer.parseInt(date.substring(6), 10);

                dp.updateDate(yyyy, mm, dd);
            } catch (NumberFormatException e) {
                AppLog.e("error!", e);
            }
        } else {
            // 最新のランキング(=昨日分)を選択させる
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -1);

            dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        // The select button passes the picked date, the neutral button passes null for the latest
        // ranking, and cancel does nothing.
        new AlertDialog.Builder(this).setView(dp)
                .setPositiveButton(R.string.ranking_date_select, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        int yyyy = dp.getYear();
                        int mm = dp.getMonth();
                        int dd = dp.getDayOfMonth();

                        selectDate(new GregorianCalendar(yyyy, mm, dd));
                    }
                }).setNeutralButton(R.string.ranking_date_latest, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        selectDate(null);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * 選択された日付のランキング画面に遷移する。
     *
     * @param date 選択された日付（nullの場合は最新）
     */
    private void selectDate(final Calendar date) {
        // Accepts dates from getOldestDate up to yesterday. The limit keeps the current time of
        // day, so yesterday at midnight still counts as not after it.
        if (date != null) {
            // 日付範囲チェック
            Calendar limit = Calendar.getInstance();
            limit.add(Calendar.DAY_OF_MONTH, -1);

            if (date.compareTo(getOldestDate()) < 0 || date.compareTo(limit) > 0) {
                // ありえない日付を選択させない
                Toast.makeText(this, R.string.ranking_out_of_range, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, this.getClass());
        // The list type is forwarded only if the current intent carried a non-negative one.
        int listType = getIntent().getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1);
        if (listType >= 0) {
            intent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
        }
        if (date != null) {
            // Pads the month and day to two digits after the four-digit year. For example,
            // Calendar month 0 and day 5 become "01" and "05".
            intent.putExtra("jp.mirenix.android.pixivviewer.tag", String.format("%1$04d%2$02d%3$02d", date
                    .get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)));
        }

        // この画面はすぐに終了するので、遷移元を最上位として扱わない
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        startActivity(intent);
        // The new instance replaces this one instead of stacking on top of it.
        finish();
    }

    /**
     * ランキング日付として指定できる最古の日付を取得する。
     *
     * @return 最古の日付
     */
    protected abstract Calendar getOldestDate();

    @Override
    protected int getLayoutId() {
        return R.layout.ranking_illust_list;
    }

}
