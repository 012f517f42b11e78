package com.garraren;

import replacement.server.ApiServer;

/** Each test: the replacement server where the app's base URL points, and the host that runs the app. */
public abstract class AppTest {

    protected ApiServer mServer;
    protected final Host mHost = new Host();

}
