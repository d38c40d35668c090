/*
 * Drives the app under Robolectric through viewing works, from the medium view to its details, the
 * full-size image, ugoira playback and manga. The openWork helpers log in, open a dashboard entry,
 * wait for 20 list items, click the row holding a given work id and return the activity that click
 * starts. The tests then press buttons and menu items, and assert on titles, visibility, started
 * intents and the test server's data. Results appear later rather than at once, so images and
 * texts are polled with Host.waitFor. Several tests write shared preferences before the click they
 * affect, so that order has to be kept.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Viewing a work: the medium view, its details, the full-size image and manga. */
public class ViewerTest extends AppTest {

    /** Opens the work from the first page of new arrivals. */
    static Activity openWork(long id) throws Exception {
        // Each call logs in again, so a test that must reuse one dashboard for several opens calls
        // the three-argument form instead.
        return openWork(Journey.logInToDashboard(), R.string.new_arrival_of_all, id);
    }

    /**
     * Searches only the first 20 loaded rows of the entry. It finds the adapter position whose
     * item id equals id, clicks that row and returns the activity the click started. If no loaded
     * row has the id, it throws an AssertionError naming it.
     */
    static Activity openWork(Activity dashboard, int entry, long id) throws Exception {
        Activity list = Journey.openEntry(dashboard, entry);
        IllustListTest.waitForItems(list, R.id.lst_items, 20);
        IllustListAdapter adapter = IllustListTest.illusts(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                shadowOf((AbsListView) list.findViewById(R.id.lst_items)).performItemClick(i);
                return Journey.next(list);
            }
        }
        throw new AssertionError("no work " + id);
    }

    /** Waits until the image view shows a picture of the given width. */
    static void waitForImage(Activity a, int id, int width) throws Exception {
        ImageView img = a.findViewById(id);
        // The drawable is read inside the lambda, so each poll sees the view's current drawable,
        // not the one present when this method was called. A false result from waitFor fails the
        // test with the width in the message.
        assertTrue("no image of width " + width, Host.waitFor(() -> {
            Drawable d = img.getDrawable();
            // Width alone tells the images apart in these tests: 240 for medium, full-size and
            // manga pages, and 120 for the ugoira frames.
            return d != null && d.getIntrinsicWidth() == width;
        }));
    }

    /**
     * Gives the drawable resource id that the view's current drawable was made from, as
     * Robolectric's shadow records it. The restricted test compares this with
     * R.drawable.restricted to spot the mask.
     */
    static int createdFrom(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aWorkShowsItsMediumImageAndMovesThroughItsListIntoTheNextPage() throws Exception {
        // Work 1002 is followed by 1003 in the list, so Next must open "Sky 1003". The manga
        // button is checked there because 1003 is the multi-page work.
        Activity view = openWork(1002);
        waitForImage(view, R.id.img_medium, 240);
        assertEquals("Bridge 1002", view.getTitle().toString());
        assertTrue(view.findViewById(R.id.btn_big).getVisibility() == View.VISIBLE);

        view.findViewById(R.id.btn_next).performClick();
        Activity next = Journey.next(view);
        waitForImage(next, R.id.img_medium, 240);
        assertEquals("Sky 1003", next.getTitle().toString());
        assertEquals(View.VISIBLE, next.findViewById(R.id.btn_manga).getVisibility());

        // The browser intent must carry the touch-site medium page of the work now shown, 1003,
        // not of the one first opened.
        next.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_in_browser));
        Intent browser = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://touch.pixiv.net/member_illust.php?mode=medium&illust_id=1003", browser.getDataString());
    }

    @Test
    public void theLastWorkOfAPageMovesOnToTheFirstOfTheNextPage() throws Exception {
        Activity list = Journey.openEntry(Journey.logInToDashboard(), R.string.new_arrival_of_all);
        IllustListTest.waitForItems(list, R.id.lst_items, 20);
        // Position 19 is the last of the first 20 rows, so Next has to go past the loaded page
        // before it can open a work.
        shadowOf((AbsListView) list.findViewById(R.id.lst_items)).performItemClick(19);
        Activity last = Journey.next(list);
        waitForImage(last, R.id.img_medium, 240);
        last.findViewById(R.id.btn_next).performClick();
        Activity first = Journey.next(last);
        waitForImage(first, R.id.img_medium, 240);
        // The extra is read under its full key. The default of -1 makes a missing extra fail the
        // equality with a real id.
        assertEquals(IllustListTest.illusts(list).getItemId(19), last.getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1));
        // The first work of the next page is not known to this test, so it only requires a
        // non-zero id.
        assertTrue(first.getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) != 0);
    }

    @Test
    public void rToEighteenWorksAreMaskedWhenRestricted() throws Exception {
        // commit() writes synchronously, so the setting is in place before the dashboard and the
        // R-18 list are opened.
        Host.preferences().edit().putBoolean("restricted", true).commit();
        Dashboard dashboard = Journey.logInToDashboard();
        Activity list = Journey.openEntry(dashboard, R.string.r18_new_arrival_of_all);
        IllustListTest.waitForItems(list, R.id.lst_items, 20);
        shadowOf((AbsListView) list.findViewById(R.id.lst_items)).performItemClick(0);
        Activity view = Journey.next(list);
        // A masked work shows the restricted drawable instead of its image and disables the
        // full-size button. Both are polled rather than asserted at once.
        assertTrue(Host.waitFor(() -> createdFrom(view, R.id.img_medium) == R.drawable.restricted));
        assertTrue(Host.waitFor(() -> !view.findViewById(R.id.btn_big).isEnabled()));
    }

    @Test
    public void anUgoiraPlaysItsFrames() throws Exception {
        Activity view = openWork(1007);
        View play = view.findViewById(R.id.btn_play);
        assertTrue(Host.waitFor(() -> play.getVisibility() == View.VISIBLE));
        waitForImage(view, R.id.img_medium, 120);
        // The play button hides as soon as it is clicked. The following wait needs a 120-wide
        // frame in the view after playback starts.
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        waitForImage(view, R.id.img_medium, 120);
    }

    @Test
    public void theDetailsRateAnswerTheQuestionnaireAndOpenLinksAndTheAuthor() throws Exception {
        // Adds the favorites' new arrivals to the dashboard, so the loop at the end can reach work
        // 1004 from that entry as well.
        Journey.showEntries("new_arrival_favorites");
        Dashboard dashboard = Journey.logInToDashboard();
        Activity view = openWork(dashboard, R.string.new_arrival_of_all, 1004);
        waitForImage(view, R.id.img_medium, 240);
        view.findViewById(R.id.btn_detail).performClick();
        Activity detail = Journey.next(view);
        assertTrue(Host.waitFor(() -> ((TextView) detail.findViewById(R.id.txt_author_name)).getText().length() > 0));
        // The author name shown must equal the server's user record for the work's userId.
        assertEquals(server.site.data.users.get(server.site.data.illusts.get(1004L).userId).name,
                ((TextView) detail.findViewById(R.id.txt_author_name)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_enquete).getVisibility());

        detail.findViewById(R.id.btn_rate).performClick();
        // 7 is the id the server records for the logged-in user. Rating must reach the server as a
        // like, after which the rating spinner is disabled.
        assertTrue(Host.waitFor(() -> server.site.data.illusts.get(1004L).likedBy.contains(7L)));
        Spinner rate = detail.findViewById(R.id.spn_rate);
        assertTrue(Host.waitFor(() -> !rate.isEnabled()));

        detail.findViewById(R.id.btn_enquete).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second choice, which the server stores as answer 2 because answers are
        // 1-based.
        shadowOf(question).clickOnItem(1);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> Integer.valueOf(2).equals(server.site.data.enquetes.get(1004L).answers.get(7L))));

        detail.findViewById(R.id.btn_author).performClick();
        // The author button's intent must carry the work's userId under the extra name illust_id.
        Journey.assertStarted(detail, UserDashboardActivity.class, "illust_id", server.site.data.illusts.get(1004L).userId);

        // Opened again from a reloaded list, the cached work keeps the views that its page gave.
        for (int entry : new int[] {R.string.new_arrival_favorites, R.string.new_arrival_of_all}) {
            Activity again = openWork(dashboard, entry, 1004);
            waitForImage(again, R.id.img_medium, 240);
            again.findViewById(R.id.btn_detail).performClick();
            TextView points = Journey.next(again).findViewById(R.id.txt_points);
            // The points text must begin with "Views ", the server's current view count and a
            // comma.
            assertTrue(Host.waitFor(() -> points.getText().toString().startsWith("Views " + server.site.data.illusts.get(1004L).views + ",")));
        }
    }

    @Test
    public void captionLinksOpenTheLinkedWorkOrUser() throws Exception {
        Activity view = openWork(1001);
        waitForImage(view, R.id.img_medium, 240);
        view.findViewById(R.id.btn_detail).performClick();
        Activity detail = Journey.next(view);
        TextView caption = detail.findViewById(R.id.txt_caption);
        // The caption is polled because its text fills in only after the detail screen has loaded.
        assertTrue(Host.waitFor(() -> caption.getText().toString().contains("illust/1005")));
        caption.performClick();
        AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
        // The caption yields two links. Item 0 must open a medium view of work 1005.
        assertEquals(2, links.getListView().getCount());
        shadowOf(links).clickOnItem(0);
        Journey.assertStarted(detail, MediumViewActivity.class, "illust_id", 1005);
    }

    @Test
    public void theFullSizeImageFitsAndOpensInAnotherViewer() throws Exception {
        // Committed first, so the preference already holds ext when the broadcast below is
        // received.
        Host.preferences().edit().putString("cache_location", "ext").commit();
        // As the settings screen announces the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.PREFERENCE_CHANGED").putExtra("key", "cache_location"));
        Activity view = openWork(1002);
        waitForImage(view, R.id.img_medium, 240);
        view.findViewById(R.id.btn_big).performClick();
        Activity big = Journey.next(view);
        waitForImage(big, R.id.img_manga, 240);
        big.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fit_visible));
        // Open must start an ACTION_VIEW intent whose data ends with the file name of the first
        // page, 1002_p0.png.
        big.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open));
        Intent viewer = shadowOf(big).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString().endsWith("1002_p0.png"));
    }

    @Test
    public void mangaPagesInTheGalleryAndPageByPage() throws Exception {
        Activity view = openWork(1003);
        waitForImage(view, R.id.img_medium, 240);
        // With no manga_viewer preference set, the manga button opens the gallery. The view stays
        // open, so the same button is clicked again below after each preference change.
        view.findViewById(R.id.btn_manga).performClick();
        Activity gallery = Journey.next(view);
        assertTrue(gallery instanceof MangaGalleryViewActivity);
        waitForImage(gallery, R.id.img_manga, 240);

        Host.preferences().edit().putString("manga_viewer", "pages").commit();
        view.findViewById(R.id.btn_manga).performClick();
        Activity pages = Journey.next(view);
        assertTrue(pages instanceof MangaViewActivity);
        TextView page = pages.findViewById(R.id.txt_page);
        // Work 1003 has three pages. On page 1 only Next is enabled; two Next clicks reach "3 /
        // 3", where Next is disabled.
        assertTrue(Host.waitFor(() -> "1 / 3".equals(page.getText().toString())));
        assertTrue(pages.findViewById(R.id.btn_next).isEnabled());
        assertTrue(!pages.findViewById(R.id.btn_prev).isEnabled());
        pages.findViewById(R.id.btn_next).performClick();
        pages.findViewById(R.id.btn_next).performClick();
        // Asserted without waiting, so each Next click must update the page text at once.
        assertEquals("3 / 3", page.getText().toString());
        assertTrue(!pages.findViewById(R.id.btn_next).isEnabled());
        waitForImage(pages, R.id.img_manga, 240);

        Host.preferences().edit().putBoolean("manga_view_original", true).commit();
        view.findViewById(R.id.btn_manga).performClick();
        Activity originals = Journey.next(view);
        // With manga_view_original on, page 0's original must land in the cache file that
        // PixivCacheManager maps its URL to.
        java.io.File original = new jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager(originals)
                .get("https://i.pximg.net/img-original/1003_p0.png");
        assertTrue(Host.waitFor(original::exists));
        waitForImage(originals, R.id.img_manga, 240);
    }
}
