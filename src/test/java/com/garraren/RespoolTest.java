/*
 * Drives a respool end to end: Ann publishes two pages on the shared server, the app signs in as
 * Bea, and Bea spools each feed item from its detail screen. The first spool runs online and is
 * checked on Bea's server list and in the local recording store. The second runs with no active
 * network, so it waits as a queued action until the network is restored and an explicit list sync
 * sends it. Both publishers use mServer from AppTest and are stopped after each test.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.SpoolApp;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.core.model.User;
import com.garraren.core.orm.ActionORM;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RespoolTest extends AppTest {

    /**
     * Ann owns the feed items; Bea is the signed-in user who respools them.
     */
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
    public void respoolFeedItems() throws Exception {
        // Row 0 is later asserted to be "Page 2", so the feed lists the later publish first.
        mAnn.publish(1, null);
        mAnn.publish(2, null);
        mAnn.awaitRecorded();
        // Signs the app in as Bea before launch, so the feed shows Ann's items to Bea.
        User.getInstance().storeAuth(mBea.user);
        mHost.launch();
        mHost.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 2000);
        ListView list = (ListView) main.findViewById(R.id.feed_list);
        // Both items must be rows before spool clicks a row by its index.
        mHost.waitUntil("the feed", () -> list.getChildCount() == 2, 10000);

        // Online: saved at once, with the note, and the button says so.
        DetailActivity detail = spool(list, 0, "For later");
        assertEquals(main.getString(R.string.toast_recording_saved), toast());
        Button button = (Button) detail.findViewById(R.id.detail_menu_spool);
        assertFalse(button.isEnabled());
        assertEquals(main.getString(R.string.button_spooled), button.getText().toString());
        mHost.waitUntil("the respool", () -> mBea.list().length() == 1, 10000);
        JSONObject mine = mBea.list().getJSONObject(0);
        assertEquals("Page 2", mine.getString("page_title"));
        assertEquals("For later", mine.getString("note"));
        assertEquals("Ann", mine.getJSONObject("r_from").getString("name"));
        // Waits on the uuid the server assigned, proving that server record reached the local
        // store.
        mHost.waitUntil("the respool in my list", () -> RecordingORM.getInstance().loadRecording(mine.optString("uuid")) != null, 10000);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // Offline: queued, and sent on the next sync once online.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the offline step can put back the same network afterwards.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        spool(list, 1, "");
        assertEquals(main.getString(R.string.toast_recording_will_be_saved), toast());
        // A queue of 1 while Bea's server list still holds 1 shows nothing was sent while offline.
        mHost.waitUntil("the queued action", () -> ActionORM.getInstance().getNumActions() == 1, 2000);
        assertEquals(1, mBea.list().length());
        shadowOf(cm).setActiveNetworkInfo(online);
        ((SpoolApp) SpoolApp.getInstance()).syncList();
        mHost.waitUntil("the second respool", () -> mBea.list().length() == 2, 10000);
        // Page 1 is now at index 0, so Bea's server list puts the newest respool first.
        assertEquals("Page 1", mBea.list().getJSONObject(0).getString("page_title"));
        assertEquals(0, ActionORM.getInstance().getNumActions());
    }

    /** Opens the feed item at the given row and spools it with the note. */
    private DetailActivity spool(ListView list, int row, String note) {
        // Passes the row as both position and item id.
        list.performItemClick(list.getChildAt(row), row, row);
        DetailActivity detail = mHost.waitFor(DetailActivity.class, 2000);
        detail.findViewById(R.id.detail_menu_spool).performClick();
        // The spool button opens the enqueue dialog, taken here as the latest dialog shown.
        EnqueueDialog dialog = (EnqueueDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enqueue_message)).setText(note);
        dialog.findViewById(R.id.enqueue_spool).performClick();
        // Gives the save and its toast time to happen before the caller checks them.
        mHost.settle(200);
        return detail;
    }

    /**
     * Reads the text from the toast's own layout view, toast_text.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
