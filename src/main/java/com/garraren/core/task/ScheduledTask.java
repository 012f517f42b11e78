/*
 * Base for repeating jobs scheduled through a TaskService. Each run logs the time since the
 * previous run, calls the subclass's runOnce, then records the run time. restart cancels the
 * pending future and schedules again, temporarily forcing a zero restart delay when asked to run
 * immediately. Subclasses provide the log name, init and runOnce.
 */
package com.garraren.core.task;

import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.service.TaskService;

import java.util.concurrent.ScheduledFuture;

public abstract class ScheduledTask implements Runnable {
    protected TaskService mService;
    /**
     * Millisecond timestamp, set at construction, so the first run logs the time since the task
     * was created.
     */
    protected long mLastRunAt = 0;
    protected int mRefreshRate;
    protected int mRestartDelay;
    /**
     * Future from the latest scheduleTask call; it stays null until the first restart, so only
     * later restarts cancel anything.
     */
    ScheduledFuture<?> mScheduledTask;

    // ---------------------------------------------------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------------------------------------------------

    public ScheduledTask(TaskService service, int restartDelay, int refreshRate) {
        mService = service;
        mRestartDelay = restartDelay;
        mRefreshRate = refreshRate;

        mScheduledTask = null;
        mLastRunAt = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // public methods inherited from [Runnable]
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        long currTime = System.currentTimeMillis();
        if (CoreApp.canLog())
            Log.i(getName(), "running again after " + ((currTime - mLastRunAt) / 1000f) + " seconds");

        runOnce();

        // The time captured before runOnce is stored, so the logged gap is measured start to
        // start. If runOnce throws, the timestamp is not updated.
        mLastRunAt = currTime;
    }

    public int getRestartDelay() {
        return mRestartDelay;
    }

    public int getRefreshRate() {
        return mRefreshRate;
    }

    public void restart(boolean immediately) {
        int originalDelay = getRestartDelay();

        // cancel(false) lets a run already in progress finish instead of interrupting it.
        if (mScheduledTask != null)
            mScheduledTask.cancel(false);

        // schedule with no delay, then restore the configured delay for later runs
        if (immediately)
            mRestartDelay = 0;

        mScheduledTask = mService.scheduleTask(this);
        mRestartDelay = originalDelay;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // abstract methods
    // ---------------------------------------------------------------------------------------------------------------

    protected abstract String getName();
    public abstract void init();
    public abstract void runOnce();

}
