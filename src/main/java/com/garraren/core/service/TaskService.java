/*
 * Background service that owns two TaskLoop threads ("Auto" and "User"), a three-thread scheduled
 * executor, and the recurring sync and download tasks, all kept in static fields so they outlive
 * any one service instance. onCreate starts the loops and the executor, and rebuilds them after
 * onDestroy has shut them down. onStartCommand prepares the sync and download tasks and can run a
 * sync at once. addTask sends each task to the loop chosen by its isAutoTask flag.
 * WaitForTaskService lets callers wait until both loops are alive.
 */
package com.garraren.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.task.ScheduledDownloadTask;
import com.garraren.core.task.ScheduledSyncTask;
import com.garraren.core.task.ScheduledTask;
import com.garraren.core.task.Task;
import com.garraren.core.task.TaskLoop;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskService extends Service {
    
    /**
     * Intent extra key, set by getIntent and read in onStartCommand.
     */
    public static final String SCHEDULE_SYNC_ON_START = "scheduleSyncOnStart";

    private static final String TAG = "Spool" + TaskService.class.getSimpleName();
    
    /**
     * Only the first constructed instance is stored; later instances leave it unchanged.
     */
    private static TaskService sService;  // poor man's singleton
    
    private static ScheduledThreadPoolExecutor sScheduledTaskExecutor = null;
    private static TaskLoop sAutoTaskLoop = null;
    private static TaskLoop sUserTaskLoop = null;
    
    private static ScheduledSyncTask sSyncTask = null;
    private static ScheduledDownloadTask sDownloadTask = null;
    
    public static interface WaitForTaskServiceListener {
        public void onTaskServiceStarted();
    }
    
    public static Intent getIntent(Context context, boolean scheduleSync) {
        Intent retval = new Intent(context, TaskService.class);
        retval.putExtra(SCHEDULE_SYNC_ON_START, scheduleSync);
        return retval;
    }
    
    public TaskService() {
        if (sService == null) {
            sService = this;
        }
    }
    
    public static TaskService getInstance() {
        return sService;
    }
    
    /**
     * True only when an instance exists and both loop threads are alive.
     */
    public static boolean isReady() {
        boolean retval = false;
        if (sService != null) {
            retval = sService.isAlive();
        }
        return retval;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // a destroyed service leaves its loops stopped and its executor shut down, so a
        // recreated service starts new ones
        boolean destroyed = sScheduledTaskExecutor != null && sScheduledTaskExecutor.isShutdown();
        
        // start up an automatic task loop if we don't already have one
        if (sAutoTaskLoop == null || destroyed) {
            sAutoTaskLoop = new TaskLoop("Auto");
            sAutoTaskLoop.start();
        }
        
        // start up a user task loop if we don't already have one
        if (sUserTaskLoop == null || destroyed) {
            sUserTaskLoop = new TaskLoop("User");
            sUserTaskLoop.start();
        }
        
        if (sScheduledTaskExecutor == null || destroyed) {
            // These three threads run everything passed to scheduleTask.
            sScheduledTaskExecutor = new ScheduledThreadPoolExecutor(3);
        }
    }
    
    /**
     * Checks that both loops exist and that their threads are still alive.
     */
    private synchronized boolean isAlive() {
        boolean retval = false;
        
        if (sAutoTaskLoop != null && sAutoTaskLoop.isAlive() &&
            sUserTaskLoop != null && sUserTaskLoop.isAlive()) {
            retval = true;
        }
        
        return retval;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        
        // set up the sync and download tasks
        setupTasks();
        
        if (intent != null) {
            boolean scheduleSyncOnStart = intent.getBooleanExtra(SCHEDULE_SYNC_ON_START, false);
            
            // if we've been told to schedule the sync module on start
            if (scheduleSyncOnStart) {
                restartScheduledSync();
            }
        }
        
        // START_STICKY lets the system restart the service after a kill, and a restart can pass a
        // null intent, so the intent is checked for null above.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // stop all our repeating tasks
        sScheduledTaskExecutor.shutdownNow();
        
        // signal our task loops to stop
        sUserTaskLoop.requestStop();
        sAutoTaskLoop.requestStop();
    }
    
    /**
     * Add a Task directly to the task queue.
     * 
     * @param task - an instance of a Task. See {@link com.garraren.core.task.Task Task} for more
     *               documentation.
     */
    public void addTask(Task task) {
        // enqueue tasks on the appropriate task worker
        if (task.isAutoTask()) {
            // A task is enqueued only when its loop is alive and running; otherwise it is
            // discarded without notice.
            if (sAutoTaskLoop.isAlive() && sAutoTaskLoop.isRunning()) {
                sAutoTaskLoop.enqueue(task);
            }
        } else {
            if (sUserTaskLoop.isAlive() && sUserTaskLoop.isRunning()) {
                sUserTaskLoop.enqueue(task);
            }
        }
    }
    
    /**
     * The first call builds the tasks with this service; later calls reload the existing objects
     * through init.
     */
    private void setupTasks() {
        // either initialize our task objects or load them up with new data
        if (sSyncTask == null) {
            sSyncTask = new ScheduledSyncTask(this);
        } else {
            sSyncTask.init();
        }
        
        if (sDownloadTask == null) {
            sDownloadTask = new ScheduledDownloadTask(this);
        } else {
            sDownloadTask.init();
        }
    }
    
    /**
     * Returns null once the executor is shutting down or stopped. Otherwise the first run waits
     * getRestartDelay ms, and each later run starts getRefreshRate ms after the previous one ends:
     * a delay of 0 and a rate of 60000 run the task at once and then a minute after each finish.
     */
    public ScheduledFuture<?> scheduleTask(ScheduledTask task) {
        ScheduledFuture<?> retval = null;
        
        if (!sScheduledTaskExecutor.isTerminating() &&
            !sScheduledTaskExecutor.isTerminated() &&
            !sScheduledTaskExecutor.isShutdown()) {
            sScheduledTaskExecutor.remove(task);
            retval = sScheduledTaskExecutor.scheduleWithFixedDelay(
                    task, task.getRestartDelay(), task.getRefreshRate(), TimeUnit.MILLISECONDS);
        }
        
        return retval;
    }
    
    /**
     * Needs setupTasks to have run, because sSyncTask is null until then.
     */
    public void restartScheduledSync() {
        sSyncTask.init();   // reload with new data
        sSyncTask.runOnce();
    }
    
    public void restartScheduledSync(boolean immediate, ScheduledSyncTask.SyncStep withStep,
            String withLastId) {
        if (CoreApp.canLog()) {
            Log.i(TAG, "restarting scheduled sync"+(immediate ? " immediately" : ""));
        }
        
        sSyncTask.restart(immediate, withStep, withLastId);
    }
    
    public void restartScheduledDownload(boolean immediate) {
        if (CoreApp.canLog()) {
            Log.i(TAG, "restarting scheduled download"+(immediate ? " immediately" : ""));
        }
        
        sDownloadTask.restart(immediate);
    }
    
    /**
     * Runs the wait in the background and calls the listener on the main thread when it ends.
     */
    public static class WaitForTaskService extends AsyncTask<Void, Void, Void> {
        
        protected WaitForTaskServiceListener mListener;
        protected long mStartTime;
        protected long mMinWaitTime;
        
        public WaitForTaskService(long minTime, WaitForTaskServiceListener listener) {
            mListener = listener;
            mMinWaitTime = minTime;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            mStartTime = System.currentTimeMillis();
            
            // Polls every 100 ms until the service is ready and at least mMinWaitTime has passed:
            // with 500 ms, a service that is ready at once still gets about 500 ms.
            while (!TaskService.isReady() || (System.currentTimeMillis()-mStartTime) < mMinWaitTime) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // An interrupted sleep is logged, and polling continues.
                    CoreApp.printStackTrace(ie);
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            mListener.onTaskServiceStarted();
        }
    }
}
