/*
 * Drives the work-search screens end to end. The search helper fills the condition screen's words
 * and type spinner, presses search and returns the activity that follows. count reads the "loaded
 * of total" text a result list shows. Results load asynchronously, so each test waits with
 * IllustListTest.waitForItems before asserting; asserting earlier would see an empty list. Saved
 * conditions come from the bookmark button on a result screen and are then opened, reordered,
 * exported, removed and imported on the saved-search screen, so that test depends on the order of
 * its steps.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Searching works, saved searches, tag search. */
public class SearchTest extends AppTest {

    /**
     * type is the spinner position: the titles show position 0 as Tag (exact), and the saved list
     * shows position 2 as Tag (partial).
     */
    static Activity search(Dashboard dashboard, String words, int type) throws Exception {
        Activity condition = Journey.openEntry(dashboard, R.string.search_works);
        ((EditText) condition.findViewById(R.id.edt_words)).setText(words);
        ((Spinner) condition.findViewById(R.id.spn_search_type)).setSelection(type);
        // The click comes after both fields are set because the condition is read at that moment;
        // Journey.next then returns the activity the click started.
        condition.findViewById(R.id.btn_search).performClick();
        return Journey.next(condition);
    }

    static String count(Activity list) {
        // The text reads like "20 of 28", meaning items loaded so far and the total number of
        // hits.
        return ((TextView) list.findViewById(R.id.txt_illust_count)).getText().toString();
    }

    @Test
    public void searchByTagPagesOnChangesOrderAndSavesTheCondition() throws Exception {
        Activity results = search(Journey.logInToDashboard(), "cat", 0);
        assertEquals("Search: cat (Tag (exact))", results.getTitle().toString());
        // The first page holds 20 of the 28 hits, so one next-page click should bring the list to
        // all 28 (20 + 8).
        IllustListTest.waitForItems(results, R.id.lst_items, 20);
        assertEquals("20 of 28", count(results));
        results.findViewById(R.id.btn_load_next_page).performClick();
        IllustListTest.waitForItems(results, R.id.lst_items, 28);

        // Choosing date order opens a choice dialog; clicking item 0 starts a new result activity
        // instead of reordering the current one in place.
        results.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_order_date));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Activity oldest = Journey.next(results);
        assertEquals(oldest.getString(R.string.search_order_date), ((TextView) oldest.findViewById(R.id.txt_order)).getText().toString());
        IllustListTest.waitForItems(oldest, R.id.lst_items, 20);
        assertEquals(4003, IllustListTest.illusts(oldest).getItemId(0));

        // The bookmark button on a result screen saves its condition and confirms it with a toast.
        oldest.findViewById(R.id.btn_add_bookmark).performClick();
        assertEquals(oldest.getString(R.string.search_result_bookmarked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherSearchTypesAndMistakesInTheCondition() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        // Each search opens the condition screen again from the same Dashboard, so the two result
        // sets do not affect each other.
        Activity partial = search(dashboard, "scen", 2);
        IllustListTest.waitForItems(partial, R.id.lst_items, 20);
        assertEquals("20 of 35", count(partial));
        Activity titles = search(dashboard, "night", 3);
        IllustListTest.waitForItems(titles, R.id.lst_items, 20);
        assertEquals("20 of 67", count(titles));

        // Search pressed with no words shows an error dialog instead of starting; "cat girl" then
        // gives the too-many-words dialog, so two space-separated words already count as too many.
        Activity condition = Journey.openEntry(dashboard, R.string.search_works);
        condition.findViewById(R.id.btn_search).performClick();
        assertEquals(condition.getString(R.string.search_condition_empty_words),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) condition.findViewById(R.id.edt_words)).setText("cat girl");
        condition.findViewById(R.id.btn_search).performClick();
        assertEquals(condition.getString(R.string.search_condition_too_many_words),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void savedSearchesOpenEditMoveRemoveExportAndImport() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        // cat is saved first and scen second, which sets the starting order of the saved list.
        Activity cat = search(dashboard, "cat", 0);
        cat.findViewById(R.id.btn_add_bookmark).performClick();
        Activity scen = search(dashboard, "scen", 2);
        scen.findViewById(R.id.btn_add_bookmark).performClick();

        Activity saved = Journey.openEntry(dashboard, R.string.search_works_bookmarked);
        ListView list = saved.findViewById(R.id.lv_conditions);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, so its text can be read without any
        // layout pass.
        assertEquals("cat (Tag (exact))", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_words)).getText().toString());

        // Row 1 is scen, and opening it runs that search again: "20 of 35" matches the earlier
        // partial-tag search.
        shadowOf(list).performItemClick(1);
        Activity opened = Journey.next(saved);
        IllustListTest.waitForItems(opened, R.id.lst_items, 20);
        assertEquals("20 of 35", count(opened));

        // first is the id of the cat row; it is used again for the removal after the move, so the
        // row is found by id, not by position.
        long first = list.getAdapter().getItemId(0);
        saved.onContextItemSelected(contextItem(R.id.menu_move_down, first));
        assertEquals("scen (Tag (partial))", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_words)).getText().toString());

        // Export asks for confirmation; after the positive button, idling the main looper runs the
        // work posted to it before the file in the public Downloads directory is checked.
        saved.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pixplorer_search_conditions.txt");
        assertTrue(exported.length() > 0);

        // Removal leaves one condition; import then reads the file exported while both were saved
        // and brings the count back to 2.
        saved.onContextItemSelected(contextItem(R.id.menu_remove, first));
        assertEquals(1, list.getAdapter().getCount());
        saved.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A context menu item of the list row with the given id. */
    static MenuItem contextItem(int item, long rowId) {
        // The subclass supplies an AdapterContextMenuInfo so onContextItemSelected can find the
        // row by its id; the view is null and the position 0 because only the id is set.
        return new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    @Test
    public void theTagsOfAWorkAreSearched() throws Exception {
        // Work 1002 has two tags, one checkbox each; the second is checked and searched alone.
        Activity detail = MarksTest.details(1002);
        detail.findViewById(R.id.btn_tags).performClick();
        Activity tags = Journey.next(detail);
        LinearLayout boxes = tags.findViewById(R.id.ll_tags);
        assertEquals(2, boxes.getChildCount());
        CheckBox second = (CheckBox) boxes.getChildAt(1);
        second.setChecked(true);
        tags.findViewById(R.id.btn_search).performClick();
        Activity results = Journey.next(tags);
        // The expected title strips "*" from the checkbox label, so a label may carry a marker
        // that the search word does not.
        assertEquals("Search: " + second.getText().toString().replace("*", "") + " (Tag (exact))", results.getTitle().toString());
        IllustListTest.waitForItems(results, R.id.lst_items, 1);
    }
}
