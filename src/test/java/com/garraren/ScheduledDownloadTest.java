/*
 * Checks that new recordings download on their own after a sync only when network, battery and
 * storage allow, and that each blocking reason is toasted once rather than on every resume. Two
 * 50,000-byte video bodies are served locally at /0 and /1, enqueued on the server, and followed
 * through each recording's cache status as conditions move from mobile data, to Wi-Fi on low
 * battery, to Wi-Fi while charging.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/** Job: after a sync, the scheduler downloads new recordings by itself, when network, battery and cache allow. */
public class ScheduledDownloadTest extends AppTest {


    /**
     * Local HTTP server for the two video bodies; started before and stopped after each test.
     */
    private HttpServer mVideos;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        byte[] video = new byte[50000];
        // A fixed seed yields the same bytes on every run; both paths serve this one array.
        new Random(6).nextBytes(video);
        mVideos = TestSupport.servePages("video/mp4", video, video);
    }

    @After
    public void stop() {
        mVideos.stop(0);
    }

    @Test
    public void newRecordingsDownloadByThemselvesWhenAllowed() throws Exception {
        // On mobile data, with automatic downloads allowed over Wi-Fi only (the default).
        DeviceState.withStorageCard();
        JSONObject auth = TestSupport.signUp(mServer, "scheduled@example.com");
        String first = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideos, 0));
        // The download check is only made once the server has finished recording, so NOT_CACHED
        // later reflects a decision rather than an unfinished recording.
        mHost.waitUntil("the video recorded", () -> recorded(auth), 10000);
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        mHost.waitUntil("the video in My Spool", () -> list.getChildCount() == 1, 15000);
        // Gives the scheduler time to act, so the NOT_CACHED check that follows means something.
        mHost.settle(3000);
        assertEquals(Recording.CacheStatus.NOT_CACHED, cacheStatus(first));
        String overData = mApp.getString(R.string.request_response_download_not_authorized_over_data);
        // Exactly one toast: the download blocked over mobile data is reported once.
        assertEquals(1, toasts(overData));

        // On Wi-Fi but with the battery low and not charging: still nothing, and the reason shows
        // when the main screen comes back, once.
        DeviceState.onWifiOnly();
        // Level 5 on the scale of 100 set by battery is 5%, and plugged 0 means not charging.
        battery(5, 0);
        main.findViewById(R.id.home_refresh).performClick();
        mHost.settle(3000);
        assertEquals(Recording.CacheStatus.NOT_CACHED, cacheStatus(first));
        // Two resumes in a row followed by a count of 1 show the low-power reason is not repeated
        // on each resume; the over-data count also stays at 1.
        reopen(main);
        reopen(main);
        assertEquals(1, toasts(mApp.getString(R.string.request_response_power_low)));
        assertEquals(1, toasts(overData));

        // Charging: a sync brings a new recording, and both download.
        battery(5, BatteryManager.BATTERY_PLUGGED_AC);
        // Battery is still at 5% but now on AC; this second enqueue gives the next sync something
        // new to bring.
        String second = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideos, 1));
        mHost.waitUntil("the second video recorded", () -> recorded(auth), 10000);
        main.findViewById(R.id.home_refresh).performClick();
        // Passes only once the second recording is in the local store and both are CACHED, so the
        // earlier blocked one downloads too.
        mHost.waitUntil("both downloaded", () -> RecordingORM.getInstance().loadRecording(second) != null
                && cacheStatus(first) == Recording.CacheStatus.CACHED
                && cacheStatus(second) == Recording.CacheStatus.CACHED, 20000);
    }

    /** Opens Settings from the menu and closes it, so the main screen resumes. */
    private void reopen(MainTabActivity main) {
        // Leaving for Settings and returning makes the main screen resume, which is when the
        // pending reason is toasted.
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        mHost.waitFor(SettingsActivity.class, 3000).findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 3000);
        mHost.settle(300);
    }

    private void battery(int percent, int plugged) {
        // Sent sticky so a later read of the battery state gets these values, not only receivers
        // registered now; with scale 100 the level is the percent.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** How many toasts with the text have been shown. */
    private int toasts(String text) {
        // Counts every toast shown during the whole test whose toast_text matches exactly, not
        // only those since the last check.
        int count = 0;
        for (Toast toast : shadowOf(mApp).getShownToasts()) {
            count += text.equals(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString()) ? 1 : 0;
        }
        return count;
    }

    private boolean recorded(JSONObject auth) {
        try {
            return TestSupport.allRecorded(mServer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from the local store, so the recording must already be there.
     */
    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }
}
