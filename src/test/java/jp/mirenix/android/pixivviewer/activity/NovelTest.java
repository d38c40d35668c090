/*
 * Walks one novel through its cover screen, reader, details, questionnaire and bookmark editor,
 * and opens one more from a link. openNovel is the shared way in: it opens the first new novel
 * from the novel dashboard and waits for its cover image. openDetails then waits for the details
 * button to show before tapping it, and for the author name before returning. Changes are checked
 * in the server's stored data for novel 303, the first new novel, under key 7.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Arrays;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Opening, reading, rating, answering the questionnaire of and bookmarking a novel. */
public class NovelTest extends AppTest {

    /** Opens the first new novel from the novel dashboard. */
    static Activity openNovel() throws Exception {
        Activity list = Journey.openEntry(NovelListTest.novelDashboard(), R.string.new_arrival_of_all);
        NovelListTest.waitForNovels(list, 20);
        // Item 0 is the newest novel, Garden 303 in the test data.
        shadowOf((ListView) list.findViewById(R.id.lst_items)).performItemClick(0);
        Activity view = Journey.next(list);
        // Waits for the cover in img_medium before returning.
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        return view;
    }

    /** Opens the details of the novel shown by the viewer, once they have arrived. */
    private static Activity openDetails(Activity view) throws Exception {
        // Waits for the details button to become visible before tapping it.
        assertTrue(Host.waitFor(() -> view.findViewById(R.id.btn_detail).getVisibility() == View.VISIBLE));
        view.findViewById(R.id.btn_detail).performClick();
        Activity detail = Journey.next(view);
        // An author name shows that the details have loaded.
        assertTrue(Host.waitFor(() -> ((TextView) detail.findViewById(R.id.txt_author_name)).getText().length() > 0));
        return detail;
    }

    @Test
    public void aNovelShowsItsCoverAndMovesThroughItsList() throws Exception {
        Activity view = openNovel();
        assertEquals("Garden 303", view.getTitle().toString());
        // The read button appears once the novel can be read.
        assertTrue(Host.waitFor(() -> view.findViewById(R.id.btn_read).getVisibility() == View.VISIBLE));
        view.findViewById(R.id.btn_next).performClick();
        Activity next = Journey.next(view);
        ViewerTest.waitForImage(next, R.id.img_medium, 240);
        // The next button opens another novel of the list, which has a different title.
        assertTrue(!next.getTitle().toString().equals("Garden 303"));
    }

    @Test
    public void aNovelIsReadPageByPageWithChaptersIllustrationsAndItsPosition() throws Exception {
        Activity view = openNovel();
        assertTrue(Host.waitFor(() -> view.findViewById(R.id.btn_read).getVisibility() == View.VISIBLE));
        view.findViewById(R.id.btn_read).performClick();
        // The reader is built by hand from the intent the cover screen started, so the test keeps
        // its controller and can stop it later.
        android.content.Intent read = shadowOf(view).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<NovelViewActivity> controller =
                org.robolectric.Robolectric.buildActivity(NovelViewActivity.class, read).setup();
        Activity reader = controller.get();
        TextView page = reader.findViewById(R.id.txt_page);
        // The text is split into 3 pages and opens on page 1.
        assertTrue(Host.waitFor(() -> "1 / 3".equals(page.getText().toString())));
        LinearLayout text = reader.findViewById(R.id.ll_novel);
        // The first child of the text layout holds the chapter heading.
        assertEquals("Opening", ((TextView) text.getChildAt(0).findViewById(R.id.chapter_paragraph)).getText().toString());
        reader.findViewById(R.id.btn_next).performClick();
        // The page label changes right after the click, with no wait.
        assertEquals("2 / 3", page.getText().toString());
        // On page 2 the first child is a switcher for an illustration, and child 1 shows once the
        // picture has loaded.
        ViewSwitcher picture = (ViewSwitcher) text.getChildAt(0);
        assertTrue(Host.waitFor(() -> picture.getDisplayedChild() == 1));

        // Stopping the reader stores the page it was on.
        controller.pause().stop();
        // A new reader built from the same intent must reopen on page 2.
        Activity reopened = org.robolectric.Robolectric.buildActivity(NovelViewActivity.class, read).setup().get();
        TextView page2 = reopened.findViewById(R.id.txt_page);
        assertTrue(Host.waitFor(() -> "2 / 3".equals(page2.getText().toString())));
    }

    @Test
    public void theDetailsRateAndOpenTheAuthor() throws Exception {
        Activity view = openNovel();
        Activity detail = openDetails(view);
        detail.findViewById(R.id.btn_rate).performClick();
        // The rating is stored on the server under key 7, and the rate spinner is then disabled.
        assertTrue(Host.waitFor(() -> server.site.data.novels.get(303L).ratings.get(7L) != null));
        assertTrue(Host.waitFor(() -> !detail.findViewById(R.id.spn_rate).isEnabled()));
        detail.findViewById(R.id.btn_author).performClick();
        // The author button starts the user dashboard with the novel's user id in the illust_id
        // extra.
        Journey.assertStarted(detail, UserDashboardActivity.class, "illust_id", server.site.data.novels.get(303L).userId);
    }

    @Test
    public void aNovelsQuestionnaireIsAnsweredAndThenShowsItsCounts() throws Exception {
        Activity detail = openDetails(openNovel());
        View enquete = detail.findViewById(R.id.btn_enquete);
        assertEquals(View.VISIBLE, enquete.getVisibility());
        enquete.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second choice, which the server stores as answer 2.
        shadowOf(ask).clickOnItem(1);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> Integer.valueOf(2).equals(server.site.data.novelEnquetes.get(303L).answers.get(7L))));
        // The button comes back when the details have been fetched again after the answer.
        assertTrue(Host.waitFor(enquete::isEnabled));
        enquete.performClick();
        // Once answered, the same button shows the counts as a table instead of the choices.
        TableLayout counts = (TableLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        StringBuilder rows = new StringBuilder();
        // Each row gives a choice and its count, joined as choice, space, count, comma.
        for (int r = 0; r < counts.getChildCount(); r++) {
            TableRow row = (TableRow) counts.getChildAt(r);
            rows.append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText()).append(',');
        }
        // Only the chosen answer has a count of 1.
        assertEquals("Happy 0,Bittersweet 1,Open 0,", rows.toString());
    }

    @Test
    public void aNovelIsBookmarkedAndEdited() throws Exception {
        Activity view = openNovel();
        Activity detail = openDetails(view);
        // Novels reuse the bookmark editor helper from MarksTest.
        Activity add = MarksTest.editor(detail, R.id.btn_bookmark, false);
        ((EditText) add.findViewById(R.id.edt_tags)).setText("good read");
        add.findViewById(R.id.btn_add_bookmark).performClick();
        assertTrue(Host.waitFor(add::isFinishing));
        // Novel bookmarks are stored apart from illustration bookmarks, under key 7 and then the
        // novel id.
        assertEquals(Arrays.asList("good", "read"), server.site.data.novelBookmarks.get(7L).get(303L).tags);
    }

    @Test
    public void aNovelNotSeenInAListOpensFromALinkAndItsTagsAreSearched() throws Exception {
        Journey.logInToDashboard();
        // Novel 320 is reached from a link, without passing through a list.
        Activity view = SavingTest.link("https://www.pixiv.net/novel/show.php?id=320");
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        assertEquals(server.site.data.novels.get(320L).title, view.getTitle().toString());
        Activity detail = openDetails(view);
        // This novel has no questionnaire, so its button is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_enquete).getVisibility());
        detail.findViewById(R.id.btn_tags).performClick();
        Activity tags = Journey.next(detail);
        ((android.widget.CheckBox) ((LinearLayout) tags.findViewById(R.id.ll_tags)).getChildAt(0)).setChecked(true);
        // Searches the first tag, which was just ticked.
        tags.findViewById(R.id.btn_search).performClick();
        Activity results = Journey.next(tags);
        // A tag search from a novel opens novel results.
        assertTrue(results instanceof NovelSearchResultListActivity);
        NovelListTest.waitForNovels(results, 1);
    }
}
