/*
 * Checks the trash option that deletes only the device copy, once while a download is stalled part
 * way and once after it has finished. In both cases the file must go and the status must become
 * EXPIRED, while the row stays in the list with the uncached indicator. With no copy left, the
 * trash must offer only the permanent delete. The stalled network holds the first download at
 * 300000 bytes until the test releases it.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.ListView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.dialog.TrashOptionDialog;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

/** Job: delete a recording's copy from the device (trash, while cached or caching); it stays in the list. */
public class DeleteFromDeviceTest extends AppTest {


    private HttpServer mVideo;
    private DeviceState.StalledDownloads mNetwork;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        byte[] video = new byte[1000000];
        new Random(7).nextBytes(video);
        mVideo = TestSupport.servePages("video/mp4", video);
        // Transfers stall after 300000 of the 1000000 bytes, giving the test a known partial file
        // to delete.
        mNetwork = DeviceState.stallDownloadsAfter(300000);
    }

    @After
    public void stop() {
        mNetwork.stop();
        mVideo.stop(0);
    }

    @Test
    public void theCopyGoesAndTheItemStays() throws Exception {
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, "trash@example.com");
        String video = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideo, 0));
        File file = new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + video + "/video.mp4");
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the video in My Spool", () -> list.getChildCount() == 1, 20000);

        // While it downloads: the download stops and the partial copy goes.
        swipe(list, R.id.swipe_menu_download_option);
        // A length of exactly 300000 shows the download has reached the stall.
        mHost.waitUntil("the download under way", () -> file.length() == 300000, 10000);
        swipe(list, R.id.swipe_menu_trash);
        Options.choose(mHost, R.string.options_delete_from_device, R.string.options_delete_from_device,
                R.string.options_delete_permanently);
        mHost.waitUntil("the copy deleted", () -> !file.exists() && cacheStatus(video) == Recording.CacheStatus.EXPIRED, 5000);
        // Letting the stalled transfer go on, then settling, checks that the stopped download does
        // not write the file back.
        mNetwork.release.countDown();
        mHost.settle(1000);
        assertFalse(file.exists());

        // Once downloaded: the same.
        swipe(list, R.id.swipe_menu_download_option);
        mHost.waitUntil("the video cached", () -> cacheStatus(video) == Recording.CacheStatus.CACHED, 10000);
        swipe(list, R.id.swipe_menu_trash);
        Options.choose(mHost, R.string.options_delete_from_device, R.string.options_delete_from_device,
                R.string.options_delete_permanently);
        mHost.waitUntil("the copy deleted", () -> !file.exists() && cacheStatus(video) == Recording.CacheStatus.EXPIRED, 5000);
        mHost.settle(500);
        // Deleting from the device keeps the recording, so its row is still there.
        assertEquals(1, list.getChildCount());
        assertEquals(R.drawable.recording_uncached, shadowOf(list.getChildAt(0)
                .findViewById(R.id.recording_list_item_cache_indicator).getBackground()).getCreatedFromResId());

        // With no copy, the trash offers only to delete it permanently.
        swipe(list, R.id.swipe_menu_trash);
        // With no file left, only the permanent delete is listed.
        assertEquals(Arrays.asList(mApp.getString(R.string.options_delete_permanently)), Options.shown(mHost));
    }

    /** Opens the row's swipe menu and taps one of its options. */
    private void swipe(ListView list, int option) {
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(option));
        // Settles so that whatever the tap opens is in place before the next step.
        mHost.settle(300);
    }

    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }
}
