/*
 * Exercises bookmarking and commenting from a work's details screen, checking both the screens and
 * the data the test server stored. details opens a work in the viewer and moves to its details
 * once the author name has loaded. editor then opens the bookmark editor from a chosen button,
 * with a tap or a long press, and waits until its add button is enabled. Results are read back
 * through mark, which looks up the bookmark held under key 7 in server.site.data. That way a test
 * checks what the server kept rather than what the screen shows.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Arrays;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import webstub.Data;

/** Bookmarks of works, who bookmarked, comments. */
public class MarksTest extends AppTest {

    /**
     * Waits for the medium image before tapping details and for the author name afterwards, so the
     * caller gets a details screen whose data has loaded.
     */
    static Activity details(long id) throws Exception {
        Activity view = ViewerTest.openWork(id);
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        view.findViewById(R.id.btn_detail).performClick();
        Activity detail = Journey.next(view);
        assertTrue(Host.waitFor(() -> ((TextView) detail.findViewById(R.id.txt_author_name)).getText().length() > 0));
        return detail;
    }

    /**
     * longPress selects performLongClick instead of performClick, since a button can react
     * differently to each.
     */
    static Activity editor(Activity detail, int button, boolean longPress) throws Exception {
        View b = detail.findViewById(button);
        if (longPress) {
            b.performLongClick();
        } else {
            b.performClick();
        }
        Activity edit = Journey.next(detail);
        // An enabled add button is taken as the editor having finished loading.
        assertTrue(Host.waitFor(() -> edit.findViewById(R.id.btn_add_bookmark).isEnabled()));
        return edit;
    }

    /**
     * Returns null when nothing is stored for the work under key 7, which the tag-limit test
     * relies on.
     */
    Data.Bookmark mark(long illust) {
        return server.site.data.bookmarks.get(7L).get(illust);
    }

    @Test
    public void aBookmarkIsAddedEditedAndShared() throws Exception {
        // URL shortening is turned off before the share runs, so the share text is built without
        // the shortened form.
        Host.preferences().edit().putBoolean("shorten_url", false).commit();
        Activity detail = details(1002);
        Activity add = editor(detail, R.id.btn_bookmark, false);
        ((EditText) add.findViewById(R.id.edt_comment)).setText("nice");
        ((EditText) add.findViewById(R.id.edt_tags)).setText("favourite blue");
        ((RadioButton) add.findViewById(R.id.rd_private)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.chk_share)).setChecked(true);
        add.findViewById(R.id.btn_add_bookmark).performClick();
        // The editor finishes once the bookmark has been sent.
        assertTrue(Host.waitFor(add::isFinishing));
        // The private choice is stored as restrict 1; switching to public later brings it back to
        // 0.
        assertEquals(1, mark(1002).restrict);
        // Tags are split on spaces, so two words give two tags.
        assertEquals(Arrays.asList("favourite", "blue"), mark(1002).tags);
        assertEquals("nice", mark(1002).comment);
        // Ticking share starts the share service; running it yields the outgoing intent, whose
        // text names the work.
        Intent share = SavingTest.runStartedService(jp.mirenix.android.pixivviewer.service.ShareService.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bridge 1002"));

        // Delivers the editor's result code to the details screen so it can refresh its bookmark
        // state.
        shadowOf(detail).receiveResult(new Intent(detail, BookmarkEditActivity.class), shadowOf(add).getResultCode(), null);
        ViewSwitcher marked = detail.findViewById(R.id.vs_bookmark);
        // Child 1 of the switcher is the marked state, which offers the edit button.
        assertTrue(Host.waitFor(() -> marked.getDisplayedChild() == 1));

        // Editing reopens the editor, filled with the stored comment and restriction.
        Activity edit = editor(detail, R.id.btn_edit_bookmark, false);
        assertEquals("nice", ((EditText) edit.findViewById(R.id.edt_comment)).getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.rd_private)).isChecked());
        ((RadioButton) edit.findViewById(R.id.rd_public)).setChecked(true);
        edit.findViewById(R.id.btn_add_bookmark).performClick();
        // Switching to public must bring restrict back to 0 on the server.
        assertTrue(Host.waitFor(() -> mark(1002).restrict == 0));
    }

    @Test
    public void aLongPressBookmarksAtOnceWithTheInstantTags() throws Exception {
        // A long press applies these tags without the user filling in the editor.
        Host.preferences().edit().putString("instant_bookmark_tags", "quick later").commit();
        Activity detail = details(1005);
        detail.findViewById(R.id.btn_bookmark).performLongClick();
        // The long press still starts an activity, which finishes by itself once the bookmark is
        // stored.
        Activity instant = Journey.next(detail);
        assertTrue(Host.waitFor(instant::isFinishing));
        assertEquals(Arrays.asList("quick", "later"), mark(1005).tags);
    }

    @Test
    public void moreThanTenTagsAreRefused() throws Exception {
        Activity add = editor(details(1002), R.id.btn_bookmark, false);
        ((EditText) add.findViewById(R.id.edt_tags)).setText("a b c d e f g h i j k");
        add.findViewById(R.id.btn_add_bookmark).performClick();
        // Runs queued main-thread work so the refusal dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(add.getString(R.string.bookmark_edit_too_many_tags),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Nothing was sent, so the server holds no bookmark for the work.
        assertEquals(null, mark(1002));
    }

    @Test
    public void whoBookmarkedListsUsersTagsAndCommentsAndPagesOn() throws Exception {
        // clickAndReturn taps the button and hands back the same details screen, so Journey.next
        // can collect the screen that was started.
        Activity who = Journey.next(clickAndReturn(details(1001), R.id.btn_bookmark_detail));
        ListView list = who.findViewById(R.id.lv_items);
        // Footer rows are left out; the first page holds 50 users.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() >= 50));
        TextView count = who.findViewById(R.id.txt_bookmark_count);
        // The count text starts with the total, 61 here, and the text itself is the failure
        // message.
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("61 "));
        who.findViewById(R.id.btn_load_next_page).performClick();
        // One more page makes exactly 55 rows, fewer than the 61 counted.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 55));

        shadowOf(list).performItemClick(0);
        // Tapping a user opens a menu, and its second item must start a UserIllustListActivity.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        Activity bookmarks = Journey.next(who);
        assertTrue(bookmarks instanceof UserIllustListActivity);
    }

    static Activity clickAndReturn(Activity a, int button) {
        a.findViewById(button).performClick();
        return a;
    }

    @Test
    public void commentsAreReadPostedAndDeleted() throws Exception {
        // Stamps are turned on before the comments screen opens.
        Host.preferences().edit().putBoolean("show_stamp", true).commit();
        Activity comments = Journey.next(clickAndReturn(details(1001), R.id.btn_view_comment));
        ListView list = comments.findViewById(R.id.lv_comments);
        // The expected count comes from the server's own comments on the work, so no fixed number
        // is needed.
        int n = (int) server.site.data.comments.stream().filter(c -> c.illustId == 1001).count();
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n));

        ((EditText) comments.findViewById(R.id.edt_comment)).setText("my comment");
        comments.findViewById(R.id.btn_send_comment).performClick();
        // Posting adds exactly one row.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == n + 1));
        View mine = null;
        // Rows are rebuilt from the adapter and scanned for the new comment; i runs up to n
        // because the list now holds n + 1 rows.
        for (int i = 0; i <= n; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_comment)).getText().toString().equals("my comment")) {
                mine = row;
            }
        }
        assertNotNull(mine);
        View delete = mine.findViewById(R.id.btn_delete_comment);
        // The delete button is shown on the comment just posted.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count falls back to n.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == n));
    }
}
