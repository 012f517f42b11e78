/*
 * Checks how the cache size setting trims cached videos. Three 10 MB recordings are created on the
 * server and one is archived. Their files are written straight to where the download manager looks
 * for them, so the sync counts 30 MB as cached without any download. The test then reads the
 * settings label and taps the seek bar above the free space and below what is cached to see each
 * toast. Finally it closes Settings to confirm that the new 15 MB limit expires the archived video
 * first and then the oldest, leaving 10 MB.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

public class CacheSizeTest extends AppTest {

    private static final int MB = 1024 * 1024;

    private HttpServer mPages;

    @Before
    public void setUp() throws Exception {
        // One 10 MB array is served three times, so each recording adds exactly 10 MB and the
        // totals below come out as whole MB.
        byte[] video = new byte[10 * MB];
        new Random(1).nextBytes(video);
        mPages = TestSupport.servePages("video/mp4", video, video, video);
    }

    @After
    public void tearDown() {
        mPages.stop(0);
    }

    @Test
    public void shrinkingTheCacheExpiresArchivedThenOldest() throws Exception {
        // A device with 100 MB of storage, 60 MB of it free.
        DeviceState.withStorageCard();

        // Three recorded videos of 10 MB, oldest first; the newest is archived.
        TestSupport.signUp(mServer, "cache@example.com");
        String token = User.getInstance().getToken();
        String[] uuids = new String[3];
        for (int i = 0; i < 3; i++) {
            uuids[i] = TestSupport.enqueue(mServer, TestSupport.pageUrl(mPages, i));
        }
        JSONArray recordings = new JSONArray();
        // Polls at most 100 times, 100 ms apart (about 10 s), until the server lists all three
        // recordings as complete; the empty starting array fails allComplete, so the first post
        // always happens.
        for (int i = 0; i < 100 && !allComplete(recordings); i++) {
            Thread.sleep(100);
            recordings = TestSupport.post(mServer, "api/list", "token", token).getJSONArray("collection");
        }
        TestSupport.post(mServer, "api/archive", "token", token, "uuid", uuids[2], "ts", "" + System.currentTimeMillis());
        // Their files are on the device already, where downloads keep them (downloading is
        // another job's path); the list sync finds them and counts them as cached.
        for (int i = 0; i < 3; i++) {
            // The first transcoding's URL gives both where the download manager keeps the file and
            // the bytes to write there.
            String url = recordings.getJSONObject(i).getJSONObject("content").getJSONObject("video")
                    .getJSONArray("transcodings").getJSONObject(0).getString("url");
            File file = new File(DownloadManager.getInstance().getAbsoluteFilePath(url));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new URL(url).openStream().readAllBytes());
        }

        MainTabActivity main = TestSupport.toMainTabs(mHost);
        // Three files of 10 MB each make the 30 MB waited for.
        mHost.waitUntil("30 MB cached", () -> RecordingORM.getInstance().getCacheUsed() == 30L * MB, 10000);

        // The label shows used of allowed (by default half the storage).
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        SettingsActivity settings = mHost.waitFor(SettingsActivity.class, 2000);
        TextView label = (TextView) settings.findViewById(R.id.settings_cache_label);
        String shown = String.format(settings.getString(R.string.settings_cache_status), "0.05", "0.03");
        mHost.waitUntil("the label", () -> shown.equals(label.getText().toString()), 3000);
        // With 100 MB of storage the default allowance is 50 MB, shown as 0.05 GB, and the 30 MB
        // used shows as 0.03 GB; the second assert pins the resource's wording.
        assertEquals("0.03 GB of 0.05 GB used", shown);

        // More than the free space can hold is refused with a toast; below what is cached warns.
        SeekBar bar = (SeekBar) settings.findViewById(R.id.settings_cache_seek_bar);
        // 95 MB is more than the 60 MB free, so the choice is refused and the toast names 0.06 GB.
        tap(bar, 95);
        TestSupport.waitForToast(mHost, String.format(settings.getString(R.string.toast_cache_selection_too_large),
                "0.06 GB"));
        tap(bar, 15);
        // 15 MB is accepted although it is below the 30 MB cached; only a warning toast follows.
        assertEquals(15, bar.getProgress());
        TestSupport.waitForToast(mHost, String.format(settings.getString(R.string.toast_cache_exceeded), "0.03 GB"));

        // Leaving Settings stores 15 MB and frees 15: the archived one first, then the oldest.
        settings.findViewById(R.id.settings_close).performClick();
        // Expiring only the archived video would leave 20 MB, still over 15, so the oldest goes as
        // well and the middle one is kept.
        mHost.waitUntil("10 MB cached", () -> RecordingORM.getInstance().getCacheUsed() == 10L * MB, 5000);
        assertEquals(15, User.getInstance().getCacheSizeMB());
        assertEquals(Recording.CacheStatus.EXPIRED, cacheStatus(uuids[0]));
        assertEquals(Recording.CacheStatus.CACHED, cacheStatus(uuids[1]));
        assertEquals(Recording.CacheStatus.EXPIRED, cacheStatus(uuids[2]));
        assertFalse(new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + uuids[2]
                + "/video.mp4").exists());
    }

    /** A finger's tap on the seek bar where it means the given number of MB. */
    private static void tap(SeekBar bar, int mb) {
        // Maps MB to a pixel along the track, e.g. with 200 px between the paddings and a max of
        // 100, 15 MB lands 30 px right of the left padding; the float width keeps the division
        // from truncating.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * mb / bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart read as a tap, not a drag, at the bar's
        // vertical middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }

    private static boolean allComplete(JSONArray recordings) throws Exception {
        for (int i = 0; i < recordings.length(); i++) {
            if (!"complete".equals(recordings.getJSONObject(i).getString("status"))) {
                return false;
            }
        }
        // An empty or partial list returns false, so only exactly three complete recordings end
        // the wait.
        return recordings.length() == 3;
    }
}
