package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garraren.base.activity.MainTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class UpdateBannerTest extends AppTest {

    @Test
    public void newerVersionShowsBannerThatOpensTheStore() throws Exception {
        MainTabActivity first = TestSupport.toMainTabs(mHost);
        assertEquals(View.GONE, first.findViewById(R.id.update_banner).getVisibility());

        // A release above the app's versionCode (100) is published; the sign-in reply reports it,
        // and the main tabs show the banner the next time the app is opened.
        mServer.publishAndroidVersion(101);
        TestSupport.signUp(mServer, "update@example.com");
        mHost.launch();
        mHost.waitUntil("new main tabs", () -> mHost.current() instanceof MainTabActivity && mHost.current() != first,
                5000);
        View banner = mHost.current().findViewById(R.id.update_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The app is built for the "android" market: the banner opens its store page.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // screens already opened
        }
        banner.performClick();
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garraren", store.getDataString());
    }
}
