/*
 * Checks background and settings behaviour: the notification list, the unread-count service and
 * its alarm, the version check, preference screens, word filters and the Dashboard's entry choice.
 * Services are started directly through Robolectric and their notifications are looked up by id (1
 * for the unread count, 2 for the version check). Several tests change server.site.data between
 * steps to change what the next service run reports. Preference change listeners are called by
 * hand, because setting a value in code does not invoke them, and the main looper is idled so the
 * posted updates run before the assertions.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.service.NotifyCountService;
import jp.mirenix.android.pixivviewer.service.VersionCheckService;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Notifications, the unread-count check, the version check, settings, filters and Dashboard entries. */
public class SettingsTest extends AppTest {

    /**
     * Shared by the tests to read posted notifications through the NotificationManager shadow.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theNotificationsListShowsEveryKind() throws Exception {
        Activity list = Journey.openEntry(Journey.logInToDashboard(), R.string.manage_notifications);
        ListView lv = list.findViewById(R.id.lv_notifications);
        // Footer views are subtracted so only real rows count; all 8 notification kinds are
        // expected once loading completes.
        assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == 8));
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            all.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txt_message)).getText()).append('\n');
        }
        // The joined text is also the failure message, so a failed check shows every row.
        assertTrue(all.toString(), all.toString().contains("Bobさんから「My drawing 5」へのイメージレスポンス"));
        assertTrue(all.toString(), all.toString().contains("「My drawing 7」がデイリーランキングで'3'位"));
    }

    @Test
    public void theUnreadCountIsCheckedInTheBackgroundAndNotified() throws Exception {
        // With a "15" interval and a last launch of now, the next alarm must fall at least 14
        // minutes after before; a 15-minute delay passes with a minute to spare.
        Host.preferences().edit().putString("notification_interval", "15").putLong("notification_last_launched", System.currentTimeMillis()).commit();
        long before = System.currentTimeMillis();
        Journey.logInToDashboard();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= before + 14 * 60 * 1000);

        // The service is created and started directly with start id 1; its notification is posted
        // under id 1.
        Robolectric.buildService(NotifyCountService.class, new Intent(RuntimeEnvironment.getApplication(), NotifyCountService.class))
                .create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> shadowOf(notifications()).getNotification(1) != null));
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("3 new notifications, 1 new messages", shadowOf(n).getContentText().toString());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Index 3 holds the kind and index 4 the unread flag; marking every non-message entry "no"
        // leaves only the message unread.
        for (String[] unread : server.site.data.notifications) {
            if (!unread[3].equals("message")) {
                unread[4] = "no";
            }
        }
        Robolectric.buildService(NotifyCountService.class, new Intent(RuntimeEnvironment.getApplication(), NotifyCountService.class))
                .create().startCommand(0, 1);
        // The same id 1 now reads "1 new messages", so the notification is replaced and no second
        // one is added.
        assertTrue(Host.waitFor(() -> "1 new messages".equals(shadowOf(shadowOf(notifications()).getNotification(1)).getContentText().toString())));
    }

    @Test
    public void theVersionIsCheckedAtStartAndOnDemand() throws Exception {
        // With the startup check on, launching and running VersionCheckService posts notification
        // id 2.
        Host.preferences().edit().putBoolean("version_check_on_startup", true).commit();
        Host.launch();
        SavingTest.startService(VersionCheckService.class);
        assertTrue(Host.waitFor(() -> shadowOf(notifications()).getNotification(2) != null));

        // The server now reports version 1.0, the version the about dialog shows, so the on-demand
        // check ends in the up-to-date toast.
        server.site.data.version = new String[] {"1.0", "http://updates.example/pixplorer/app.apk"};
        Activity settings = Journey.next(clickMenu(Journey.logInToDashboard(), R.id.menu_preference));
        ((PreferenceActivity) settings).getPreferenceScreen().findPreference("version_check_now").getOnPreferenceClickListener()
                .onPreferenceClick(((PreferenceActivity) settings).getPreferenceScreen().findPreference("version_check_now"));
        SavingTest.startService(VersionCheckService.class);
        assertTrue(Host.waitFor(() -> settings.getString(R.string.version_check_up_to_date).equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Returns the same activity so the menu click can be chained into Journey.next.
     */
    static Activity clickMenu(Activity a, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(item));
        return a;
    }

    @Test
    public void theSettingsShowTheStoredValuesAndTakeEffect() throws Exception {
        // Values stored before login must show on the settings screen: shorten_url appears
        // checked.
        Host.preferences().edit().putBoolean("quit_confirm", false).putBoolean("shorten_url", true).commit();
        Dashboard dashboard = Journey.logInToDashboard();
        PreferenceActivity settings = (PreferenceActivity) Journey.next(clickMenu(dashboard, R.id.menu_preference));
        assertTrue(((CheckBoxPreference) settings.findPreference("shorten_url")).isChecked());
        ListPreference style = (ListPreference) settings.findPreference("illust_list_style");
        // setValue alone does not call the change listener, so the test calls it with "grid"; the
        // next list then shows its grid view.
        style.setValue("grid");
        style.getOnPreferenceChangeListener().onPreferenceChange(style, "grid");
        Activity list = Journey.openEntry(dashboard, R.string.new_arrival_of_all);
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.grid_items).getVisibility());
    }

    @Test
    public void wordFiltersAreAddedDeletedAndHideWorks() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        // The filter screen is built directly rather than opened from the Dashboard.
        Activity filters = Robolectric.buildActivity(FilterPreferenceActivity.class).setup().get();
        filters.findViewById(R.id.btn_add).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView().findViewById(R.id.edt_word)).setText("cat");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ListView lv = filters.findViewById(R.id.lv_filter);
        assertEquals(1, lv.getAdapter().getCount());
        // An empty word adds no filter, which would hide every work.
        filters.findViewById(R.id.btn_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Still 1 after the empty input, so only "cat" was added.
        assertEquals(1, lv.getAdapter().getCount());

        // With filtering on, rows of works matching "cat" show the filtered drawable instead of a
        // thumbnail.
        Host.preferences().edit().putBoolean("use_filtering", true).commit();
        Activity list = Journey.openEntry(dashboard, R.string.new_arrival_of_all);
        IllustListTest.waitForItems(list, R.id.lst_items, 20);
        IllustListAdapter adapter = IllustListTest.illusts(list);
        ListView items = list.findViewById(R.id.lst_items);
        int filtered = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            android.widget.ImageView img = adapter.getView(i, null, items).findViewById(R.id.img_thumbnail);
            // getCreatedFromResId tells which resource a drawable came from, so filtered rows are
            // counted without decoding images.
            if (shadowOf(img.getDrawable()).getCreatedFromResId() == R.drawable.filtered) {
                filtered++;
            }
        }
        assertTrue(filtered > 0);
    }

    @Test
    public void theDashboardFollowsTheChosenEntries() throws Exception {
        Dashboard dashboard = Journey.logInToDashboard();
        PreferenceActivity choose = Robolectric.buildActivity(DashboardPreferenceActivity.class).setup().get();
        CheckBoxPreference all = (CheckBoxPreference) choose.findPreference("new_arrival_of_all");
        all.setChecked(false);
        // Unchecking the entry and calling its listener by hand, then idling, lets the open
        // Dashboard rebuild; no child of group 0 may still name the entry.
        all.getOnPreferenceChangeListener().onPreferenceChange(all, false);
        ShadowLooper.idleMainLooper();
        ExpandableListView lv = dashboard.findViewById(R.id.lst_dashboard);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            TextView item = adapter.getChildView(0, c, false, null, lv).findViewById(R.id.txt_item);
            assertTrue(!item.getText().toString().equals(dashboard.getString(R.string.new_arrival_of_all)));
        }
    }
}
