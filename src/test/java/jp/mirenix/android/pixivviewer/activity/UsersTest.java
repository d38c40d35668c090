/*
 * Tests user lists and user pages. users counts a list's rows without footers and returns -1
 * before an adapter exists, so waiting for a count never matches an empty screen. names waits for
 * the exact count and joins the row names with commas, which lets each check compare the whole
 * list in one string. user opens a member page by its URL and waits until the profile button is
 * enabled before returning it. Follow changes are checked in server.site.data, where a follow is
 * stored as 0 or 1.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;

import org.robolectric.fakes.RoboMenuItem;
import org.junit.Test;

/** Users: search, recommended, followed, my-pixiv, a user's dashboard, novels and profile. */
public class UsersTest extends AppTest {

    static int users(Activity list) {
        ListView lv = list.findViewById(R.id.lst_items);
        // Example: an adapter with 3 rows and one footer gives 2 users.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** Waits for the list and returns the names of its users. */
    static String names(Activity list, int count) throws Exception {
        // Polls for exactly count rows and then reads them in order, e.g. "Alice,Carol,Dave".
        assertTrue("users never listed: " + list.getTitle(), Host.waitFor(() -> users(list) == count));
        ListView lv = list.findViewById(R.id.lst_items);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? "," : "").append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txt_user_name)).getText());
        }
        return sb.toString();
    }

    static Activity user(long id) throws Exception {
        // The member URL is opened through SavingTest.link; an enabled profile button is taken as
        // the page having loaded.
        Activity user = SavingTest.link("https://www.pixiv.net/member.php?id=" + id);
        assertTrue(Host.waitFor(() -> user.findViewById(R.id.btn_user_profile).isEnabled()));
        return user;
    }

    @Test
    public void usersAreFoundByNameOrCommentAndById() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        Activity condition = Journey.openEntry(dashboard, R.string.search_user);
        ((EditText) condition.findViewById(R.id.edt_name)).setText("a");
        condition.findViewById(R.id.btn_search).performClick();
        // Alice has only a capital A yet matches "a", so the name match ignores case.
        assertEquals("Alice,Carol,Dave", names(Journey.next(condition), 3));

        ((CheckBox) condition.findViewById(R.id.chk_mf)).setChecked(true);
        ((EditText) condition.findViewById(R.id.edt_name)).setText("alice");
        condition.findViewById(R.id.btn_search).performClick();
        assertEquals("Alice", names(Journey.next(condition), 1));

        ((CheckBox) condition.findViewById(R.id.chk_mf)).setChecked(false);
        ((CheckBox) condition.findViewById(R.id.chk_no_illust)).setChecked(true);
        ((EditText) condition.findViewById(R.id.edt_name)).setText("");
        ((EditText) condition.findViewById(R.id.edt_comment)).setText("looking");
        // With the name cleared, the comment "looking" and chk_no_illust checked find only Demo
        // User.
        condition.findViewById(R.id.btn_search).performClick();
        assertEquals("Demo User", names(Journey.next(condition), 1));

        ((EditText) condition.findViewById(R.id.edt_user_id)).setText("9");
        // Direct jump with id 9 must start UserDashboardActivity carrying 9 under the "illust_id"
        // extra.
        condition.findViewById(R.id.btn_direct_jump).performClick();
        Journey.assertStarted(condition, UserDashboardActivity.class, "illust_id", 9);
    }

    @Test
    public void recommendedFollowedFollowersAndMyPixiv() throws Exception {
        // Called before login so the Dashboard built at login lists these entries for openEntry.
        Journey.showEntries("search_recommended_user", "manage_private_favorites", "manage_favorited");
        Dashboard dashboard = Journey.logInToDashboard();
        assertEquals("Carol,Erin", names(Journey.openEntry(dashboard, R.string.search_recommended_user), 2));
        Activity followed = Journey.openEntry(dashboard, R.string.manage_favorites);
        assertEquals("Alice,Dave", names(followed, 2));
        // The private menu item opens a separate list, which shows only Bob.
        followed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_private));
        assertEquals("Bob", names(Journey.next(followed), 1));
        assertEquals("Carol,Erin", names(Journey.openEntry(dashboard, R.string.manage_favorited), 2));
        assertEquals("Carol", names(Journey.openEntry(dashboard, R.string.manage_mypixiv), 1));
    }

    @Test
    public void aUserIsFollowedAndTheFollowChanged() throws Exception {
        Journey.logInToDashboard();
        // Erin is user 12; a public follow is stored as 0 under follows.get(7L).get(12L), and the
        // private edit below turns it into 1.
        Activity erin = user(12);
        assertEquals("Erin", ((TextView) erin.findViewById(R.id.txt_author)).getText().toString());
        ((RadioButton) erin.findViewById(R.id.rd_public)).setChecked(true);
        erin.findViewById(R.id.btn_add_favorite).performClick();
        assertTrue(Host.waitFor(() -> Integer.valueOf(0).equals(server.site.data.follows.get(7L).get(12L))));
        // The edit button appears only once the follow exists, so the wait also proves the screen
        // updated.
        assertTrue(Host.waitFor(() -> erin.findViewById(R.id.btn_edit_favorite).isShown()));
        ((RadioButton) erin.findViewById(R.id.rd_private)).setChecked(true);
        erin.findViewById(R.id.btn_edit_favorite).performClick();
        assertTrue(Host.waitFor(() -> Integer.valueOf(1).equals(server.site.data.follows.get(7L).get(12L))));
    }

    @Test
    public void aUsersNovelsFollowedUsersMyPixivAndProfile() throws Exception {
        Journey.logInToDashboard();
        Activity alice = user(8);
        alice.findViewById(R.id.btn_user_novel_works).performClick();
        Activity novels = Journey.next(alice);
        // The expected count comes from the server's novels for user 8, capped at one page of 20;
        // for example, 25 novels would mean waiting for 20.
        int count = (int) server.site.data.novels.values().stream().filter(n -> n.userId == 8).count();
        NovelListTest.waitForNovels(novels, Math.min(20, count));

        alice.findViewById(R.id.btn_user_favorites).performClick();
        assertEquals("Carol,Erin", names(Journey.next(alice), 2));
        // Carol is user 10, and her my-pixiv list holds only Demo User.
        Activity carol = user(10);
        carol.findViewById(R.id.btn_user_mypixiv).performClick();
        assertEquals("Demo User", names(Journey.next(carol), 1));

        alice.findViewById(R.id.btn_user_profile).performClick();
        Activity profile = Journey.next(alice);
        TableLayout table = profile.findViewById(R.id.tl_profile);
        // The profile table fills after loading, so the test waits for at least one row.
        assertTrue(Host.waitFor(() -> table.getChildCount() > 0));
    }
}
