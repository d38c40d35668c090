/*
 * Tests saving works to files, sharing works and users, links from other apps, and preloading the
 * next work. Robolectric only records started services, so startService finds the last intent the
 * app sent for a service class and runs that service by hand. runStartedService does the same and
 * also returns the activity intent the service then starts. saveWithDialog answers the save
 * dialog, runs the save service and returns the folder text shown in the dialog, so tests can
 * compare it with the saved path. link opens a URL through ImplicitIntentActivity, which finishes
 * and hands over to the screen for that URL.
 */
package jp.mirenix.android.pixivviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppTest;
import jp.mirenix.android.pixivviewer.Host;
import jp.mirenix.android.pixivviewer.Journey;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.service.BigIllustSaveService;
import jp.mirenix.android.pixivviewer.service.MangaSaveService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Saving, sharing, links from other apps and preloading. */
public class SavingTest extends AppTest {

    /**
     * Robolectric's media store refuses the file path column that the app (targeting API 22)
     * registers saved images with, so the save tests leave registration off.
     */
    @org.junit.Before
    public void noRegistration() {
        // Runs before each test, so no save in this class registers its file.
        Host.preferences().edit().putBoolean("register_on_save", false).commit();
    }

    /** Answers the save dialog with OK, optionally asking to open the file, runs the save service and waits for the result. */
    static String saveWithDialog(Activity save, boolean open, Class<? extends Service> service) throws Exception {
        // The dialog may not be built at once, so the wait covers its view and the open-after-save
        // checkbox both.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.chk_open_after_save) != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) shadowOf(dialog).getView().findViewById(R.id.chk_open_after_save)).setChecked(open);
        // The fixed part of the path shown in the dialog is the folder the file goes into, and it
        // is returned for the caller's checks.
        String fixed = ((TextView) shadowOf(dialog).getView().findViewById(R.id.txt_fixed_part)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK only sends a request for the service; here it is actually run.
        startService(service);
        assertTrue(Host.waitFor(save::isFinishing));
        // The save screen finishes with RESULT_OK once the file has been written.
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        return fixed;
    }

    @Test
    public void aWorkIsSavedAndOpenedAfterSaving() throws Exception {
        Activity view = ViewerTest.openWork(1002);
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Activity save = Journey.next(view);
        assertTrue(save instanceof IllustSaveActivity);
        // Open-after-save is ticked, so the result carries the saved path.
        String dir = saveWithDialog(save, true, BigIllustSaveService.class);
        Intent result = shadowOf(save).getResultIntent();
        String path = result.getStringExtra("jp.mirenix.android.pixivviewer.path");
        // The file is named from the work title and placed in the folder the dialog showed.
        assertEquals(dir + "Bridge 1002.png", path);
        assertTrue(new File(path).length() > 0);

        // Passing the save result back makes the viewer start a view intent for the saved file.
        shadowOf(view).receiveResult(new Intent(view, IllustSaveActivity.class), Activity.RESULT_OK, result);
        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(path)), viewer.getData());
    }

    @Test
    public void mangaIsSavedWholeIntoAFolderOrOnePage() throws Exception {
        // A template without a leading slash lies under the save folder.
        Host.preferences().edit().putString("save_template", "comics/%t").commit();
        Activity view = ViewerTest.openWork(1003);
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Activity save = Journey.next(view);
        assertTrue(save instanceof MangaSaveActivity);
        String dir = saveWithDialog(save, false, MangaSaveService.class);
        // The relative template lands under the base save folder.
        assertEquals(Util.getSaveBaseDir() + "/comics/", dir);
        // The whole manga goes into one folder named after the work, with one file for each of its
        // 3 pages.
        File folder = new File(dir, "Sky 1003");
        assertEquals(3, folder.list().length);

        // Saving the same manga again finds its folder already there.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Activity again = Journey.next(view);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the overwrite question is shown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(again.getString(R.string.overwrite_confirm_dir),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // With the pages style, the manga button opens a paged viewer.
        Host.preferences().edit().putString("manga_viewer", "pages").commit();
        view.findViewById(R.id.btn_manga).performClick();
        Activity pages = Journey.next(view);
        assertTrue(Host.waitFor(() -> "1 / 3".equals(((TextView) pages.findViewById(R.id.txt_page)).getText().toString())));
        // Saves only the page on screen, through the same save service.
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_current));
        Activity one = Journey.next(pages);
        saveWithDialog(one, true, MangaSaveService.class);
        Intent result = shadowOf(one).getResultIntent();
        String path = result.getStringExtra("jp.mirenix.android.pixivviewer.path");
        // A single page is saved as a file, not as a folder.
        assertTrue(path, new File(path).isFile());

        shadowOf(pages).receiveResult(new Intent(pages, MangaSaveActivity.class), Activity.RESULT_OK, result);
        Intent viewer = shadowOf(pages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(path)), viewer.getData());
    }

    /** Runs the service of the class that the app started last, as the system would. */
    static void startService(Class<? extends Service> cls) throws Exception {
        // A one-element array lets the lambda keep the intent it matches.
        Intent[] started = new Intent[1];
        assertTrue("not started: " + cls, Host.waitFor(() -> {
            // Each pass scans all started services and keeps the last match, so the newest request
            // for the class is the one run.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        }));
        // Creates the service and starts it with the found intent, flags 0 and start id 1.
        Robolectric.buildService(cls, started[0]).create().startCommand(0, 1);
    }

    /** Runs the service, and returns the activity it starts. */
    static Intent runStartedService(Class<? extends Service> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startService(cls);
        Intent[] sent = new Intent[1];
        // The assignment inside the check keeps whichever activity intent is found.
        assertTrue(Host.waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null));
        return sent[0];
    }

    @Test
    public void aWorkAndAUserAreSharedWithTheirUrls() throws Exception {
        // Without shortening, the text ends with the full work address.
        Host.preferences().edit().putBoolean("shorten_url", false).commit();
        Activity view = ViewerTest.openWork(1002);
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent send = runStartedService(jp.mirenix.android.pixivviewer.service.ShareService.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text starts with the work title followed by the author name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bridge 1002 | Carol"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.pixiv.net/member_illust.php?mode=medium&illust_id=1002"));

        // A short link to a user opens that user's dashboard.
        Activity user = link("http://p.tl/m/9");
        assertTrue(user instanceof UserDashboardActivity);
        // Sharing waits until the user's data has arrived, shown by the works button becoming
        // enabled.
        assertTrue(Host.waitFor(() -> user.findViewById(R.id.btn_user_works).isEnabled()));
        user.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        send = runStartedService(jp.mirenix.android.pixivviewer.service.ShareService.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.pixiv.net/member.php?id=9"));
    }

    static Activity link(String url) throws Exception {
        // setup runs the activity's full start, during which it handles the link and finishes.
        Activity link = Robolectric.buildActivity(ImplicitIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        assertTrue(link.isFinishing());
        return Journey.next(link);
    }

    @Test
    public void linksFromOtherAppsOpenTheirScreens() throws Exception {
        Journey.logInToDashboard();
        Activity work = link("http://p.tl/i/1004");
        // The title is set once the work's data arrives.
        assertTrue(Host.waitFor(() -> work.getTitle().toString().equals(server.site.data.illusts.get(1004L).title)));
        Activity byId = link("https://www.pixiv.net/member_illust.php?mode=medium&illust_id=1005");
        assertTrue(byId instanceof MediumViewActivity);
        Activity works = link("https://www.pixiv.net/member_illust.php?id=9");
        // A link to a user's works opens a list of 20 works.
        IllustListTest.waitForItems(works, R.id.lst_items, 20);
        assertTrue(link("https://www.pixiv.net/member.php?id=9") instanceof UserDashboardActivity);
        // The short and the long novel links open the same novel screen.
        assertTrue(link("http://p.tl/t/301") instanceof NovelMediumViewActivity);
        assertTrue(link("https://www.pixiv.net/novel/show.php?id=301") instanceof NovelMediumViewActivity);
    }

    @Test
    public void theNextWorkIsPreloadedWhileOneIsViewed() throws Exception {
        // Preloading is turned on before the work opens.
        Host.preferences().edit().putBoolean("use_preload", true).commit();
        Activity view = ViewerTest.openWork(1002);
        ViewerTest.waitForImage(view, R.id.img_medium, 240);
        // Runs the preload service that the viewer requested.
        startService(jp.mirenix.android.pixivviewer.service.PreloadService.class);
        // The next work's large image is looked up in the cache by its address, and the wait
        // passes once that file exists.
        File next = new PixivCacheManager(view).get("https://i.pximg.net/img-master/1003_p0_master1200.png");
        assertTrue(Host.waitFor(next::exists));
    }
}
