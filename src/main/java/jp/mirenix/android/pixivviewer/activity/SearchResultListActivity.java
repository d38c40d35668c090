/*
 * Lists illustration search results for one stored search condition, identified by an ID in the
 * launching intent. The sort order and start date arrive as the "tag" and "date" extras. The
 * requester passes them with the ID to PixivService.search for every page. Picking a new order
 * from the menu relaunches this activity with new extras and finishes the current instance, so
 * order and period stay fixed for the life of each instance. The bookmark button fixes the
 * condition's sequence through PixivInfoManager and then hides itself.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.di.annotation.WithOptionMenu;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent;
import jp.mirenix.android.pixivviewer.service.PixivService;

/**
 * 検索結果一覧画面
 *
 */
@WithOptionMenu(R.menu.search_result_menu)
public class SearchResultListActivity extends BaseIllustListActivity {
    /**
     * Shows a label for the sort order taken from the intent.
     */
    @ResourceView(R.id.txt_order) private TextView txtOrder;

    /** 検索条件ID */
    private int searchConditionId;
    /**
     * Loaded in onCreate from the condition ID. It is read by setWindowTitle and by the bookmark
     * button visibility check.
     */
    private PixivSearchCondition cond;

    @Override
    protected int getLayoutId() { return R.layout.search_result_illust_list; }
    @Override
    protected int getTitleResourceId() { return -1; }
    @Override
    protected int getListType() {
        // Gives each condition its own list type, for example ID 5 gives 10005. It is also the key
        // under which setCurrentTag stores the order and period at the end of onCreate.
        return searchConditionId + 10000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 検索条件IDが渡されているか
        searchConditionId = getIntent().getIntExtra(
                "jp.mirenix.android.pixivviewer.search_condition_id", -1);
        // Without a condition ID there is nothing to show, so the activity finishes before any
        // setup; super.onCreate then skips the list setup, but must still run.
        if (searchConditionId == -1) {
            AppLog.e("something wrong");
            // 対象情報が取得できなければ終了
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        final PixivInfoManager infoMgr = getInfoMgr();
        // The condition is loaded before super.onCreate, so it is already set if setup in the base
        // class calls overridden methods that read it.
        cond = infoMgr.getSearchCondition(searchConditionId);

        super.onCreate(savedInstanceState);

        // ブックマークボタンの処理
        Button btnBookmark = (Button)findViewById(R.id.btn_add_bookmark);
        // fixSearchConditionSequence returns true when the condition is newly fixed and false when
        // it already was. That result picks the toast text, and the button is hidden in either
        // case.
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 順序を固定化(登録)
                boolean res = infoMgr.fixSearchConditionSequence(searchConditionId);
                Toast.makeText(SearchResultListActivity.this,
                        res ? R.string.search_result_bookmarked :
                            R.string.search_result_already_bookmarked,
                        Toast.LENGTH_SHORT).show();
                // ボタンを隠す
                v.setVisibility(View.GONE);
            }
        });

        // ブックマーク済みの場合は非表示
        if (cond.bookmarked) {
            btnBookmark.setVisibility(View.GONE);
        }
        // 順序についての表示
        String order =
                getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
        String period =
                getIntent().getStringExtra("jp.mirenix.android.pixivviewer.date");
        // No tag extra means the default order. A value matching neither known constant leaves the
        // text as the layout set it.
        if (order == null) {
            txtOrder.setText(R.string.search_order_default);
        }
        else if (order.equals(
                PixivUserAgent.Companion.getSEARCH_ORDER_DATE())) {
            txtOrder.setText(R.string.search_order_date);
        }
        else if (order.equals(
                PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D())) {
            txtOrder.setText(R.string.search_order_popularity);
        }

        // 順序と期間を設定
        infoMgr.setCurrentTag(getListType(),
                "DUMMY", order, period);
    }

    @Override
    protected void setWindowTitle() {
        int condStr;
        // Type 0 is exact match, 3 is exact R18 and 1 is partial match. Any other value, including
        // 2, gets the title/caption label.
        if (cond.type == 0) {
            condStr = R.string.search_condition_exact_tag;
        }
        else if (cond.type == 3) {
            condStr = R.string.search_condition_exact_tag_r18;
        }
        else if (cond.type == 1) {
            condStr = R.string.search_condition_tag;
        }
        else {
            condStr = R.string.search_condition_title_caption;
        }
        // The search words and the match-type label are placed into the list title, which is then
        // wrapped in the common window title format.
        setTitle(getString(R.string.window_title,
                getString(R.string.list_title_search, cond.words,
                        getString(condStr))));
    }

    @Override
    protected ListPageRequester createRequester(final int page) {
        // The page argument is not used; each request uses the pageIndex the service passes in.
        // The extras are read again per request, but they stay unchanged for this instance because
        // order changes start a new one.
        return new ListPageRequester() {
            @Override
            public void request(PixivService service, int pageIndex) {
                // 順序/期間を取得
                String order = getIntent().getStringExtra(
                        "jp.mirenix.android.pixivviewer.tag");
                String period =
                        getIntent().getStringExtra("jp.mirenix.android.pixivviewer.date");
                service.search(searchConditionId, pageIndex, order, period);
            }
        };
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // With no menu there is nothing to adjust, and returning true still lets the menu open.
        if (menu == null) {
            return true;
        }

        // 標準の順序の場合は標準に戻す選択を非表示
        if (getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag") == null) {
            MenuItem item = menu.findItem(R.id.menu_search_order_default);
            if (item != null) {
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // 新しい順
        case R.id.menu_search_order_date:
            changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_DATE());
            return true;
        // 人気の高い順
        case R.id.menu_search_order_popular:
            changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D());
            return true;
        // 標準に戻す
        case R.id.menu_search_order_default:
            changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_DEFAULT());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 順序変更を行う。
     *
     * @param order 順序
     */
    private void changeOrder(final String order) {
        // A null order skips the premium check and the period dialog, relaunching the list with
        // neither an order nor a period extra.
        if (order == null) {
            changeOrder(null, null);
            return;
        }

        // 順序がポピュラーで、プレミアムユーザでなければ許可しない
        if (order.equals(PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D())) {
            PixivInfoManager mgr = getInfoMgr();
            // Popular order is only allowed for premium users. Anyone else gets a toast, and the
            // current list stays as it is.
            if (!mgr.getUserInfo(mgr.getLoginUserId()).premiumUser) {
                Toast.makeText(this, R.string.search_order_prohibited, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 期間を取得するためのダイアログを出す
        CharSequence[] items = new CharSequence[4];
        items[0] = getString(R.string.search_period_all);
        items[1] = getString(R.string.search_period_day);
        items[2] = getString(R.string.search_period_week);
        items[3] = getString(R.string.search_period_month);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 全期間
                if (which == 0) {
                    changeOrder(order, null);
                }
                else {
                    Calendar cal = Calendar.getInstance();
                    if (which == 1) {
                        // 1日前
                        cal.add(Calendar.DATE, -1);
                    }
                    else if (which == 2) {
                        // 1週間前
                        cal.add(Calendar.DATE, -7);
                    }
                    else if (which == 3) {
                        // 1ヶ月前
                        cal.add(Calendar.MONTH, -1);
                    }
                    changeOrder(order, cal);
                }
                dialog.dismiss();
            }
        };

        // No item is preselected (-1). Tapping an item runs the listener at once, which relaunches
        // the list and dismisses the dialog.
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.search_period_select_title)
                .setSingleChoiceItems(items, -1, listener);
        adBuilder.show();
    }

    /**
     * 順序変更を行う。
     *
     * @param order 順序
     * @param from 期間
     */
    private void changeOrder(String order, Calendar from) {
        // リスト位置をクリア
        PixivInfoManager mgr = getInfoMgr();
        // The stored list position is cleared so the relaunched list starts from its top.
        mgr.clearLastPosition("LIST");

        // 再度表示
        Intent intent =
                new Intent(this, SearchResultListActivity.class);
        intent.putExtra(
                "jp.mirenix.android.pixivviewer.search_condition_id",
                searchConditionId);
        // Extras are only added when set. A null order or period therefore reaches the new
        // instance as a missing extra, which it treats as default order or all periods.
        if (order != null) {
            intent.putExtra("jp.mirenix.android.pixivviewer.tag", order);
        }
        if (from != null) {
            // The start date is sent as year-month-day, for example a one-week period yields the
            // date seven days before today.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String fromStr = sdf.format(from.getTime());
            intent.putExtra("jp.mirenix.android.pixivviewer.date", fromStr);
        }
        // With this flag the new activity treats the one below this instance as the top. This
        // matches the finish() right after, so the relaunched list replaces the current one.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
        finish();
    }
}
