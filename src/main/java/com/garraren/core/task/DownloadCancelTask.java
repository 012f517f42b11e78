/*
 * Asks the shared DownloadManager to cancel the download for one recording uuid when the task
 * runs. It reports nothing to its listener, and how a recording with no active download is handled
 * is up to the manager.
 */
package com.garraren.core.task;

import com.garraren.core.download.DownloadManager;

/******************************************************************
 * Cancels an active full or partial download
 ******************************************************************/
public class DownloadCancelTask extends Task {

	private final String mRecordingUuid;

	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public DownloadCancelTask(boolean isAutoTask, String recordingUuid, TaskListener taskListener) {
		super(isAutoTask, taskListener);
		mRecordingUuid = recordingUuid;
	}

	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {
		DownloadManager.getInstance().cancelDownload(mRecordingUuid);
	}

}
