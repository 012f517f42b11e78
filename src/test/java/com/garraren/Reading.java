package com.garraren;

import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

import android.app.Activity;
import android.os.Environment;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.RecordingRequestDownloadTask;

import org.robolectric.shadows.ShadowStatFs;

/** The app's side of reading one's saved recordings, shared by the reader's tests. */
final class Reading {

    private Reading() {
    }

    /**
     * Signs in as the given user (as the app does after sign-in), starts the app to its main tabs,
     * whose start syncs the list, and waits until the recordings are in the database.
     */
    static MainTabActivity start(Host host, Publisher me, String... uuids) throws Exception {
        User.getInstance().storeAuth(me.user);
        host.launch();
        host.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = host.waitFor(MainTabActivity.class, 2000);
        for (String uuid : uuids) {
            host.waitUntil("the synced list", () -> RecordingORM.getInstance().recordingExists(uuid), 10000);
        }
        return main;
    }

    /** Opens the reader with the intent the Home lists build for a tapped row. */
    static DetailActivity open(Host host, Activity from, String uuid) {
        DetailActivity.spawnActivity(from, uuid);
        return host.waitFor(DetailActivity.class, 2000);
    }

    /**
     * Downloads the recording through the app's own path (request task, download manager), on a
     * device whose storage card is in and has room.
     */
    static void download(Host host, String uuid) {
        setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TaskService.getInstance().addTask(
                new RecordingRequestDownloadTask(DownloadRequest.RequestType.USER_REQUEST, uuid, null));
        host.waitUntil("the download", () -> RecordingORM.getInstance().loadRecording(uuid).getCacheStatus()
                == Recording.CacheStatus.CACHED, 10000);
    }
}
