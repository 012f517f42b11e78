/*
 * Checks that a signed-in user's feed lists only another user's public page, not her own. Two
 * Publisher accounts each publish one page, and the test waits until the server has recorded both.
 * It then hands Bea's registration response to the app's user store, launches the app past the
 * intro, and checks three things: the single feed row, its title, and the hidden sign-up control.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersonalFeedTest extends AppTest {

    private Publisher mAnn;
    private Publisher mBea;

    @Before
    public void setUp() throws Exception {
        mAnn = new Publisher(mServer, "Ann");
        mBea = new Publisher(mServer, "Bea");
    }

    @After
    public void tearDown() {
        mAnn.stop();
        mBea.stop();
    }

    @Test
    public void signedInUserSeesTheirFeed() throws Exception {
        // Both show a page; Bea, signed in, gets her own feed, which holds only Ann's.
        mAnn.publish(1, null);
        mBea.publish(2, null);
        // Both waits are needed; without them the feed could load before either page is recorded
        // and show too few rows.
        mAnn.awaitRecorded();
        mBea.awaitRecorded();
        // Signing in before launch means the app's first feed request already carries Bea's
        // credentials.
        User.getInstance().storeAuth(mBea.user);

        mHost.launch();
        mHost.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 2000);
        ListView list = (ListView) main.findViewById(R.id.feed_list);
        mHost.waitUntil("the feed", () -> list.getChildCount() > 0, 10000);
        // Counts adapter rows, not views on screen, so a second row would fail here even if it
        // were scrolled out of view.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Page 1", ((TextView) list.getChildAt(0).findViewById(R.id.feed_list_item_title)).getText().toString());
        // The sign-up control is only for guests, so it is gone once a user is stored.
        assertEquals(View.GONE, main.findViewById(R.id.feed_sign_up).getVisibility());
    }
}
