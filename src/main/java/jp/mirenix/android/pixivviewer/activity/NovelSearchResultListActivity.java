/*
 * Shows novel search results for a stored search condition named by an intent extra, and lets the
 * user bookmark that condition or rerun the search with another sort order and period. onCreate
 * checks the condition before the base class sets up, then records the order tag and date with the
 * info manager under a list type derived from the condition id. createRequester reads the same tag
 * and date extras for each page fetch. Changing the order goes through a period dialog, then
 * starts a fresh instance of this activity with new extras and finishes the current one.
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
import jp.mirenix.android.pixivviewer.NovelListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;

@WithOptionMenu(R.menu.search_result_menu)
public class NovelSearchResultListActivity extends BaseNovelListActivity {

    @ResourceView(R.id.txt_order) private TextView txtOrder;
    private int searchConditionId;
    private PixivSearchCondition cond;

    @Override
    protected int getListType() {
        // Offsets the condition id so each search condition gets its own list type for the info
        // manager; for example condition 5 gives 10005.
        return 10000 + searchConditionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // -1 marks a missing extra and is checked on the next line before any lookup.
        searchConditionId = getIntent().getIntExtra("jp.mirenix.android.pixivviewer.search_condition_id", -1);
        PixivInfoManager infoMgr = getInfoMgr();
        cond = searchConditionId == -1 ? null : infoMgr.getSearchCondition(searchConditionId);
        // Without a novel condition there is nothing to show; finish runs first so the base class
        // skips its setup, and super.onCreate must still run.
        if (cond == null || !cond.isNovel()) {
            AppLog.e("something wrong");
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        Button btnBookmark = findViewById(R.id.btn_add_bookmark);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The boolean from fixSearchConditionSequence only picks which toast to show; the
                // button is hidden in both cases so it cannot be pressed twice.
                boolean added = infoMgr.fixSearchConditionSequence(searchConditionId);
                int msgid = R.string.search_result_already_bookmarked;
                if (added) {
                    msgid = R.string.search_result_bookmarked;
                }
                Toast.makeText(NovelSearchResultListActivity.this, msgid, Toast.LENGTH_SHORT).show();
                view.setVisibility(View.GONE);
            }
        });
        // A condition that is already bookmarked never shows the bookmark button.
        if (cond.bookmarked) {
            btnBookmark.setVisibility(View.GONE);
        }

        String tag = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
        String date = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.date");

        // Only a missing tag and the date or popularity order set the label; any other tag value
        // leaves the text from the layout as it is.
        if (tag == null) {
            txtOrder.setText(R.string.search_order_default);
        } else if (tag.equals(PixivUserAgent.Companion.getSEARCH_ORDER_DATE())) {
            txtOrder.setText(R.string.search_order_date);
        } else if (tag.equals(PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D())) {
            txtOrder.setText(R.string.search_order_popularity);
        }

        // Stores the active order and period under this condition's list type, so saved list state
        // is kept per condition.
        infoMgr.setCurrentTag(getListType(), "DUMMY", tag, date);

    }

    @Override
    protected void setWindowTitle() {
        int stringid;
        // Base types 0, 1 and 3 have their own labels; 2 and any other value fall through to the
        // title/caption label.
        switch (cond.getBaseType()) {
            case 0:
                stringid = R.string.search_condition_exact_tag;
                break;
            case 1:
                stringid = R.string.search_condition_tag;
                break;
            case 3:
                stringid = R.string.search_condition_exact_tag_r18;
                break;
            default:
                stringid = R.string.search_condition_title_caption;
                break;
        }
        String title = getString(R.string.list_title_search, cond.words, getString(stringid));
        setTitle(getString(R.string.window_title, title));
    }

    @Override
    protected NovelListPageRequester createRequester(final int pageType) {
        return new NovelListPageRequester() {
            @Override
            public void request(PixivNovelService novelService, int page) {
                // The extras are read again on every page request, so every page uses the order
                // and period fixed when the activity was launched; they change only through a
                // relaunch in changeOrder.
                String tag = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
                String date = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.date");
                novelService.search(searchConditionId, page, tag, date);
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_result_illust_list;
    }

    @Override
    protected int getTitleResourceId() {
        return -1;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu == null) {
            return true;
        }
        String tag = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
        // With no tag extra the results are already in default order, so that menu entry is
        // hidden.
        if (tag == null) {
            MenuItem item = menu.findItem(R.id.menu_search_order_default);
            if (item != null) item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_order_default:
                changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_DEFAULT());
                return true;
            case R.id.menu_search_order_popular:
                changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D());
                return true;
            case R.id.menu_search_order_date:
                changeOrder(PixivUserAgent.Companion.getSEARCH_ORDER_DATE());
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeOrder(final String order) {
        // A null order skips the period dialog and relaunches with neither a tag nor a date extra.
        if (order == null) {
            changeOrder(null, null);
            return;
        }
        // Popularity order is allowed only when the logged-in user's info marks them as premium;
        // otherwise a toast is shown and nothing is relaunched.
        if (order.equals(PixivUserAgent.Companion.getSEARCH_ORDER_POPULAR_D())) {
            PixivInfoManager infoMgr = getInfoMgr();
            if (!infoMgr.getUserInfo(infoMgr.getLoginUserId()).premiumUser) {
                Toast.makeText(this, R.string.search_order_prohibited, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final CharSequence[] periods = {
            getString(R.string.search_period_all),
            getString(R.string.search_period_day),
            getString(R.string.search_period_week),
            getString(R.string.search_period_month),
        };
        new AlertDialog.Builder(NovelSearchResultListActivity.this)
        .setTitle(R.string.search_period_select_title)
        .setSingleChoiceItems(periods, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 means no period limit; items 1, 2 and 3 move the current time back by one
                // day, seven days or one month to give the start date.
                if (which == 0) {
                    changeOrder(order, null);
                } else {
                    Calendar cal = Calendar.getInstance();
                    if (which == 1) {
                        cal.add(Calendar.DATE, -1);
                    } else if (which == 2) {
                        cal.add(Calendar.DATE, -7);
                    } else if (which == 3) {
                        cal.add(Calendar.MONTH, -1);
                    }
                    changeOrder(order, cal);
                }
                dialog.dismiss();
            }
        })
        .show();
    }

    private void changeOrder(String order, Calendar cal) {
        PixivInfoManager infoMgr = getInfoMgr();
        // Clears the saved list scroll position so the reordered results open at the top.
        infoMgr.clearLastPosition("LIST");
        Intent intent = new Intent(NovelSearchResultListActivity.this, NovelSearchResultListActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id", searchConditionId);
        if (order != null) {
            intent.putExtra("jp.mirenix.android.pixivviewer.tag", order);
        }
        if (cal != null) {
            // The start date is sent as yyyy-MM-dd text, the same string createRequester later
            // passes to novelService.search.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            intent.putExtra("jp.mirenix.android.pixivviewer.date", sdf.format(cal.getTime()));
        }
        // The new instance replaces this one: it is started with the new extras and this activity
        // finishes right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
        finish();
    }
}
