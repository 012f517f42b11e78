/*
 * Downloads a two-page PDF from the list's swipe menu and a 1,000,000-byte video from the reader,
 * and checks what lands in storage. The setup serves both files and sends content downloads
 * through a stalling proxy. The test's order matters: it checks the PDF while the stall is still
 * set, then stops the video part way, reads its progress in the reader and in the list, and only
 * then counts the stall down. The teardown stops the proxy before the two file servers, so any
 * stalled transfer is let go first.
 */
package com.garraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Job: download a recording for offline reading, from the list's swipe menu and from the reader. */
public class DownloadTest extends AppTest {

    private static final int MB = 1024 * 1024;

    private HttpServer mPdf;
    private HttpServer mVideo;
    private DeviceState.StalledDownloads mNetwork;
    /**
     * 1,000,000 bytes is 1000000 / 1048576 = 0.9537 MiB, which the reader shows as "0.95 MB".
     */
    private final byte[] mVideoBytes = new byte[1000000];
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        mPdf = TestSupport.servePages("application/pdf", pdf.toByteArray());
        // The fixed seed makes the bytes the same on every run, but the test only compares the
        // stored file against this array.
        new Random(2).nextBytes(mVideoBytes);
        mVideo = TestSupport.servePages("video/mp4", mVideoBytes);
        // Each content download pauses after 500,000 bytes, about half the video. A file shorter
        // than that passes without pausing.
        mNetwork = DeviceState.stallDownloadsAfter(500000);
    }

    @After
    public void stop() {
        // Counts the latch down before stopping, so a transfer still waiting in the proxy finishes
        // instead of blocking a server thread.
        mNetwork.stop();
        mPdf.stop(0);
        mVideo.stop(0);
    }

    @Test
    public void downloadsFromTheListAndFromTheReader() throws Exception {
        // Storage card in with 60 MB free; on mobile data, where nothing downloads by itself.
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, "offline@example.com");
        // Each enqueue returns the recording's id, which later names its storage folder and is the
        // key for cacheStatus.
        String pdf = TestSupport.enqueue(mServer, TestSupport.pageUrl(mPdf, 0));
        String video = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideo, 0));
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        // The later steps use row 1 as the PDF and row 0 as the video.
        mHost.waitUntil("both in My Spool", () -> list.getChildCount() == 2, 20000);

        // The PDF, from its row's swipe menu: its pages are unpacked on the device.
        Gestures.longPress(mHost, list, 1);
        // The row view is kept so the test can later check that the scroll did not replace it.
        View menu = list.getChildAt(1);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.swipe_menu_download_icon).getVisibility());
        // A finger put on the download option that goes on to scroll the list downloads nothing.
        Gestures.scrollFrom(list, menu.findViewById(R.id.swipe_menu_download_option));
        mHost.settle(500);
        // A touch that turns into a scroll must not count as a tap on the option, so the PDF stays
        // uncached.
        assertEquals(Recording.CacheStatus.NOT_CACHED, cacheStatus(pdf));
        // The same view still sits at position 1, so the row was not rebuilt or moved by the
        // scroll.
        assertEquals(menu, list.getChildAt(1));
        Gestures.tap(menu.findViewById(R.id.swipe_menu_download_option));
        TestSupport.waitForToast(mHost, mApp.getString(R.string.toast_download_started));
        mHost.waitUntil("the PDF cached", () -> cacheStatus(pdf) == Recording.CacheStatus.CACHED, 10000);
        // The storage directory string is joined directly with "content/" and the id, so it is
        // expected to end in a separator.
        File pages = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + pdf);
        // One PNG per PDF page: the two pages give pdf0 and pdf1, and the tar the pages came in is
        // gone afterwards.
        assertTrue(new File(pages, "pdf0.png").length() > 0);
        assertTrue(new File(pages, "pdf1.png").length() > 0);
        assertFalse(new File(pages, "doc.tar").exists());
        mHost.waitUntil("the row shown cached", () -> R.drawable.recording_cached == shadowOf(
                list.getChildAt(1).findViewById(R.id.recording_list_item_cache_indicator).getBackground())
                .getCreatedFromResId(), 5000);

        // The video, from the reader's download menu; the network stalls half way.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity reader = mHost.waitFor(DetailActivity.class, 5000);
        reader.findViewById(R.id.detail_menu_download_icon).performClick();
        mHost.settle(500);
        // The size here comes from the video's 1,000,000 bytes; the start drawable shows that
        // nothing is running yet.
        assertEquals("Not downloaded (0.95 MB)", text(reader, R.id.download_menu_status));
        assertEquals(R.drawable.start_button, button(reader));
        reader.findViewById(R.id.download_menu_start_stop).performClick();
        // More than 400000 bytes while still CACHING means the download has reached the proxy's
        // 500,000-byte stall and is waiting there.
        mHost.waitUntil("the video half downloaded", () -> cacheStatus(video) == Recording.CacheStatus.CACHING
                && RecordingORM.getInstance().loadRecording(video).getTotalDownloadedLength() > 400000, 10000);
        reader.findViewById(R.id.detail_menu_download_icon).performClick();
        mHost.settle(500);
        // The status text is passed as the assertion message, so a failed match shows what was
        // actually displayed.
        assertTrue(text(reader, R.id.download_menu_status), text(reader, R.id.download_menu_status)
                .matches("4\\d% \\(4\\d\\d\\.\\d\\d KB of 0\\.95 MB\\)"));
        assertTrue(((ProgressBar) reader.findViewById(R.id.download_menu_progress)).getProgress() >= 40);
        assertEquals(R.drawable.stop_button, button(reader));

        // Back in the list, its row shows the progress too; then the rest comes.
        reader.onBackPressed();
        // Back is pressed twice, and the wait that follows only passes once the main tabs are on
        // top again.
        reader.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);
        mHost.settle(500);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.recording_list_item_caching_progress).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.recording_list_item_caching_stats)).getText().toString()
                .matches("4\\d% .*"));
        // Lets every stalled proxy thread go on and stream the rest of the video.
        mNetwork.release.countDown();
        mHost.waitUntil("the video cached", () -> cacheStatus(video) == Recording.CacheStatus.CACHED, 10000);
        // A byte-for-byte match shows the resumed download joined both halves with nothing lost or
        // repeated.
        assertArrayEquals(mVideoBytes, Files.readAllBytes(new File(DownloadManager.getInstance()
                .getStorageDirectory() + "content/" + video + "/video.mp4").toPath()));
    }

    /**
     * The recording is reloaded on each call, so polling loops see the status as it changes.
     */
    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }

    private static String text(DetailActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the start/stop image was inflated from, for comparing with
     * R.drawable ids.
     */
    private static int button(DetailActivity reader) {
        return shadowOf(((ImageView) reader.findViewById(R.id.download_menu_start_stop)).getDrawable())
                .getCreatedFromResId();
    }
}
