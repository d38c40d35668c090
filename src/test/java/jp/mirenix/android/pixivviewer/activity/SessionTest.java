/*
 * Covers login, the Dashboard and logout by driving the Main activity from Host.launch and reading
 * the intents it starts through Robolectric shadows. Robolectric records started activities
 * without running them, so the tests build the Dashboard by hand when they need it. Login finishes
 * outside the test's direct call, so each result is polled with Host.waitFor before the
 * assertions. The stored id and session are checked through PixivPreference, and the server's
 * session count through server.site.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Log in, the Dashboard and log out, from the start against the web service stand-in. */
public class SessionTest extends AppTest {
    @Test
    public void logInWithTypedIdAndPasswordThenAutomaticallyWithTheStoredSession() throws Exception {
        Journey.logInToDashboard();
        // A typed login stores the id and a PHP session id; the automatic login below relies on
        // that stored state.
        PixivPreference prefs = new PixivPreference(RuntimeEnvironment.getApplication());
        assertEquals("demo", prefs.getPixivId());
        assertNotNull(prefs.getPhpSessionID());

        // With auto login on, a fresh Main fills in the stored id and goes to the Dashboard
        // without the login button being pressed.
        prefs.setAutoLogin(true);
        Activity again = Host.launch();
        assertEquals("demo", ((EditText) again.findViewById(R.id.edt_pixiv_id)).getText().toString());
        assertTrue(Host.waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so each poll looks at a new
            // intent, not the same one again.
            Intent i = shadowOf(again).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(Dashboard.class.getName());
        }));
    }

    @Test
    public void aWrongPasswordIsShownInTheErrorText() throws Exception {
        Activity main = Host.launch();
        Journey.logIn(main, "demo", "wrong");
        TextView error = main.findViewById(R.id.txt_error);
        assertTrue(Host.waitFor(() -> error.getText().length() > 0));
        assertTrue(error.getText().toString().startsWith("LoginError2"));
        // This runs after the error text appeared, so login has finished and no Dashboard start is
        // still pending.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndBackAsksBeforeQuitting() throws Exception {
        Activity main = Host.launch();
        main.findViewById(R.id.btn_about).performClick();
        // The version text sits in the about dialog's custom view, reached through the dialog
        // shadow.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pixiv Viewer version 1.0",
                ((TextView) shadowOf(about).getView().findViewById(R.id.txt_app_version)).getText().toString());
        about.dismiss();

        // Back does not finish Main at once: it asks first, and the negative button keeps Main
        // open.
        main.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.quit_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void theDashboardOpensTheScreenOfAnEntry() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        ExpandableListView list = dashboard.findViewById(R.id.lst_dashboard);
        assertEquals(dashboard.getString(R.string.new_arrivals), ((TextView) list.getExpandableListAdapter()
                .getGroupView(0, false, null, list).findViewById(R.id.txt_item)).getText().toString());
        // Group 0 is expanded first because performItemClick takes a flat position: 0 is the group
        // header and 1 its first child.
        list.expandGroup(0);
        shadowOf(list).performItemClick(1);
        assertEquals(NewIllustListActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutFromTheDashboardMenuGoesBackToMainAndThreeLoginsInARowEachReachTheDashboard() throws Exception {
        // Logging out brings the same Main back (CLEAR_TOP with SINGLE_TOP) and closes the Dashboard,
        // and the next login starts from that Main.
        Activity main = Host.launch();
        // Three logins in a row on one Main, with password id + "-pass"; each pass depends on the
        // previous logout having brought Main back.
        for (String id : new String[] {"demo", "alice", "demo"}) {
            Journey.logIn(main, id, id + "-pass");
            Intent[] next = new Intent[1];
            assertTrue("no Dashboard for " + id, Host.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
            assertEquals(Dashboard.class.getName(), next[0].getComponent().getClassName());
            // The Dashboard is built from the recorded intent, because the started activity is not
            // run by itself.
            ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class, next[0]).setup();
            dashboard.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the logout is confirmed, the next intent must open Main with CLEAR_TOP, the
            // server must hold no sessions, and the stored session id must be gone.
            assertTrue(Host.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
            assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
            assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(server.site.sessionCount() == 0);
            assertEquals(null, new PixivPreference(RuntimeEnvironment.getApplication()).getPhpSessionID());
            // Destroying the Dashboard ends the pass, so the next login starts from Main alone.
            dashboard.destroy();
        }
    }
}
