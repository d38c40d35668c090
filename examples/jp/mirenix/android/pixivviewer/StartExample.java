package jp.mirenix.android.pixivviewer;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the web service stand-in, then the app as a device would: binds its services, launches
 * the launcher activity, saves a screenshot to target/start.png and prints the screen's text and
 * the stand-in's demo login.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host.startWebService();
        Host.bindServices();
        Activity activity = Host.launch();
        Host.screenshot(activity, new File("target/start.png"));
        System.out.println("Screen: " + activity.getTitle());
        System.out.println(Host.visibleText(activity.getWindow().getDecorView()));
        System.out.println("Demo login of the web service stand-in: id demo, password demo-pass");
    }
}
