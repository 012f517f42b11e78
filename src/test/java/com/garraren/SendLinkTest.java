package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job: share a recording's link with another app, from the reader's share icon. */
public class SendLinkTest extends AppTest {

    private WebPages mPages;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void theServersLinkOrElseTheSourceGoesToAnotherApp() throws Exception {
        JSONObject auth = TestSupport.signUp(mServer, "linker@example.com");
        String uuid = TestSupport.enqueue(mServer, mPages.url("linked-page.html"));
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the page in My Spool", () -> list.getChildCount() == 1, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity reader = mHost.waitFor(DetailActivity.class, 5000);

        // The link the server makes for it.
        assertEquals(mServer.baseUrl() + "s/" + uuid, share(reader));

        // Deleted on the server from elsewhere: it has no link to give, so the page's own address goes.
        TestSupport.post(mServer, "api/destroy", "token", auth.getString("token"), "uuid", uuid,
                "ts", "" + System.currentTimeMillis());
        assertEquals(mPages.url("linked-page.html"), share(reader));
    }

    /** Share icon → another app; returns the text of the plain-text message handed to the other app. */
    private String share(DetailActivity reader) {
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // earlier screens
        }
        reader.findViewById(R.id.detail_menu_share_icon).performClick();
        mHost.settle(500);
        Options.choose(mHost, R.string.options_share_with_another_app, R.string.options_share_with_followers,
                R.string.options_share_with_another_app);
        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
