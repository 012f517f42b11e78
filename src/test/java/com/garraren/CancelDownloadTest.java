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
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, "cancel@example.com");
        String video = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideo, 0));
        File file = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + video + "/video.mp4");
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the video in My Spool", () -> list.getChildCount() == 1, 20000);

        // Downloading: the network stalls part way.
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download under way", () -> cacheStatus(video) == Recording.CacheStatus.CACHING
                && file.length() == 300000, 10000);

        // The swipe menu now offers to cancel: the download stops and the item is no longer caching.
        Gestures.longPress(mHost, list, 0);
        View menu = list.getChildAt(0);
        assertEquals(View.GONE, menu.findViewById(R.id.swipe_menu_download_icon).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.swipe_menu_cancel_download_icon).getVisibility());
        Gestures.tap(menu.findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download cancelled", () -> cacheStatus(video) == Recording.CacheStatus.EXPIRED, 5000);
        assertTrue(!DownloadManager.getInstance().isDownloading(video));
        mNetwork.release.countDown();
        mHost.settle(1000);
        long partial = file.length();
        assertTrue("partial copy of " + partial, partial >= 300000 && partial < mVideoBytes.length);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.recording_list_item_progress).getVisibility());

        // Downloading again asks the server for the rest only.
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the video cached", () -> cacheStatus(video) == Recording.CacheStatus.CACHED, 10000);
        assertEquals("bytes=" + partial + "-", mNetwork.ranges.get(mNetwork.ranges.size() - 1));
        assertArrayEquals(mVideoBytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileAgain() throws Exception {
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, "whole@example.com");
        String video = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideo, 0));
        File file = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + video + "/video.mp4");
        ListView list = (ListView) TestSupport.openHome(mHost).findViewById(R.id.recording_list);
        mHost.waitUntil("the video in My Spool", () -> list.getChildCount() == 1, 20000);
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download under way", () -> file.length() == 300000, 10000);
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the download cancelled", () -> cacheStatus(video) == Recording.CacheStatus.EXPIRED, 5000);
        mNetwork.release.countDown();
        mHost.settle(1000);

        // Downloading again, the server sends the whole file instead of the rest.
        mNetwork.ignoreRanges = true;
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_download_option));
        mHost.waitUntil("the video cached", () -> cacheStatus(video) == Recording.CacheStatus.CACHED, 10000);
        assertArrayEquals(mVideoBytes, Files.readAllBytes(file.toPath()));
    }

    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }
}
