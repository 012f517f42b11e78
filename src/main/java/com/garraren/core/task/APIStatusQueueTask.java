/*
 * Requests the server status of every recording in the local QUEUE collection in one call. The
 * reply is saved through the recording processing shared with APIStatusRecordingTask.
 */
package com.garraren.core.task;

import com.garraren.core.orm.RecordingORM;

import java.util.ArrayList;

import org.json.JSONObject;

public class APIStatusQueueTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APIStatusQueueTask.class.getSimpleName();

	/**
	 * Queue size at the moment the request is built.
	 */
	private int mNumRecordingsInitially = 0;


	public APIStatusQueueTask(boolean persistent, TaskListener taskListener) {

		super(persistent, taskListener);
	}

	@Override
	public void run() {

		try {
			if (isAPIRequestPossible(false)) {
				ArrayList<String> queueRecordings =
						RecordingORM.getInstance().getRecordingUuidsInCollection(
								RecordingORM.CollectionType.QUEUE);

				mNumRecordingsInitially = queueRecordings.size();
				// An empty queue sends no request, so no reply is expected.
				if (mNumRecordingsInitially > 0) {
					APIStatusRecordingTask.getStatusRecordings(queueRecordings, mAPIListener);
				}
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				APIStatusRecordingTask.processStatusRecordings(json, mAPIListener);
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}
}
