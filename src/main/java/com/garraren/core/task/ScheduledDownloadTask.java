/*
 * Periodically drives the download manager through ScheduledTask. Each run queues a task that
 * starts the next pending request; failing that, a task that finds one; or neither. Timing comes
 * from the base class, using a two-second restart delay and a refresh rate chosen by platform
 * version.
 */
package com.garraren.core.task;

import android.os.Build;
import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.service.TaskService;

public class ScheduledDownloadTask extends ScheduledTask {
    private static final String TAG = "Spool" + ScheduledDownloadTask.class.getSimpleName();

    /**
     * All values are milliseconds: 2000 is two seconds, 60 * 60 * 1000 = 3,600,000 is one hour,
     * and 3 * 60 * 60 * 1000 = 10,800,000 is three hours.
     */
    protected static final int DOWNLOAD_RESTART_DELAY = 2000;
    protected static final int DOWNLOAD_REFRESH_RATE_NO_C2DM = 60 * 60 * 1000;
    protected static final int DOWNLOAD_REFRESH_RATE_C2DM = 3 * 60 * 60 * 1000;

    // ---------------------------------------------------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------------------------------------------------

    public ScheduledDownloadTask(TaskService service) {
        // Platform versions above ECLAIR_MR1 use the three-hour rate; older ones poll hourly.
        super(service, DOWNLOAD_RESTART_DELAY, Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? DOWNLOAD_REFRESH_RATE_C2DM : DOWNLOAD_REFRESH_RATE_NO_C2DM);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // public methods inherited from [ScheduledTask]
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void init() {
    }

    @Override
    public void runOnce() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Starting takes precedence, and finding is considered only when nothing should start, so
        // each run queues at most one task.
        if (downloadManager.shouldStartNextRequest()) {
            if (CoreApp.canLog())
                Log.i(TAG, "Starting next request");

            // The next request is peeked now and handed to the new task, which runs later on the
            // task loop.
            TaskService.getInstance().addTask(new DownloadStartNextRequest(downloadManager.peekAtNextRequest()));
        } else if (downloadManager.shouldFindRequest()) {
            if (CoreApp.canLog())
                Log.i(TAG, "Finding next request");

            TaskService.getInstance().addTask(new DownloadFindNextRequest());
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // protected methods inherited from [ScheduledTask]
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    protected String getName() {
        // ScheduledTask does not override toString, so Object's class-and-hash form is used and
        // each instance gets its own log tag.
        return TAG + "_" + toString();
    }

}
