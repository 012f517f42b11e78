/*
 * Checks permanent deletion from the reader: a page downloaded over Wi-Fi is opened and trashed
 * with the permanent option. The reader must then close, the row and its database entry must
 * vanish and the cached text.html must be removed. A later sync must empty the server's list. Each
 * wait polls state that changes in the background.
 */
package com.garraren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

/** Job: delete a recording permanently from the reader: files and row go, the server's copy on sync. */
public class DeletePermanentlyTest extends AppTest {


    private WebPages mPages;

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void theReaderClosesAndTheRecordingIsGoneEverywhere() throws Exception {
        // On Wi-Fi, so the page downloads by itself after the sync.
        DeviceState.withStorageCard();
        // Wi-Fi only lets the page download by itself after the sync, so no swipe is needed.
        DeviceState.onWifiOnly();
        JSONObject auth = TestSupport.signUp(mServer, "destroy@example.com");
        String uuid = TestSupport.enqueue(mServer, mPages.url("unwanted-page.html"));
        // The page must be recorded on the server before the home screen syncs it.
        mHost.waitUntil("the page recorded", () -> recorded(auth), 10000);
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the page downloaded", () -> list.getChildCount() == 1
                && RecordingORM.getInstance().loadRecording(uuid).getCacheStatus() == Recording.CacheStatus.CACHED, 20000);
        File files = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + uuid);
        assertTrue(new File(files, "text.html").exists());

        // The reader's trash: delete permanently.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity reader = mHost.waitFor(DetailActivity.class, 5000);
        reader.findViewById(R.id.detail_menu_trash_icon).performClick();
        Options.choose(mHost, R.string.options_delete_permanently, R.string.options_delete_from_device,
                R.string.options_delete_permanently);
        mHost.waitFor(MainTabActivity.class, 5000);
        // Being back on MainTabActivity alone would not show the reader was closed; isDestroyed
        // does.
        assertTrue(reader.isDestroyed());
        mHost.waitUntil("the row gone", () -> list.getAdapter().getCount() == 0, 5000);
        // Null means the database row itself was removed, not just expired.
        assertNull(RecordingORM.getInstance().loadRecording(uuid));
        assertFalse(new File(files, "text.html").exists());

        // The sync that follows deletes it on the server.
        mHost.waitUntil("the server's copy gone", () -> serverList(auth).length() == 0, 10000);
    }

    /**
     * Wraps the checked exceptions of posting and parsing, since the waitUntil condition cannot
     * throw them.
     */
    private org.json.JSONArray serverList(JSONObject auth) {
        try {
            return TestSupport.post(mServer, "api/list", "token", auth.getString("token")).getJSONArray("collection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same wrapping for TestSupport.allRecorded, used as a wait condition above.
     */
    private boolean recorded(JSONObject auth) {
        try {
            return TestSupport.allRecorded(mServer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
