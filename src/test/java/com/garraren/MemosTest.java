/*
 * Checks the memos screen against the server. A memo whose recording was destroyed on the server
 * must show its message, and a tap on it must explain that the recording is missing and leave the
 * list empty with a notice. A memo for a kept page must bring that recording down through a sync
 * and open it in the reader. Two local pages feed the server, and the test polls api/memo/list
 * until the server has each memo before the app shows or syncs it.
 */
package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.MemosActivity;
import com.garraren.core.CoreApp;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MemosTest extends AppTest {

    private HttpServer mPages;

    @Before
    public void setUp() throws Exception {
        // Page index 0 is recorded and then destroyed; index 1 is the one kept.
        mPages = TestSupport.servePages("text/html; charset=utf-8",
                "<html><head><title>Tide tables</title></head><body><p>High water at noon.</p></body></html>"
                        .getBytes(UTF_8),
                "<html><head><title>Moon phases</title></head><body><p>Full moon on Friday.</p></body></html>"
                        .getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        mPages.stop(0);
    }

    @Test
    public void memosAreSyncedShownAndSeen() throws Exception {
        // A page saved elsewhere is recorded by the server, which leaves a memo; then it is
        // deleted elsewhere too, so its memo points at a recording the device never gets.
        TestSupport.signUp(mServer, "memos@example.com");
        // The token the device holds after signUp is reused for direct server calls below.
        String token = User.getInstance().getToken();
        String uuid = TestSupport.enqueue(mServer, TestSupport.pageUrl(mPages, 0));
        // Polls up to 50 times at 100 ms, about five seconds, until the server lists a memo; if
        // none ever appears the loop simply ends and the later waits fail.
        for (int i = 0; i < 50 && TestSupport.post(mServer, "api/memo/list", "token", token)
                .getJSONArray("collection").length() == 0; i++) {
            Thread.sleep(100);
        }
        TestSupport.post(mServer, "api/destroy", "token", token, "uuid", uuid, "ts", "" + System.currentTimeMillis());

        MainTabActivity main = TestSupport.toMainTabs(mHost);
        TestSupport.showTab(main, MainTabActivity.TabType.PROFILE);
        main.findViewById(R.id.profile_memos).performClick();
        MemosActivity memos = mHost.waitFor(MemosActivity.class, 2000);

        // The memo list comes from api/memo/list; opening the screen marks memos seen.
        ListView list = (ListView) memos.findViewById(R.id.memo_list);
        // Counts laid-out rows, so the assertion below can read the first row's message view.
        mHost.waitUntil("the memo", () -> list.getChildCount() == 1, 5000);
        assertEquals("\"Tide tables\" is ready",
                ((TextView) list.getChildAt(0).findViewById(R.id.memo_list_item_message)).getText().toString());
        // Any positive value shows that a last-seen time was stored when the screen opened.
        assertTrue(User.getInstance().getMemoLastSeenAt() > 0);

        // Its recording is not on the device: a tap tells so, and clears the memo.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The dialog the tap opened; its text must be the no-recording message.
        Dialog missing = ShadowDialog.getLatestDialog();
        assertEquals(memos.getString(R.string.inform_user_no_recording_info),
                ((TextView) missing.findViewById(R.id.inform_user_dlg_text)).getText().toString());
        // Pressing the left button must clear the memo, which shows below as the adapter count
        // falling to zero.
        missing.findViewById(R.id.inform_user_dlg_left_button).performClick();
        TextView empty = (TextView) memos.findViewById(R.id.loading_message);
        mHost.waitUntil("no memos", () -> list.getAdapter().getCount() == 0, 3000);
        // With no memos left, the loading message view acts as the empty notice, visible and
        // holding the no-new-activity text.
        assertEquals(memos.getString(R.string.dialog_no_new_activity), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // A page that stays: its memo brings the recording down with a sync, and a tap opens it.
        String kept = TestSupport.enqueue(mServer, TestSupport.pageUrl(mPages, 1));
        // Waits for at least two memos on the server, the earlier one and the kept page's, again
        // for up to about five seconds.
        for (int i = 0; i < 50 && TestSupport.post(mServer, "api/memo/list", "token", token)
                .getJSONArray("collection").length() < 2; i++) {
            Thread.sleep(100);
        }
        // The sync is started directly, and the wait then needs both a row on screen and the
        // recording stored locally.
        CoreApp.getInstance().syncMemos();
        mHost.waitUntil("the recording", () -> list.getChildCount() == 1
                && RecordingORM.getInstance().loadRecording(kept) != null, 10000);
        // A tap on the single row must open the reader with the kept recording's uuid as its uuid
        // extra.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        DetailActivity detail = mHost.waitFor(DetailActivity.class, 5000);
        assertEquals(kept, detail.getIntent().getStringExtra("uuid"));
    }
}
