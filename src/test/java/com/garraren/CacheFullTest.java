/*
 * Drives the cache-full refusal end to end: videos of 700000 and 650000 bytes are saved with a 1
 * MB cache, the newer one is downloaded first, and then the older one no longer fits. The test
 * checks the dialog's text. It checks that the right button opens Settings and leaves the older
 * video uncached. It checks that the left button expires the cached video, deletes its file and
 * caches the older one. Each step waits on the list, the dialog or the stored status, since
 * downloads and syncs finish on their own time.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.base.dialog.InformUserDialog;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Random;

/** Job 1's refusal: the cache is too full for a download; download anyway, or open the cache settings. */
public class CacheFullTest extends AppTest {

    private HttpServer mVideos;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        byte[] older = new byte[700000];
        byte[] newer = new byte[650000];
        // Fixed seeds make the two payloads differ from each other yet stay the same on every run.
        new Random(4).nextBytes(older);
        new Random(5).nextBytes(newer);
        mVideos = TestSupport.servePages("video/mp4", older, newer);
    }

    @After
    public void stop() {
        // A zero delay closes the server at once without waiting for open exchanges.
        mVideos.stop(0);
    }

    @Test
    public void aFullCacheOffersToDownloadAnywayOrToOpenSettings() throws Exception {
        // 60 MB free on the card, a cache of 1 MB.
        DeviceState.withStorageCard();
        TestSupport.signUp(mServer, "full@example.com");
        User.getInstance().setCacheSizeMB(1);
        String older = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideos, 0));
        String newer = TestSupport.enqueue(mServer, TestSupport.pageUrl(mVideos, 1));
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        // Both rows must be shown before positions 0 and 1 can be long-pressed; position 0 holds
        // the newer video.
        mHost.waitUntil("both in My Spool", () -> list.getChildCount() == 2, 20000);

        // The newer video fills most of the cache.
        download(list, 0);
        mHost.waitUntil("the newer one cached", () -> cacheStatus(newer) == Recording.CacheStatus.CACHED, 10000);

        // The older one does not fit: the dialog; Settings opens the cache settings.
        download(list, 1);
        // 650000 bytes are cached and 700000 more would make 1350000, over the 1048576 bytes of a
        // 1 MB cache, so the download is refused with this dialog.
        Dialog dialog = waitForDialog();
        assertEquals(mApp.getString(R.string.inform_user_force_download_info),
                ((TextView) dialog.findViewById(R.id.inform_user_dlg_text)).getText().toString());
        dialog.findViewById(R.id.inform_user_dlg_right_button).performClick();
        SettingsActivity settings = mHost.waitFor(SettingsActivity.class, 5000);
        assertEquals(Recording.CacheStatus.NOT_CACHED, cacheStatus(older));
        settings.findViewById(R.id.settings_close).performClick();
        // The list lives in MainTabActivity, so the retry waits until it is in front again.
        mHost.waitFor(MainTabActivity.class, 5000);

        // Download anyway: the cached one is expired for what the free room lacks.
        download(list, 1);
        waitForDialog().findViewById(R.id.inform_user_dlg_left_button).performClick();
        // Only 398576 bytes of the cache are free against the 700000 needed, so the 650000-byte
        // newer copy is expired to make room.
        TestSupport.waitForToast(mHost, mApp.getString(R.string.toast_cache_resizing));
        mHost.waitUntil("the older one cached", () -> cacheStatus(older) == Recording.CacheStatus.CACHED, 10000);
        assertEquals(Recording.CacheStatus.EXPIRED, cacheStatus(newer));
        // Expiring removes the copy from disk, not just its status.
        assertFalse(new File(DownloadManager.getInstance().getStorageDirectory() + "content/" + newer + "/video.mp4")
                .exists());
    }

    private void download(ListView list, int position) {
        Gestures.longPress(mHost, list, position);
        Gestures.tap(list.getChildAt(position).findViewById(R.id.swipe_menu_download_option));
    }

    /**
     * A lambda cannot assign a local, so a one-slot array carries out the last dialog it saw; the
     * wait ends only once that dialog is an InformUserDialog and showing.
     */
    private Dialog waitForDialog() {
        Dialog[] shown = new Dialog[1];
        mHost.waitUntil("the cache-full dialog", () -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof InformUserDialog
                && shown[0].isShowing(), 5000);
        return shown[0];
    }

    private static Recording.CacheStatus cacheStatus(String uuid) {
        return RecordingORM.getInstance().loadRecording(uuid).getCacheStatus();
    }
}
