/*
 * Fetches the server status of one recording and merges it into the local database. The static
 * getStatusRecordings sends any list of uuids with the user token. processStatusRecordings turns
 * the reply into Recording objects, carries over local state, checks local files and saves them;
 * APIStatusQueueTask uses the same pair for the whole queue.
 */
package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APIStatusRecordingTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APIStatusRecordingTask.class.getSimpleName();

	private final String mRecordingUuid;


	public APIStatusRecordingTask(
			boolean persistent,
			String recordingUuid,
			TaskListener taskListener) {

		super(persistent, taskListener);

		mRecordingUuid = recordingUuid;
	}

	@Override
	public void run() {

		try {
			if (isAPIRequestPossible(false)) {
				// The request takes a list, so the single uuid is wrapped in a one-element list.
				ArrayList<String> singleUuid = new ArrayList<String>(1);
				singleUuid.add(mRecordingUuid);

				getStatusRecordings(singleUuid, mAPIListener);
			}

		} catch (UnsupportedEncodingException e) {
			onAPIError(e);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				processStatusRecordings(json, mAPIListener);
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}

	public static void getStatusRecordings(
			ArrayList<String> recordingUuids,
			APITaskListener listener)
				throws UnsupportedEncodingException {
		final API api = API.getInstance();
		final User user = User.getInstance();

		api.recordingStatus(user.getToken(), recordingUuids, listener);
	}

	/**
	 * Each recording keeps this device's own state of it and its local copy is checked before
	 * saving, so the saved state reflects the server status, the local state and the file check.
	 */
	public static void processStatusRecordings(JSONObject json, APITaskListener listener)
			throws JSONException, UnsupportedEncodingException {

		final RecordingORM orm = RecordingORM.getInstance();
		List<Recording> recordings = orm.createRecordings(json);

		for (Recording recording : recordings) {
			Recording local = orm.loadRecording(recording.getUuid());
			// A recording not yet stored locally has no state to keep, so only the server data and
			// the file check shape what is saved.
			if (local != null) {
				recording.keepLocalState(local);
			}
			recording.checkLocalCopy();
		}

		// All recordings are saved together after the loop, so an exception while processing any
		// one of them saves none.
		orm.saveRecordings(recordings);
	}
}
