/*
 * A thread running an Android Looper that executes Tasks one at a time. enqueue wraps each task in
 * a Runnable that signals the listener, runs the task and counts completions. It posts auto tasks
 * at the back of the handler queue and other tasks at the front. The handler exists only after run
 * has prepared the looper, so the thread must be started, with isRunning true, before enqueue or
 * requestStop. requestStop posts a message that quits the looper when it runs.
 */
package com.garraren.core.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garraren.core.CoreApp;

public class TaskLoop extends Thread {
    private static final String TAG = "Spool" + TaskLoop.class.getSimpleName();

    private final String mLoopName;
	/**
	 * Created on the loop thread inside run; null until then, which is what isRunning reports.
	 */
	private Handler mHandler;
	/**
	 * Both counters are used only to number log messages.
	 */
	private int mNumTasksQueued;
	private int mNumTasksCompleted;

	public TaskLoop(String loopName) {
		super();
        mLoopName = TAG + loopName;
		mHandler = null;
		mNumTasksQueued = 0;
		mNumTasksCompleted = 0;
	}
	
	@Override
	public void run() {
		try {
			Looper.prepare();

			if (CoreApp.canLog())
                Log.i(mLoopName, "running");
			
			// The Handler binds to this thread's looper because Looper.prepare already ran on the
			// same thread.
			mHandler = new Handler();
			
			// Blocks until the looper quits; the log line after it runs only on a normal exit.
			Looper.loop();
			
			if (CoreApp.canLog())
                Log.i(mLoopName, "exiting gracefully");
		} catch(Throwable t) {
            if (CoreApp.canLog())
                Log.e(mLoopName, "exiting with error: ", t);
		}
	}
	
	public boolean isRunning() {
		return (mHandler != null);
	}
	
	public void requestStop() {
		synchronized(mHandler) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
                    if (CoreApp.canLog())
                        Log.i(mLoopName, "exiting by request");

					// This runs on the loop thread, so myLooper is this loop's own looper.
					Looper.myLooper().quit();
				}
			});
		}
	}

    public void enqueue(final Task task) {
        final String taskName = task.getClass().getSimpleName();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // onStart fires on the loop thread before the task body.
                signalStarted(task.getListener());

                try {
                    if (CoreApp.canLog())
                        Log.i(mLoopName, "running: " + taskName);
                    // An exception here triggers onError. The return still passes through finally,
                    // so a failing task gets onError followed by onComplete and is counted as
                    // completed.
                    task.run();
                } catch (Exception e) {
                    if (CoreApp.canLog())
                        Log.i(mLoopName, "exception: " + taskName + ": " + e.getMessage());

                    signalException(task.getListener(), e);
                    return;
                } finally {
                    if (CoreApp.canLog())
                        Log.i(mLoopName, "finishing task #" + mNumTasksCompleted + ": " + taskName);

                    signalCompleted(task.getListener());
                    mNumTasksCompleted++;
                }
            }
        };

        // auto tasks go to the back of the queue, user-requested tasks jump to the front
        synchronized (mHandler) {
            if (task.isAutoTask()) {
                if (CoreApp.canLog())
                    Log.i(mLoopName, "adding task #" + mNumTasksQueued + ": " + taskName + " to the end of the queue.");
                mHandler.post(r);
            } else {
                if (CoreApp.canLog())
                    Log.i(mLoopName, "adding task #" + mNumTasksQueued + ": " + taskName + " to the front of the queue.");
                // Front-posting reverses user tasks among themselves: user tasks A then B, queued
                // while the loop is busy, run as B then A, both ahead of waiting auto tasks.
                mHandler.postAtFrontOfQueue(r);
            }
        }

        mNumTasksQueued++;
    }

    private void signalStarted(TaskListener listener) {
        if (listener != null)
            listener.onStart();
    }

    private void signalCompleted(TaskListener listener) {
        if (listener != null)
            listener.onComplete();
    }

    private void signalException(TaskListener listener, Exception e) {
        if (listener != null)
            listener.onError(e);
    }
}
