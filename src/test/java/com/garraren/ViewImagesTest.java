package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.ViewImageSetActivity;
import com.garraren.base.font.CustomFont;
import com.garraren.core.download.DownloadManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ViewImagesTest extends AppTest {

    /**
     * Created against mServer before each test and stopped after it.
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
    public void viewsTheImagesOfARecording() throws Exception {
        // A page with two pictures: img01 is 20x30, img02 40x20.
        String uuid = mMe.save("/album", "private", null);
        // A second recording of a single picture, later opened from the block on its own page.
        String photo = mMe.save("/pic.png", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid, photo);
        DetailActivity detail = Reading.open(mHost, main, uuid);
        // Where a downloaded img02 would lie. It must not exist yet, so the first viewer load can
        // only come from the server; afterwards it must hold bytes, showing that the fetch was
        // cached there.
        File second = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + uuid + "/img02.png");
        assertFalse(second.exists());

        // Not downloaded: the tapped picture comes from the server (and is kept in the cache).
        ViewImageSetActivity viewer = tap(detail, "img02");
        ImageView picture = (ImageView) viewer.findViewById(R.id.image_set_selection);
        // 40x20 identifies img02; img01 is the 20x30 one.
        assertShows(picture, 40, 20);
        assertTrue(second.length() > 0);

        // The thumbnail strip: both pictures, numbered, the shown one in bold.
        Gallery strip = (Gallery) ((ViewGroup) viewer.findViewById(R.id.image_set_menu)).getChildAt(0);
        // Waits up to 10 s for exactly two strip items, each with a thumbnail drawable, before
        // reading captions.
        mHost.waitUntil("the thumbnails", () -> strip.getChildCount() == 2 && thumbnail(strip, 0) && thumbnail(strip, 1), 10000);
        assertEquals("1 / 2", caption(strip, 0).getText().toString());
        assertEquals("2 / 2", caption(strip, 1).getText().toString());
        // Index 1 is the shown picture, so only its caption uses the bold CustomFont typeface.
        assertEquals(CustomFont.get(CustomFont.TextStyle.BOLD), caption(strip, 1).getTypeface());

        // Swiping right shows the previous picture; a thumbnail shows its own.
        swipe(picture, 200);
        assertShows(picture, 20, 30);
        // Position 1 and id 1 pick the second thumbnail, which brings back img02.
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        assertShows(picture, 40, 20);

        // Back closes the strip, then the viewer.
        viewer.onBackPressed();
        // Lets the strip finish closing so the second back reaches the viewer itself.
        mHost.settle(500);
        viewer.onBackPressed();
        mHost.waitFor(DetailActivity.class, 2000);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // A saved picture: its page shows it as a block, which opens the viewer.
        detail = Reading.open(mHost, main, photo);
        assertTrue(Reading.shownLinks(mHost, detail).contains("spool://content/img01"));
        Reading.tapLink(detail, "spool://content/img01");
        viewer = mHost.waitFor(ViewImageSetActivity.class, 2000);
        assertShows((ImageView) viewer.findViewById(R.id.image_set_selection), 20, 30);
        // The viewer is finished directly; the detail page is then left with back.
        viewer.finish();
        mHost.waitFor(DetailActivity.class, 2000).onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // Downloaded: from the cache, also offline.
        Reading.download(mHost, uuid);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow ConnectivityManager report no connection, so
        // img01 must come from the downloaded copy.
        shadowOf(cm).setActiveNetworkInfo(null);
        detail = Reading.open(mHost, main, uuid);
        viewer = tap(detail, "img01");
        assertShows((ImageView) viewer.findViewById(R.id.image_set_selection), 20, 30);
    }

    /** A tap on the image in the page, which links it as spool://content/id. */
    private ViewImageSetActivity tap(DetailActivity detail, String id) {
        // Waits up to 10 s until the WebView has been given data with a base URL, then passes the
        // link straight to its WebViewClient's shouldOverrideUrlLoading, as a tap would.
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spool://content/" + id);
        return mHost.waitFor(ViewImageSetActivity.class, 2000);
    }

    /**
     * Width is polled because the previous picture may still be shown; height is checked once
     * width matches. For example, after the swipe it waits for width 20, then expects height 30.
     */
    private void assertShows(ImageView picture, int width, int height) {
        mHost.waitUntil("the picture", () -> picture.getDrawable() != null
                && picture.getDrawable().getIntrinsicWidth() == width, 10000);
        assertEquals(height, picture.getDrawable().getIntrinsicHeight());
    }

    /**
     * Down at the view's centre, a move by dx at +100 ms and an up at +150 ms, all on the same y;
     * a positive dx drags to the right.
     */
    private void swipe(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /**
     * True once that strip item's thumbnail ImageView has a drawable.
     */
    private static boolean thumbnail(Gallery strip, int i) {
        return ((ImageView) strip.getChildAt(i).findViewById(R.id.image_set_gallery_item_thumbnail)).getDrawable() != null;
    }

    /**
     * That strip item's caption, such as "1 / 2".
     */
    private static TextView caption(Gallery strip, int i) {
        return (TextView) strip.getChildAt(i).findViewById(R.id.image_set_gallery_item_caption);
    }
}
