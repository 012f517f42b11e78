package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7, job 7: a link inside a recording opens the browser, or the link options. */
public class LinkInRecordingTest extends AppTest {

    private Publisher mAnn;

    @Before
    public void setUp() throws Exception {
        // Ann publishes through the replacement server that the app talks to.
        mAnn = new Publisher(mServer, "Ann");
    }

    @After
    public void tearDown() {
        mAnn.stop();
    }

    @Test
    public void linksOpenTheBrowserOrTheirOptions() throws Exception {
        mAnn.publish(1, null);
        // Waits for the recording to be complete before the app starts, so the feed has it on its
        // first load.
        mAnn.awaitRecorded();
        mHost.launch();
        // Skips the intro so the launch goes on to the main tabs.
        mHost.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        ListView list = (ListView) mHost.waitFor(MainTabActivity.class, 2000).findViewById(R.id.feed_list);
        mHost.waitUntil("the feed item", () -> list.getChildCount() == 1, 10000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity detail = mHost.waitFor(DetailActivity.class, 2000);
        WebView web = (WebView) detail.findViewById(R.id.detail_html);

        // The page's own spool://link opens the in-app browser on that address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spool://link/http://127.0.0.1:9/a");
        // The browser has to come up on top, proving the link was handled inside the app.
        BrowserActivity browser = mHost.waitFor(BrowserActivity.class, 2000);
        assertEquals("http://127.0.0.1:9/a", browser.getIntent().getStringExtra("link"));
        // Finishing lets the host's pump pop the browser and resume the reader under it.
        browser.finish();
        mHost.waitFor(DetailActivity.class, 2000);

        // Any other link offers its options; "open in browser" opens it there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/b");
        // The options dialog is the most recent one shown.
        Dialog options = ShadowDialog.getLatestDialog();
        LinearLayout buttons = (LinearLayout) options.findViewById(R.id.options_dialog_layout);
        String open = detail.getString(R.string.options_copy_link_and_open_in_browser);
        // Buttons are matched by their text, so their order in the layout does not matter.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (open.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
            }
        }
        browser = mHost.waitFor(BrowserActivity.class, 2000);
        // The browser opened from the dialog carries the plain link unchanged.
        assertEquals("http://127.0.0.1:9/b", browser.getIntent().getStringExtra("link"));
    }
}
