package com.garraren;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.server.ApiServer;

/** Each test: the replacement server where the app's base URL points, and the host that runs the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer mServer;
    protected final Host mHost = new Host();

    @Before
    public void startServer() throws Exception {
        mServer = Host.startServer();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }
}
