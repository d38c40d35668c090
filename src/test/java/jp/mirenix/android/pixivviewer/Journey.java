package jp.mirenix.android.pixivviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.activity.Dashboard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The steps a user takes through the app from its start, for the tests. */
public final class Journey {
    private Journey() {
    }

    /** Types the id, presses Log in and answers the password dialog. */
    public static void logIn(Activity main, String id, String password) {
        ((EditText) main.findViewById(R.id.edt_pixiv_id)).setText(id);
        main.findViewById(R.id.btn_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Logs in as the demo user from the start and returns the Dashboard it opens. */
    public static Dashboard logInToDashboard() throws Exception {
        Activity main = Host.launch();
        logIn(main, "demo", "demo-pass");
        Dashboard dashboard = (Dashboard) next(main);
        // The system creates the novel service when a novel screen first binds it, after login,
        // so it reads the session that the login stored.
        Host.bind(jp.mirenix.android.pixivviewer.service.PixivNovelService.class);
        return dashboard;
    }

    /** Waits for the activity that the given one starts, and starts it. */
    public static Activity next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue("nothing started", Host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // The window is shown and focused before the service connects, as on a device, where the
        // connection comes back after the first frame.
        return Robolectric.buildActivity(cls, next[0]).create().visible().windowFocusChanged(true).start().postCreate(null).resume().get();
    }

    /** Shows the given Dashboard entries, as the user would choose in the Dashboard settings. */
    public static void showEntries(String... keys) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("jp.mirenix.android.pixivviewer.dashboard", Context.MODE_PRIVATE).edit();
        for (String key : keys) {
            e.putBoolean(key, true);
        }
        e.commit();
    }

    /** Taps the Dashboard entry with the given text and returns the screen it opens. */
    public static Activity openEntry(Activity dashboard, int text) throws Exception {
        ExpandableListView list = dashboard.findViewById(R.id.lst_dashboard);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String wanted = dashboard.getString(text);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                TextView item = adapter.getChildView(g, c, false, null, list).findViewById(R.id.txt_item);
                if (item.getText().toString().equals(wanted)) {
                    list.expandGroup(g);
                    shadowOf(list).performItemClick(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
                    return next(dashboard);
                }
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    public static void assertStarted(Activity from, Class<?> expected, String extra, long value) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getLongExtra("jp.mirenix.android.pixivviewer." + extra, -1));
    }
}
