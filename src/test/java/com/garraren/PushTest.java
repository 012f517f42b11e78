package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garraren.base.activity.LaunchActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;
import com.google.android.c2dm.C2DMReceiverBaseService;
import com.google.android.c2dm.C2DMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class PushTest extends AppTest {

    private HttpServer mPages;

    @Before
    public void setUp() throws Exception {
        mPages = TestSupport.servePages("text/html; charset=utf-8",
                "<html><head><title>Tide tables</title></head><body><p>High water at noon.</p></body></html>"
                        .getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        mPages.stop(0);
    }

    @Test
    public void pushBringsMemosAndANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A user who has used the app before, on mobile data with the default settings, where the
        // app may not call the server from the background; the app's start-up services have not
        // run yet.
        TestSupport.signUp(mServer, "push@example.com");
        User.getInstance().setShouldSeeIntro(false);
        String token = User.getInstance().getToken();

        // At start-up the app registers for push, in the background; once the app is in front the
        // server has the registration, and the id is kept.
        mHost.launch();
        mHost.waitFor(MainTabActivity.class, 10000);
        String registration = C2DMessaging.getRegistrationId(app);
        mHost.waitUntil("registration", () -> mServer.pushRegistrations(token).equals(List.of(registration))
                && registration.equals(User.getInstance().getC2DMRegistrationId()), 5000);

        // A saved page is recorded; the push service tells the app ("r"), which fetches the memo.
        TestSupport.enqueue(mServer, TestSupport.pageUrl(mPages, 0));
        for (int i = 0; i < 50 && TestSupport.post(mServer, "api/memo/list", "token", User.getInstance().getToken())
                .getJSONArray("collection").length() == 0; i++) {
            Thread.sleep(100);
        }
        app.startService(push(app, C2DMReceiverBaseService.C2DM_INTENT).putExtra("payload", "r"));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        mHost.waitUntil("a notification", () -> notifications.getAllNotifications().size() == 1, 5000);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("\"Tide tables\" is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Its tap opens the app on the profile tab (the memos' place) and clears the notification.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        mHost.launch(tap);
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 5000);
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Unregistering, or a push error, expires the id.
        C2DMessaging.unregister(app);
        mHost.waitUntil("unregistered", () -> User.getInstance().getC2DMRegistrationId().isEmpty()
                && mServer.pushRegistrations(token).isEmpty(), 5000);
        C2DMessaging.register(app, app.getString(R.string.c2dm_sender));
        mHost.waitUntil("registered again", () -> !User.getInstance().getC2DMRegistrationId().isEmpty(), 5000);
        app.startService(push(app, C2DMReceiverBaseService.REGISTRATION_CALLBACK_INTENT)
                .putExtra(C2DMReceiverBaseService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        mHost.waitUntil("expired", () -> User.getInstance().getC2DMRegistrationId().isEmpty(), 5000);
    }

    /** An intent as the push service sends it to the app. */
    private static Intent push(Application app, String action) {
        return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
    }
}
