package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.ListView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job: sync my list, in pages of 50, and apply what changed on the server since. */
public class SyncListTest extends AppTest {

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
    public void syncPagesTheListAndAppliesServerChanges() throws Exception {
        // 52 pages saved elsewhere (another device), recorded by the server.
        JSONObject auth = TestSupport.signUp(mServer, "sync@example.com");
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            uuids.add(TestSupport.enqueue(mServer, mPages.url("page-" + i + ".html")));
        }
        mHost.waitUntil("the pages recorded", () -> TestSupport.allRecorded(mServer), 20000);

        // The sync at the main tabs' start brings them all, the newest 50 first, then the older ones.
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("52 recordings in My Spool", () -> list.getAdapter().getCount() == 52, 30000);
        assertEquals(52, RecordingORM.getInstance().getNumRecordings());

        // A second device favourites one and deletes another; Home's refresh shows both changes.
        String token = auth.getString("token");
        TestSupport.post(mServer, "api/favorite", "token", token, "uuid", uuids.get(3), "ts", "" + System.currentTimeMillis());
        TestSupport.post(mServer, "api/destroy", "token", token, "uuid", uuids.get(7), "ts", "" + System.currentTimeMillis());
        main.findViewById(R.id.home_refresh).performClick();
        mHost.waitUntil("the changes in My Spool", () -> list.getAdapter().getCount() == 50, 20000);
        assertNull(RecordingORM.getInstance().loadRecording(uuids.get(7)));
        assertEquals(RecordingORM.CollectionType.FAVORITES,
                RecordingORM.getInstance().getCollectionType(RecordingORM.getInstance().loadRecording(uuids.get(3))));
    }

}
