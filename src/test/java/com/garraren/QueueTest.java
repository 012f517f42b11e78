/*
 * Follows a page that is still being recorded, from the home screen's queue banner through the
 * queue screen. The page is served by WebPages and held back until its release latch is counted
 * down, which keeps it queued on the server. While it is held, the banner counts it, and the queue
 * row shows its URL, host and waiting status. Tapping the row offers to open the page in the
 * browser. Releasing the latch lets the server finish, after which a refresh empties the queue.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.QueueActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job: see what is still being recorded, from the queue banner to the queue screen. */
public class QueueTest extends AppTest {

    /**
     * Its release latch holds back the slow page, so the recording stays pending until the test
     * counts it down.
     */
    private WebPages mPages;
    /**
     * Used only to look up string resources for comparison.
     */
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
    public void queueShowsWhatIsStillRecorded() throws Exception {
        // A page whose site answers slowly stays queued on the server.
        TestSupport.signUp(mServer, "queue@example.com");
        String slow = mPages.url("slow.html");
        TestSupport.enqueue(mServer, slow);

        // Home's banner counts it; a tap opens the queue.
        MainTabActivity main = TestSupport.openHome(mHost);
        View banner = main.findViewById(R.id.recording_list_queue_banner);
        // The banner appears only after the app has fetched the queue, so its visibility is polled
        // for up to 15 seconds.
        mHost.waitUntil("the queue banner", banner::isShown, 15000);
        assertEquals("1", text(banner.findViewById(R.id.queue_banner_count)));
        banner.performClick();
        QueueActivity queue = mHost.waitFor(QueueActivity.class, 2000);
        ListView list = (ListView) queue.findViewById(R.id.queue_list);
        mHost.waitUntil("the queued item", () -> list.getChildCount() == 1, 5000);
        View item = list.getChildAt(0);
        // With no recorded title yet, the row shows the saved URL itself.
        assertEquals(slow, text(item.findViewById(R.id.queue_list_item_title)));
        assertEquals("127.0.0.1", text(item.findViewById(R.id.queue_list_item_source_domain)));
        assertEquals(mApp.getString(R.string.queue_waiting), text(item.findViewById(R.id.queue_list_item_status)));

        // A tap offers the original page in the browser.
        list.performItemClick(item, 0, 0);
        // Lets the click's work run so the prompt dialog exists before ShadowDialog is asked for
        // the latest one.
        mHost.settle(200);
        Dialog still = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.inform_user_still_recording_info), text(still.findViewById(R.id.inform_user_dlg_text)));
        // The right-hand button is the one that opens the browser; the check below confirms it
        // loaded the queued URL.
        still.findViewById(R.id.inform_user_dlg_right_button).performClick();
        BrowserActivity browser = mHost.waitFor(BrowserActivity.class, 2000);
        assertEquals(slow, text(browser.findViewById(R.id.search_box_location_text)));
        browser.findViewById(R.id.browser_menu_close).performClick();
        mHost.waitFor(QueueActivity.class, 2000);

        // Once the server has recorded it, the queue's refresh empties the queue.
        mPages.release.countDown();
        // Waits on the server, not the app, so the refresh that follows is sure to find nothing
        // queued.
        mHost.waitUntil("the page recorded", () -> TestSupport.allRecorded(mServer), 10000);
        queue.findViewById(R.id.queue_refresh).performClick();
        mHost.waitUntil("an empty queue", () -> list.getChildCount() == 0, 10000);
        // An empty queue shows the shared no-items message instead of rows.
        assertEquals(mApp.getString(R.string.dialog_no_list_items), text(queue.findViewById(R.id.loading_message)));
    }

    /**
     * Casts the view itself, unlike the helpers in the other tests, which look up a child by id.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

}
