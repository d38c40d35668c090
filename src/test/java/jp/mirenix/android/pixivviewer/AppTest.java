package jp.mirenix.android.pixivviewer;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstub.StubServer;

/** A test of the app from its start: the web service stand-in runs and the services bind. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        server = Host.startWebService();
        Host.bindServices();
    }

    @After
    public void stopHost() throws Exception {
        server.close();
        // The app's work still running (its tasks and image downloads) ends against the closed
        // stand-in and reports within this test, not into the start of the next one.
        Host.waitFor(AppTest::backgroundWorkEnded);
    }

    private static boolean backgroundWorkEnded() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().endsWith("PixivService$ImageDownloader"));
    }
}
