/*
 * Checks the novel list screens: new arrivals from the novel dashboard, rankings from the main
 * dashboard, and novel search with paging, a changed order and a saved condition. Counts are read
 * through novels, which takes footer rows such as the next-page row off the adapter count.
 * waitForNovels waits until that count reaches a minimum, and assertEntriesList then checks that
 * each entry lists exactly its expected count. A search result screen opened with no condition in
 * its intent finishes at once.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Novel lists, rankings and searches, from the novel dashboard. */
public class NovelListTest extends AppTest {

    /**
     * Expects lst_items to be a ListView; for 20 novels plus a next-page footer the adapter counts
     * 21 and this returns 20.
     */
    static int novels(Activity list) {
        ListView lv = list.findViewById(R.id.lst_items);
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    static void waitForNovels(Activity list, int count) throws Exception {
        // The screen title in the message tells which list failed.
        assertTrue("novels never listed: " + list.getTitle(), Host.waitFor(() -> novels(list) >= count));
    }

    /** Opens each entry {string id, novel count} of the dashboard and checks the count it lists. */
    private static void assertEntriesList(Activity dashboard, int[][] entries) throws Exception {
        for (int[] e : entries) {
            Activity list = Journey.openEntry(dashboard, e[0]);
            waitForNovels(list, e[1]);
            // Waiting for at least the count and then asserting exactly it also rejects a list
            // that holds more; with a count of 0 the wait succeeds at once.
            assertEquals(dashboard.getString(e[0]), e[1], novels(list));
        }
    }

    static Activity novelDashboard() throws Exception {
        // The novel dashboard is itself an entry of the main dashboard.
        Activity novels = Journey.openEntry(Journey.logInToDashboard(), R.string.novel_dashboard_title);
        assertTrue(novels instanceof NovelDashboard);
        return novels;
    }

    @Test
    public void newNovelsOfEveryEntryListAndPageOn() throws Exception {
        Activity dashboard = novelDashboard();
        Activity all = Journey.openEntry(dashboard, R.string.new_arrival_of_all);
        assertTrue(all instanceof NewNovelListActivity);
        // The first page holds 20 novels.
        waitForNovels(all, 20);
        ListView lv = all.findViewById(R.id.lst_items);
        // The first row's title is read from a freshly built row view.
        assertEquals("Garden 303", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt_title)).getText().toString());
        all.findViewById(R.id.btn_load_next_page).performClick();
        waitForNovels(all, 40);

        // Each row pairs a novel-dashboard entry label with the number of novels it lists.
        int[][] entries = {{R.string.new_arrival_favorites, 20}, {R.string.new_arrival_mypixiv, 14}, {R.string.r18_new_arrival_of_all, 12},
            {R.string.r18_new_arrival_of_favorites, 8}, {R.string.r18_new_arrival_of_mypixiv, 4}};
        // These entries are opened from the same novel dashboard that listed all the new novels.
        assertEntriesList(dashboard, entries);
    }

    @Test
    public void novelRankingsListTheirModes() throws Exception {
        // Novel rankings sit on the main dashboard and are made visible before logging in.
        Journey.showEntries("ranking_daily_novel", "ranking_weekly_novel", "ranking_rookie_novel", "r18_ranking_daily_novel",
                "r18_ranking_weekly_novel", "r18g_ranking_novel");
        Activity dashboard = Journey.logInToDashboard();
        // The rookie ranking is expected to be empty.
        int[][] entries = {{R.string.ranking_daily_novel, 50}, {R.string.ranking_weekly_novel, 50}, {R.string.ranking_rookie_novel, 0},
            {R.string.r18_ranking_daily_novel, 10}, {R.string.r18_ranking_weekly_novel, 10}, {R.string.r18g_ranking_novel, 2}};
        assertEntriesList(dashboard, entries);
    }

    @Test
    public void novelSearchPagesOnChangesOrderAndSavesTheCondition() throws Exception {
        Activity condition = Journey.openEntry(Journey.logInToDashboard(), R.string.search_works);
        ((EditText) condition.findViewById(R.id.edt_words)).setText("original");
        ((Spinner) condition.findViewById(R.id.spn_search_type)).setSelection(0);
        ((CheckBox) condition.findViewById(R.id.chk_novel_search)).setChecked(true);
        condition.findViewById(R.id.btn_search).performClick();
        Activity results = Journey.next(condition);
        // With the novel box ticked, the search opens a NovelSearchResultListActivity.
        assertTrue(results instanceof NovelSearchResultListActivity);
        waitForNovels(results, 20);
        results.findViewById(R.id.btn_load_next_page).performClick();
        waitForNovels(results, 40);

        results.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_order_date));
        // Changing the order opens a menu, and its first item starts a new result screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Activity oldest = Journey.next(results);
        waitForNovels(oldest, 20);
        ListView lv = oldest.findViewById(R.id.lst_items);
        assertEquals(oldest.getString(R.string.search_order_date), ((TextView) oldest.findViewById(R.id.txt_order)).getText().toString());
        // Sorted by date, the first novel listed is 355.
        assertEquals(355, lv.getAdapter().getItemId(0));
        // The add button here saves the search condition, which the toast confirms.
        oldest.findViewById(R.id.btn_add_bookmark).performClick();
        assertEquals(oldest.getString(R.string.search_result_bookmarked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNovelSearchWithoutItsConditionCloses() {
        // Built straight from an intent with no extras, the screen has no search condition.
        Activity list = org.robolectric.Robolectric.buildActivity(NovelSearchResultListActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), NovelSearchResultListActivity.class)).create().get();
        // With no condition to search, the screen finishes during create.
        assertTrue(list.isFinishing());
    }
}
