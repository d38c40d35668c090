package jp.mirenix.android.pixivviewer;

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
    }
}
