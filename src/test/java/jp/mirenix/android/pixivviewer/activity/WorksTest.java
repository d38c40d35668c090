/*
 * Opens the lists of the logged-in user's works and bookmarks, and of another user's works,
 * bookmarks and image responses. Each list is checked for paging, for narrowing by tag and for its
 * "loaded of total" count label. chooseTag drives the tags menu and the dialog it opens, and count
 * reads the label.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** My works, my bookmarks, and a user's works, bookmarks and image responses. */
public class WorksTest extends AppTest {

    /**
     * Picks the first dialog item whose text begins with tag, so a longer tag starting with the
     * same letters could be chosen first. It returns the activity that choice starts, or throws an
     * AssertionError when no item matches.
     */
    static Activity chooseTag(Activity list, String tag) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tags));
        // The latest dialog is taken, so this relies on the tags menu having just shown its
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().startsWith(tag)) {
                shadowOf(dialog).clickOnItem(i);
                return Journey.next(list);
            }
        }
        throw new AssertionError("no tag " + tag);
    }

    /**
     * Gives text such as "20 of 25": the items loaded out of the total.
     */
    static String count(Activity list) {
        return ((TextView) list.findViewById(R.id.txt_illust_count)).getText().toString();
    }

    @Test
    public void myWorksPageOnAndNarrowToATagOfTheirCloud() throws Exception {
        Activity works = Journey.openEntry(Journey.logInToDashboard(), R.string.manage_works);
        IllustListTest.waitForItems(works, R.id.lst_items, 20);
        // Page one holds 20 of the 25 works, and Load next page appends the remaining 5.
        assertEquals("20 of 25", count(works));
        works.findViewById(R.id.btn_load_next_page).performClick();
        IllustListTest.waitForItems(works, R.id.lst_items, 25);

        // Choosing a tag starts a new activity whose title adds the tag; its 8 works fit on one
        // page.
        Activity cats = chooseTag(works, "cat");
        assertEquals("My works: cat", cats.getTitle().toString());
        IllustListTest.waitForItems(cats, R.id.lst_items, 8);
        assertEquals("8 of 8", count(cats));
    }

    @Test
    public void myBookmarksPublicPrivateAndByTag() throws Exception {
        Activity bookmarks = Journey.openEntry(Journey.logInToDashboard(), R.string.manage_bookmark);
        IllustListTest.waitForItems(bookmarks, R.id.lst_items, 20);
        assertEquals("20 of 30", count(bookmarks));

        // The private menu starts a new list of private bookmarks. There are 5 in all, so one page
        // holds them.
        bookmarks.onOptionsItemSelected(new RoboMenuItem(R.id.menu_private));
        Activity hidden = Journey.next(bookmarks);
        IllustListTest.waitForItems(hidden, R.id.lst_items, 5);
        assertEquals("5 of 5", count(hidden));

        Activity tagged = chooseTag(hidden, "later");
        IllustListTest.waitForItems(tagged, R.id.lst_items, 1);
        // The count must begin with the number of loaded items, whatever total follows.
        assertTrue(count(tagged).startsWith(IllustListTest.illusts(tagged).getCount() + " of "));
    }

    @Test
    public void aUsersWorksBookmarksAndImageResponsesFromTheUsersDashboard() throws Exception {
        Journey.logInToDashboard();
        // A member.php link with id=8 goes through the implicit-intent activity, which starts that
        // user's dashboard. Its works button is polled until enabled.
        Activity link = Robolectric.buildActivity(ImplicitIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pixiv.net/member.php?id=8"))).setup().get();
        Activity user = Journey.next(link);
        Button works = user.findViewById(R.id.btn_user_works);
        assertTrue(Host.waitFor(() -> works.isEnabled()));

        works.performClick();
        Activity list = Journey.next(user);
        IllustListTest.waitForItems(list, R.id.lst_items, 20);
        assertEquals("Works of Alice", list.getTitle().toString());
        Activity tagged = chooseTag(list, "cat");
        IllustListTest.waitForItems(tagged, R.id.lst_items, 1);
        assertEquals("Works of Alice: cat", tagged.getTitle().toString());

        // Bookmarks and image responses each show 20 of 25, and load the rest with the next page.
        for (int button : new int[] {R.id.btn_user_bookmarks, R.id.btn_user_image_responses}) {
            user.findViewById(button).performClick();
            Activity other = Journey.next(user);
            IllustListTest.waitForItems(other, R.id.lst_items, 20);
            assertEquals("20 of 25", count(other));
            other.findViewById(R.id.btn_load_next_page).performClick();
            IllustListTest.waitForItems(other, R.id.lst_items, 25);
        }
    }

    @Test
    public void aUsersListWithoutItsListTypeCloses() {
        // Only create() runs, and the intent has no extra naming the list type, so the activity
        // must already be finishing after onCreate.
        Activity list = Robolectric.buildActivity(UserIllustListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserIllustListActivity.class)).create().get();
        assertTrue(list.isFinishing());
    }
}
