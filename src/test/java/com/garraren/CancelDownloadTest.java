package com.garraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Job: cancel a download under way from the swipe menu; a later download resumes the partial copy. */
public class CancelDownloadTest extends AppTest {


    private HttpServer mVideo;
    private DeviceState.StalledDownloads mNetwork;
    /** The saved video, its file and the My Spool list, set by cancelPartWay. */
    private String mRecording;
    private File mFile;
    private ListView mList;
    private final byte[] mVideoBytes = new byte[1000000];

    @Before
    public void start() throws Exception {
        new Random(3).nextBytes(mVideoBytes);
        mVideo = TestSupport.servePages("video/mp4", mVideoBytes);
        mNetwork = DeviceState.stallDownloadsAfter(300000);
    }

    @After
    public void stop() {
        mNetwork.stop();
        mVideo.stop(0);
    }

    @Test
    public void cancelStopsTheDownloadAndALaterOneResumesIt() throws Exception {
        long partial = cancelPartWay("cancel@example.com");

        // Downloading again asks the server for the rest only.
        Gestures.longPress(mHost, mList, 0);
        Gestures.tap(mList.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the video cached", () -> cacheStatus(mRecording) == Recording.CacheStatus.CACHED, 10000);
        assertEquals("bytes=" + partial + "-", mNetwork.ranges.get(mNetwork.ranges.size() - 1));
        assertArrayEquals(mVideoBytes, Files.readAllBytes(mFile.toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileAgain() throws Exception {
        cancelPartWay("whole@example.com");

        // Downloading again, the server sends the whole file instead of the rest.
        mNetwork.ignoreRanges = true;
        Gestures.longPress(mHost, mList, 0);
        Gestures.tap(mList.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the video cached", () -> cacheStatus(mRecording) == Recording.CacheStatus.CACHED, 10000);
        assertArrayEquals(mVideoBytes, Files.readAllBytes(mFile.toPath()));
    }

    /** Signs up, saves the video, starts its download from the swipe menu and cancels it once the
     *  network stalls; returns the length of the partial copy left. */
    private long cancelPartWay(String email) throws Exception {
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, email);
        mRecording = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideo, 0));
        mFile = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + mRecording + "/video.mp4");
        MainTabActivity main = TestSupport.openHome(mHost);
        mList = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the video in My Spool", () -> mList.getChildCount() == 1, 20000);

        // Downloading: the network stalls part way.
        Gestures.longPress(mHost, mList, 0);
        Gestures.tap(mList.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download under way", () -> cacheStatus(mRecording) == Recording.CacheStatus.CACHING
                && mFile.length() == 300000, 10000);

        // The swipe menu now offers to cancel: the download stops and the item is no longer caching.
        Gestures.longPress(mHost, mList, 0);
        View menu = mList.getChildAt(0);
        assertEquals(View.GONE, menu.findViewById(R.id.swipe_menu_download_icon).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.swipe_menu_cancel_download_icon).getVisibility());
        Gestures.tap(menu.findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download cancelled", () -> cacheStatus(mRecording) == Recording.CacheStatus.EXPIRED, 5000);
        assertTrue(!DownloadManager.getInstance().isDownloading(mRecording));
        mNetwork.release.countDown();
        mHost.settle(1000);
        long partial = mFile.length();
        assertTrue("partial copy of " + partial, partial >= 300000 && partial < mVideoBytes.length);
        assertEquals(View.VISIBLE, mList.getChildAt(0).findViewById(R.id.recording_list_item_progress).getVisibility());
        return partial;
    }

    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }
}
