package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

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
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingKeepsThePositionAndMarksRead() throws Exception {
        String uuid = mMe.save("/page/1", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);

        // Read a quarter of the way down, then leave: the recording is marked read at the server,
        // and the position is kept through the sync that follows.
        DetailActivity detail = Reading.open(mHost, main, uuid);
        WebView web = drawn(detail);
        web.scrollTo(0, 500);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);
        Reading.syncReadMark(mHost, mMe, uuid);
        Recording recording = RecordingORM.getInstance().loadRecording(uuid);
        assertEquals(25, recording.getViewProgress());
        assertTrue(recording.getLastViewedAt() > 0);

        // Its row in My Spool marks the position with markers three progress-line heights apart.
        TestSupport.showTab(main, MainTabActivity.TabType.HOME);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the row", () -> list.getChildCount() == 1, 5000);
        View markers = list.getChildAt(0).findViewById(R.id.recording_list_item_progress);
        assertEquals(View.VISIBLE, markers.getVisibility());
        assertEquals(3 * markers.getHeight(), markerSpacing(markers));

        // Back in the reader, the drawn page opens where reading stopped.
        detail = Reading.open(mHost, main, uuid);
        web = drawn(detail);
        assertEquals(500, web.getScrollY());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_loading_container).getVisibility());
    }

    /** The distance between the middles of the second and third markers the view draws. */
    private static int markerSpacing(View markers) {
        Bitmap picture = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Room on the left for the first marker, which reaches past the view's edge.
        canvas.translate(20, 0);
        markers.draw(canvas);
        List<Integer> edges = new ArrayList<>();
        for (int x = 1; x < picture.getWidth(); x++) {
            if ((Color.alpha(picture.getPixel(x - 1, 5)) == 0) != (Color.alpha(picture.getPixel(x, 5)) == 0)) {
                edges.add(x);
            }
        }
        // Edges 0 and 1 bound the first marker, which may be larger; 2 to 5 bound the next two.
        return (edges.get(4) + edges.get(5) - edges.get(2) - edges.get(3)) / 2;
    }

    /** Waits for the page and lets the engine report it drawn. */
    private WebView drawn(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        ((DrawnWebView) Shadow.extract(web)).pictureListener.onNewPicture(web, null);
        return web;
    }
}
