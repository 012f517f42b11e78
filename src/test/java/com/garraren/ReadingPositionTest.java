package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.garraren.base.SpoolApp;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.ActionORM;
import com.garraren.core.orm.RecordingORM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = ReadingPositionTest.DrawnWebView.class)
public class ReadingPositionTest extends AppTest {

    /** What the web engine would give and Robolectric's does not: a page 2000 px tall, drawn. */
    @Implements(WebView.class)
    public static class DrawnWebView extends ShadowWebView {
        WebView.PictureListener pictureListener;

        @Implementation
        protected void setPictureListener(WebView.PictureListener listener) {
            pictureListener = listener;
        }

        @Implementation
        protected int computeVerticalScrollRange() {
            return 2000;
        }
    }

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
    public void leavingKeepsThePositionAndMarksRead() throws Exception {
        String uuid = mMe.save("/page/1", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);
        Reading.download(mHost, uuid);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline, read a quarter of the way down, then leave: the position is kept and the
        // recording marked read, the mark waiting for the network.
        DetailActivity detail = Reading.open(mHost, main, uuid);
        WebView web = drawn(detail);
        web.scrollTo(0, 500);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);
        mHost.waitUntil("the read mark", () -> ActionORM.getInstance().getNumActions() == 1, 2000);
        Recording recording = RecordingORM.getInstance().loadRecording(uuid);
        assertEquals(25, recording.getViewProgress());
        assertTrue(recording.getLastViewedAt() > 0);

        // Back in the reader, the drawn page opens where reading stopped.
        detail = Reading.open(mHost, main, uuid);
        web = drawn(detail);
        assertEquals(500, web.getScrollY());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_loading_container).getVisibility());
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // Online again, the next sync takes the read mark to the server.
        assertFalse(mMe.list().getJSONObject(0).has("read_at"));
        shadowOf(cm).setActiveNetworkInfo(online);
        ((SpoolApp) SpoolApp.getInstance()).syncList();
        mHost.waitUntil("the read marks on the server", () -> mMe.list().optJSONObject(0).has("read_at")
                && ActionORM.getInstance().getNumActions() == 0, 10000);
    }

    /** Waits for the page and lets the engine report it drawn. */
    private WebView drawn(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        ((DrawnWebView) Shadow.extract(web)).pictureListener.onNewPicture(web, null);
        return web;
    }
}
