package jp.mirenix.android.pixivviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import webstub.StubServer;

/**
 * The host's part that the system does on a device: binding the app's services, starting the
 * launcher activity, and, for a look at the result, a screenshot and the visible text. It also
 * starts the web service stand-in and points the app's proxy setting at it.
 */
public final class Host {
    private Host() {
    }

    /** The app's preferences. */
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jp.mirenix.android.pixivviewer", Context.MODE_PRIVATE);
    }

    /** Starts the web service stand-in and points the app's own proxy setting at it. */
    public static StubServer startWebService() throws Exception {
        StubServer server = StubServer.start();
        preferences().edit().putString("proxy_host", "127.0.0.1").putInt("proxy_port", server.port()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Makes bindService hand each bound service's real binder to the app, as the system does, on
     * a device whose external storage is mounted.
     */
    public static void bindServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(PixivService.class);
        bind(PixivNovelService.class);
    }

    /** Binds a new instance of the service, as the system creates one on its first bind. */
    public static void bind(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                Robolectric.buildService(cls, intent).create().get().onBind(intent));
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
