/*
 * Drives the illustration list screens against the test server, from the logged-in Dashboard. It
 * checks what each list shows first, how it pages on and where a tap leads. Each test opens a
 * screen with Journey.openEntry and waits with waitForItems until enough rows have arrived. It
 * then reads the unwrapped IllustListAdapter through illusts to compare work ids and counts. Row
 * counts leave out footer rows, because the list keeps a next-page row below its works. The
 * ranking test also works the date menu: its dialog either refuses a future date with a toast or
 * starts a new ranking screen for the chosen day.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** New arrivals, rankings and history, opened from the Dashboard. */
public class IllustListTest extends AppTest {

    /** Waits until the list shows at least the given number of works. */
    static ListAdapter waitForItems(Activity list, int id, int count) throws Exception {
        // The cast to ListView in the next check expects the id to name a ListView, since footer
        // counts come from that class; the grid style is checked without this helper.
        AbsListView view = list.findViewById(id);
        // Footer rows such as the next-page row are subtracted, so 20 works plus one footer reach
        // a count of 20 while the adapter reports 21.
        assertTrue("list never filled: " + list.getTitle(), Host.waitFor(() -> view.getAdapter().getCount() - ((android.widget.ListView) view).getFooterViewsCount() >= count));
        // Returns the adapter as the view holds it, which can be a header/footer wrapper rather
        // than the list's own adapter.
        return view.getAdapter();
    }

    /**
     * Unwraps the HeaderViewListAdapter around lst_items to reach the IllustListAdapter, so counts
     * and ids cover works only.
     */
    static IllustListAdapter illusts(Activity list) {
        AbsListView view = list.findViewById(R.id.lst_items);
        return (IllustListAdapter) ((android.widget.HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void newArrivalsOfEveryoneLoadThumbnailsPageOnAndOpenAWork() throws Exception {
        // Dashboard entries are chosen by the string id of their label.
        Activity list = Journey.openEntry(Journey.logInToDashboard(), R.string.new_arrival_of_all);
        assertTrue(list instanceof NewIllustListActivity);
        waitForItems(list, R.id.lst_items, 20);
        IllustListAdapter adapter = illusts(list);
        assertEquals(1002, adapter.getItemId(0));
        // Waits for the first row's thumbnail to load, not only for the row to exist.
        assertTrue(Host.waitFor(() -> adapter.isLoaded(0)));
        // The count text shows the rows loaded so far against the server's total: one page of 20
        // out of 155.
        assertEquals("20 of 155", ((TextView) list.findViewById(R.id.txt_illust_count)).getText().toString());

        // One click fetches one more page, so 20 works become 40.
        list.findViewById(R.id.btn_load_next_page).performClick();
        waitForItems(list, R.id.lst_items, 40);
        // The unwrapped adapter holds only works, so its count has no footer to subtract.
        assertEquals(40, adapter.getCount());

        // The next-page row, tapped outside its button, opens nothing.
        shadowOf((AbsListView) list.findViewById(R.id.lst_items)).performItemClick(40);
        // getNextStartedActivity gives null when no activity has been started since the last
        // check.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        // Position 1 is the second work, and its id must reach the viewer as the illust_id extra.
        shadowOf((AbsListView) list.findViewById(R.id.lst_items)).performItemClick(1);
        Journey.assertStarted(list, MediumViewActivity.class, "illust_id", adapter.getItemId(1));
    }

    @Test
    public void eachNewArrivalsEntryListsItsOwnWorks() throws Exception {
        // Runs before the dashboard is opened, so the entries it names can be found there by their
        // labels.
        Journey.showEntries("new_arrival_favorites", "new_arrival_mypixiv", "r18_new_arrival_of_all", "r18_new_arrival_of_favorites");
        // Each row holds a label string id, the number of works to wait for, and the id of the
        // work expected first.
        int[][] entries = {
            {R.string.new_arrival_favorites, 20, 1003},
            {R.string.new_arrival_mypixiv, 20, 1002},
            {R.string.r18_new_arrival_of_all, 20, 2001},
            {R.string.r18_new_arrival_of_favorites, 20, 2001},
        };
        Dashboard dashboard = Journey.logInToDashboard();
        for (int[] e : entries) {
            Activity list = Journey.openEntry(dashboard, e[0]);
            waitForItems(list, R.id.lst_items, e[1]);
            // The label text is the failure message, so it names the entry that listed the wrong
            // first work.
            assertEquals(dashboard.getString(e[0]), e[2], illusts(list).getItemId(0));
        }
    }

    @Test
    public void theGridStylesShowTheNextPageCellLast() throws Exception {
        // The style is written before the screen opens, so the list starts out as a grid.
        Host.preferences().edit().putString("illust_list_style", "grid64").commit();
        Activity list = Journey.openEntry(Journey.logInToDashboard(), R.string.new_arrival_of_all);
        AbsListView grid = list.findViewById(R.id.grid_items);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A grid takes no footer views, so its adapter count includes the next-page cell: 20 works
        // plus one cell make 21.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 21));
        // Position 20, right after the last work, is the cell that holds the next-page button.
        assertTrue(grid.getAdapter().getView(20, null, grid).findViewById(R.id.btn_load_next_page) != null);
        assertEquals("20 of 155", ((TextView) list.findViewById(R.id.txt_illust_count)).getText().toString());
    }

    @Test
    public void theDailyRankingShowsRanksPagesOnAndChangesDate() throws Exception {
        Activity ranking = Journey.openEntry(Journey.logInToDashboard(), R.string.ranking_daily);
        // The daily ranking's first page holds 50 works, not the 20 of new arrivals.
        waitForItems(ranking, R.id.lst_items, 50);
        AbsListView lv = ranking.findViewById(R.id.lst_items);
        // A row view is built straight from the adapter to read the rank of the first row.
        assertEquals("1", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt_rank)).getText().toString());
        // With no date chosen, the date label shows the latest-ranking text.
        assertEquals(ranking.getString(R.string.ranking_date_latest), ((TextView) ranking.findViewById(R.id.txt_date)).getText().toString());
        ranking.findViewById(R.id.btn_load_next_page).performClick();
        // The second page brings the ranking to at least 60.
        waitForItems(ranking, R.id.lst_items, 60);

        ranking.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ranking_date));
        // The date menu shows a dialog whose view is a DatePicker.
        AlertDialog future = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tomorrow lies outside the range of rankings, so choosing it must be refused.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) shadowOf(future).getView()).updateDate(tomorrow.get(java.util.Calendar.YEAR),
                tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        future.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the refusal toast is posted before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ranking.getString(R.string.ranking_out_of_range), ShadowToast.getTextOfLatestToast());
        // A refused date starts no new screen.
        assertEquals(null, shadowOf(ranking).getNextStartedActivity());

        ranking.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ranking_date));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(2026, 11, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An accepted date opens a separate ranking screen rather than reloading this one.
        Activity other = Journey.next(ranking);
        assertEquals("Ranking of 2026/12/14", ((TextView) other.findViewById(R.id.txt_date)).getText().toString());
        waitForItems(other, R.id.lst_items, 5);
        // That day's ranking holds only 5 works, and the exact match shows no second page was
        // added.
        assertEquals(5, illusts(other).getCount());
    }

    @Test
    public void eachRankingEntryListsItsOwnRanking() throws Exception {
        Journey.showEntries("ranking_daily_male", "ranking_daily_female", "ranking_rookie", "r18_ranking_daily_male",
                "r18_ranking_daily_female");
        // Each row pairs a ranking label with the exact number of works it should list after its
        // first load: 50 for most, 5 for two of them.
        int[][] entries = {
            {R.string.ranking_daily_male, 50}, {R.string.ranking_daily_female, 50}, {R.string.ranking_weekly, 50},
            {R.string.ranking_monthly, 50}, {R.string.ranking_rookie, 5}, {R.string.r18_ranking_daily, 50},
            {R.string.r18_ranking_daily_male, 50}, {R.string.r18_ranking_daily_female, 50}, {R.string.r18_ranking_weekly, 50},
            {R.string.r18g_ranking, 5},
        };
        Dashboard dashboard = Journey.logInToDashboard();
        for (int[] e : entries) {
            Activity list = Journey.openEntry(dashboard, e[0]);
            waitForItems(list, R.id.lst_items, e[1]);
            // Waiting for at least e[1] and then asserting exactly e[1] also rejects a list that
            // loaded too many rows.
            assertEquals(dashboard.getString(e[0]), e[1], illusts(list).getCount());
        }
    }

    @Test
    public void historiesShowTheirCountAndPageOn() throws Exception {
        Journey.showEntries("manage_view_history", "manage_rating_history", "manage_comment_history");
        Dashboard dashboard = Journey.logInToDashboard();
        // Each row pairs a history label with its total; every total is above 20 and at most 40,
        // so one more page lists them all.
        int[][] entries = {{R.string.manage_view_history, 30}, {R.string.manage_rating_history, 25}, {R.string.manage_comment_history, 22}};
        for (int[] e : entries) {
            Activity history = Journey.openEntry(dashboard, e[0]);
            // Histories use lv_history instead of lst_items, and their first page holds 20
            // entries.
            waitForItems(history, R.id.lv_history, 20);
            // The count text reads the 20 loaded out of the total, such as 20 of 30.
            assertEquals("20 of " + e[1], ((TextView) history.findViewById(R.id.txt_history_count)).getText().toString());
            history.findViewById(R.id.btn_load_next_page).performClick();
            // After one more page the list must reach the whole total.
            waitForItems(history, R.id.lv_history, e[1]);
        }
    }
}
