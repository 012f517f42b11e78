/*
 * Covers two starts. A first launch shows the intro with the task service ready, and Skip leads to
 * the feed tab, whose empty list shows the no-items message. An app whose task service the system
 * stopped and restarted in the same process still reaches the main tabs.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

    @Test
    public void firstLaunchShowsIntroThenPublicFeed() {
        mHost.launch();
        IntroActivity intro = mHost.waitFor(IntroActivity.class, 5000);
        assertTrue(TaskService.isReady());

        intro.findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 2000);
        assertFalse(User.getInstance().shouldSeeIntro());
        // The tab host's index matches the enum's ordinal, so FEED's position is the expected
        // current tab.
        assertEquals(MainTabActivity.TabType.FEED.ordinal(), main.getTabHost().getCurrentTab());

        // The fresh server's public feed is empty, which the feed list says once it has answered.
        String empty = main.getString(R.string.dialog_no_list_items);
        TextView message = (TextView) main.findViewById(R.id.loading_message);
        // Polled because the message only appears after the feed request answers.
        mHost.waitUntil("the empty feed", () -> empty.equals(message.getText().toString()), 5000);
    }

    @Test
    public void theAppOpensAfterTheSystemRestartsItsTaskService() {
        // The intro is switched off so the later launch goes straight to the main tabs.
        User.getInstance().setShouldSeeIntro(false);
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the first service start before stopping it, so the stop hits a running
        // service.
        mHost.waitUntil("the task service", TaskService::isReady, 5000);

        // The system stops the task service and later starts it again in the same process.
        app.stopService(new Intent(app, TaskService.class));
        // Lets the stop take effect before the restart.
        mHost.settle(500);
        app.startService(new Intent(app, TaskService.class));
        mHost.launch();
        mHost.waitFor(MainTabActivity.class, 10000);
    }
}
