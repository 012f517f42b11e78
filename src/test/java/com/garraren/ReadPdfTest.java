package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.ViewImageSetActivity;
import com.garraren.core.model.RecordingContentPDF;
import com.garraren.core.orm.RecordingORM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReadPdfTest extends AppTest {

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
    public void readsAPdfAndResumesAtItsPage() throws Exception {
        String uuid = mMe.save("/doc.pdf", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);
        DetailActivity detail = Reading.open(mHost, main, uuid);

        // Not downloaded: a toast asks for the download.
        tap(detail);
        mHost.settle(200);
        assertEquals(detail, mHost.current());
        assertEquals(main.getString(R.string.toast_download_needed_to_view),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        // Downloaded: its two pages, unpacked from the tar, open at the first (also offline).
        Reading.download(mHost, uuid);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ViewImageSetActivity viewer = open(detail);
        ImageView page = (ImageView) viewer.findViewById(R.id.image_set_selection);
        assertShows(page, 0);

        // Swipe left to the second page, then leave: the reader keeps the page with the recording.
        swipe(page, -200);
        assertShows(page, 1);
        viewer.onBackPressed();
        mHost.settle(500);
        viewer.onBackPressed();
        mHost.waitFor(DetailActivity.class, 2000);
        assertEquals(1, ((RecordingContentPDF) RecordingORM.getInstance().loadRecording(uuid).getContent("pdf"))
                .getLastPageViewed());

        // Online again, leaving the reader marks it read; the page is kept through the sync that
        // follows, and the next open starts there.
        shadowOf(cm).setActiveNetworkInfo(online);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);
        Reading.syncReadMark(mHost, mMe, uuid);
        viewer = open(Reading.open(mHost, main, uuid));
        assertShows((ImageView) viewer.findViewById(R.id.image_set_selection), 1);
    }

    /** A tap on the PDF's button in the page, which links it as spool://content/pdf. */
    private void tap(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spool://content/pdf");
    }

    private ViewImageSetActivity open(DetailActivity detail) {
        tap(detail);
        return mHost.waitFor(ViewImageSetActivity.class, 2000);
    }

    /** The first page is portrait, the second landscape. */
    private void assertShows(ImageView page, int index) {
        mHost.waitUntil("page " + index, () -> page.getDrawable() != null && (index == 0)
                == (page.getDrawable().getIntrinsicHeight() > page.getDrawable().getIntrinsicWidth()), 10000);
    }

    private void swipe(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
