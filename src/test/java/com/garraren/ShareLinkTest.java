package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.garraren.base.activity.EnqueueActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job: save a URL shared from another app, until it is in My Spool as a complete recording. */
public class ShareLinkTest extends AppTest {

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
    public void sharedLinkIsSavedAndSyncedToMySpool() throws Exception {
        // A guest is asked to sign in first; "not now" leaves the screen.
        Activity guest = mHost.launch(share("Read this " + mPages.url("shared-page.html")));
        mHost.settle(300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.inform_user_log_in_info), text(prompt.findViewById(R.id.inform_user_dlg_text)));
        prompt.findViewById(R.id.inform_user_dlg_left_button).performClick();
        mHost.settle(200);
        assertTrue(guest.isFinishing());

        // Shared text without a link: a toast, and the screen closes.
        Activity noLink = mHost.launch(share("nothing to save here"));
        mHost.settle(200);
        assertEquals(mApp.getString(R.string.toast_link_not_found), TestSupport.latestToast());
        assertTrue(noLink.isFinishing());

        // Signed in: the first link of the text is saved through the enqueue dialog.
        TestSupport.signUp(mServer, "sharer@example.com");
        Activity enqueue = mHost.launch(share("Look at " + mPages.url("shared-page.html") + " and http://other.example/"));
        spoolInDialog();
        assertEquals(mApp.getString(R.string.toast_recording_saved), TestSupport.latestToast());
        assertTrue(enqueue.isFinishing());

        // The queued action goes out with the main tabs' sync; the server records the page from its
        // address, and a refresh of Home brings it to My Spool as complete.
        MainTabActivity main = TestSupport.openHome(mHost);
        mHost.waitUntil("the page recorded", () -> "complete".equals(serverList().optString("status")), 15000);
        String uuid = serverList().getString("uuid");
        assertEquals(mPages.url("shared-page.html"), serverList().getString("url"));
        main.findViewById(R.id.home_refresh).performClick();
        mHost.waitUntil("the recording in My Spool", () -> Host.visibleText(main).contains("shared page"), 15000);
        Recording saved = RecordingORM.getInstance().loadRecording(uuid);
        assertEquals(Recording.RecordingStatus.COMPLETE, saved.getRecordingStatus());
        assertTrue(saved.getTotalContentLength() > 0);

        // A video site's link is kept, with the restricted-content notice.
        mHost.launch(share("http://www.youtube.com/watch?v=abc123"));
        spoolInDialog();
        assertEquals(String.format(mApp.getString(R.string.toast_restricted_content), "YouTube"), TestSupport.latestToast());

        // An https link is found and saved as written.
        mHost.launch(share("Worth reading: https://en.wikipedia.org/wiki/Sourdough"));
        spoolInDialog();
        mHost.waitUntil("the https link saved", () -> "https://en.wikipedia.org/wiki/Sourdough".equals(serverList().optString("url")), 15000);
    }

    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setClass(mApp, EnqueueActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    private void spoolInDialog() {
        mHost.waitUntil("the enqueue dialog", () -> ShadowDialog.getLatestDialog() instanceof EnqueueDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.enqueue_spool).performClick();
        mHost.settle(300);
    }

    /** The newest recording in the signed-in user's list on the server. */
    private JSONObject serverList() {
        try {
            String token = User.getInstance().getToken();
            JSONObject newest = TestSupport.post(mServer, "api/list", "token", token).getJSONArray("collection").optJSONObject(0);
            return newest != null ? newest : new JSONObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
