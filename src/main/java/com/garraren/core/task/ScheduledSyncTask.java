/*
 * Runs a three-step sync on a schedule. Each run queues the API task for the current step, with no
 * listener attached. runOnce never advances the step, so it stays the same until restart is called
 * with another step. restart sets the step, and for the list step also the since-id, then
 * reschedules through the base class. Timing mirrors the download task: a two-second restart delay
 * and a one- or three-hour refresh rate by platform version.
 */
package com.garraren.core.task;

import android.os.Build;

import com.garraren.core.service.TaskService;

public class ScheduledSyncTask extends ScheduledTask {
    private static final String TAG = "Spool" + ScheduledSyncTask.class.getSimpleName();

    /**
     * Milliseconds: 2 * 1000 is two seconds, 3 * 60 * 60 * 1000 is three hours, and 60 * 60 * 1000
     * is one hour.
     */
    protected static final int SYNC_RESTART_DELAY = 2 * 1000;
    protected static final int SYNC_REFRESH_RATE_C2DM = 3 * 60 * 60 * 1000;
    protected static final int SYNC_REFRESH_RATE_NO_C2DM = 60 * 60 * 1000;

    public static enum SyncStep { LOCAL_LOG, LIST, SERVER_LOG };
    /**
     * Both fields are read by runOnce; init sets them to LOCAL_LOG and null.
     */
    private SyncStep mSyncStep;
    private String mSinceId;

    // ---------------------------------------------------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------------------------------------------------

    public ScheduledSyncTask(TaskService service) {
        super(service, SYNC_RESTART_DELAY, Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? SYNC_REFRESH_RATE_C2DM : SYNC_REFRESH_RATE_NO_C2DM);

        // The step fields have no initializers, so init must run here to give runOnce a step.
        init();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // public methods inherited from [ScheduledTask]
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void init() {
        mSyncStep = SyncStep.LOCAL_LOG;
        mSinceId = null;
    }

    @Override
    public void runOnce() {
        switch(mSyncStep) {
            case LOCAL_LOG:
                TaskService.getInstance().addTask(new APISyncLocalLogTask(true, true, null));
                break;
            case LIST:
                // mSinceId is passed as stored and may still be null after init.
                TaskService.getInstance().addTask(new APISyncListTask(true, mSinceId, null));
                break;
            case SERVER_LOG:
                TaskService.getInstance().addTask(new APISyncServerLogTask(true, null));
                break;
        }
    }

    /**
     * Only the LIST step stores the given since-id. For LOCAL_LOG or SERVER_LOG the argument is
     * ignored and the previous mSinceId is kept, e.g. restart(false, SERVER_LOG, "x") leaves an
     * earlier id in place.
     */
    public void restart(boolean immediately, SyncStep syncStep, String sinceId) {
        mSyncStep = syncStep;

        switch(mSyncStep) {
            case LIST:
                mSinceId = sinceId;
                break;
        }

        // The base restart cancels any pending run and schedules again, with no delay when
        // immediately is true.
        super.restart(immediately);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // protected methods inherited from [ScheduledTask]
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    protected String getName() {
        return TAG + "_" + toString();
    }

}
