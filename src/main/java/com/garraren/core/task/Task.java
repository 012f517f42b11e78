/*
 * Base for one-shot jobs run on a TaskLoop. It holds the optional listener and the auto flag the
 * loop reads to pick queue position. dispatchRequestResponse turns a refused system request into a
 * localized error for the listener.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.util.SystemRequestHandler;

public abstract class Task implements Runnable {
    protected final TaskListener mTaskListener;
	protected final boolean mIsAutoTask;

	public Task(boolean isAutoTask, TaskListener listener) {
        mTaskListener = listener;
		mIsAutoTask = isAutoTask;
	}

	public boolean isAutoTask() {
		return mIsAutoTask;
	}
	
	public TaskListener getListener() {
		return mTaskListener;
	}

    /**
     * Without a listener the response is dropped. Otherwise the response's string resource becomes
     * the message of an Exception passed to onError.
     */
    protected void dispatchRequestResponse(SystemRequestHandler.RequestResponse response) {
        if (mTaskListener == null)
            return;

        String responseString = CoreApp.getInstance().getResources().getString(SystemRequestHandler.getResponseString(response));
        mTaskListener.onError(new Exception(responseString));
    }
}
