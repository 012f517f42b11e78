/*
 * Drives the reader end to end against the test server. Four recordings are saved through a
 * publisher, and the app is started and synced until all four are in its database. A normal
 * recording and one with signed links load from the server. A downloaded one loads from storage
 * while offline. Failed, still-recording and missing ones each raise an information dialog whose
 * right button starts the in-app browser or an e-mail.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ReadRecordingTest extends AppTest {

    /**
     * Publisher named Me on the shared test server; a new one is made for each test and stopped
     * after it.
     */
    private Publisher mMe;

    @Before
    public void setUp() throws Exception {
        mMe = new Publisher(mServer, "Me");
    }

    @After
    public void tearDown() {
        mMe.stop();
    }

    @Test
    public void readsASavedRecording() throws Exception {
        // Only the first two saves wait for the server to record them; the failed and slow ones
        // are never awaited, since their fetch of the original does not complete normally.
        String uuid = mMe.save("/page/1", "private", null);
        mMe.awaitRecorded();
        // One whose content is handed out as a CDN does: https links whose query the server needs.
        mServer.signContentLinks();
        String signed = mMe.save("/page/2", "private", null);
        mMe.awaitRecorded();
        // Nothing is expected to answer on port 1 of the loopback address, so this recording ends
        // FAILED, as asserted further down.
        String failedUrl = "http://127.0.0.1:1/gone";
        String failed = mMe.save(failedUrl, "private", null);
        // The socket is bound but never accepts or answers, so a fetch of slowUrl waits and that
        // recording stays unfinished; the try closes the socket only after every check has run.
        try (ServerSocket silent = new ServerSocket(0)) {
            String slowUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/slow";
            String slow = mMe.save(slowUrl, "private", null);
            // Returns only once all four uuids are in the app's database.
            MainTabActivity main = Reading.start(mHost, mMe, uuid, failed, slow, signed);

            // Not downloaded: the text comes from the server, under the remote base URL.
            DetailActivity detail = Reading.open(mHost, main, uuid);
            ShadowWebView.LoadDataWithBaseURL page = page(detail);
            assertEquals("http://127.0.0.1/", page.baseUrl);
            assertTrue(page.data.contains("<p>Text of page 1.</p>"));
            assertTrue(page.data.contains("function load_recording("));
            // The loading text stays shown for a page served remotely, while the downloaded page
            // below hides it.
            assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_loading_text).getVisibility());
            detail.onBackPressed();
            // Waits until the main tabs are in front again, so the next open starts from them.
            mHost.waitFor(MainTabActivity.class, 2000);
            // The one with signed links: its text comes as well.
            detail = Reading.open(mHost, main, signed);
            assertTrue(page(detail).data.contains("<p>Text of page 2.</p>"));
            detail.onBackPressed();
            mHost.waitFor(MainTabActivity.class, 2000);

            // Downloaded: from the local file, under the storage folder, also offline.
            Reading.download(mHost, uuid);
            // With no active network the reader has to use the downloaded file, which the next
            // asserts check through its file base URL.
            ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            detail = Reading.open(mHost, main, uuid);
            page = page(detail);
            assertEquals("file://" + DownloadManager.getInstance().getStorageDirectory(), page.baseUrl);
            assertTrue(page.data.contains("<p>Text of page 1.</p>"));
            // The page's scripts run, but get no other local files.
            WebSettings settings = ((WebView) detail.findViewById(R.id.detail_html)).getSettings();
            assertTrue(settings.getJavaScriptEnabled());
            // Fails if either file-URL access setting is on.
            assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
            assertEquals(View.GONE, detail.findViewById(R.id.detail_loading_text).getVisibility());
            detail.onBackPressed();
            mHost.waitFor(MainTabActivity.class, 2000);

            // A recording that failed: its row in My Spool opens its dialog, which offers the original.
            assertEquals(Recording.RecordingStatus.FAILED,
                    RecordingORM.getInstance().loadRecording(failed).getRecordingStatus());
            Reading.tapRow(mHost, main, failed);
            assertBrowserOpens(main, R.string.inform_user_failed_recording_info, failedUrl);

            // One still being recorded (as search opens it): wait, or view the original.
            assertFalse(RecordingORM.getInstance().loadRecording(slow).hasRecordingFinished());
            // Called directly, as search does, rather than through a row.
            UserRequestHandler.getInstance().showStillRecordingDialog(main, slow, slowUrl);
            assertBrowserOpens(main, R.string.inform_user_still_recording_info, slowUrl);

            // One no longer there (a memo's or a stale row's): report it by e-mail.
            assertFalse(RecordingORM.getInstance().recordingExists("gone-uuid"));
            UserRequestHandler.getInstance().showRecordingDoesNotExistDialog(main, "gone-uuid");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.inform_user_no_recording_info), text(dialog, R.id.inform_user_dlg_text));
            dialog.findViewById(R.id.inform_user_dlg_right_button).performClick();
            // The mail is read with getNextStartedActivity, whereas the browser is started for a
            // result and read through getNextStartedActivityForResult.
            Intent mail = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("gone-uuid"));
            // Clicking the right button also closes the dialog.
            assertFalse(dialog.isShowing());
        }
    }

    private ShadowWebView.LoadDataWithBaseURL page(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        // Waits up to ten seconds for the reader to hand the web view its page, then returns that
        // last loadDataWithBaseURL call with its data and base URL.
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    /** The dialog's right button opens the original page in the in-app browser. */
    private static void assertBrowserOpens(MainTabActivity main, int info, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(info), text(dialog, R.id.inform_user_dlg_text));
        dialog.findViewById(R.id.inform_user_dlg_right_button).performClick();
        // Taken here: the browser's screen is another job's.
        ShadowActivity.IntentForResult browser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
        // The page to show travels in the intent's link extra.
        assertEquals(url, browser.intent.getStringExtra("link"));
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the view with this id in the dialog is a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
