/*
 * Asks the server for a recording's share link on a background thread and passes it to a listener.
 * doInBackground hands the user's token and the recording id to API.getShareLink; onComplete
 * parses the JSON reply and reports "share_link" if present, otherwise "share_full_link". Start
 * events and errors are ignored, so the listener is called only on success.
 */
package com.garraren.base.util;

import android.os.AsyncTask;

import com.garraren.base.SpoolApp;
import com.garraren.core.api.API;
import com.garraren.core.model.User;
import com.garraren.core.util.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attempts to retrieve a share link for a given recording from the remote server.
 */
public class GetShareLinkTask extends AsyncTask<Void, Void, Void> {
	public interface GetShareLinkListener {
		public void onShareLinkRetrieved(String shareLink);
	}
	
	protected String mRecordingUuid;
	protected GetShareLinkListener mListener;
	
	public GetShareLinkTask(String recordingUuid, GetShareLinkListener listener) {
		mRecordingUuid = recordingUuid;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The reply arrives through the HttpTask callbacks, not through this task's return value
		// or onPostExecute.
		API.getInstance().getShareLink(User.getInstance().getToken(),
				mRecordingUuid, new HttpTask.HttpTaskListener() {
					@Override
					public void onStart() {} // Do nothing on start

					@Override
					public void onError(Exception e) {} // Do nothing on error

					@Override
					public void onComplete(String data) {
						try {
							JSONObject json = new JSONObject(data);
							// If the reply has neither key, the listener is never called.
							if (json.has("share_link")) {
								mListener.onShareLinkRetrieved(json.getString("share_link"));
							}
							else if (json.has("share_full_link")) {
								mListener.onShareLinkRetrieved(json.getString("share_full_link"));
							}
						} catch (JSONException e) {
							SpoolApp.printStackTrace(e);
						}
					}
		});
		
		return null;
	}

}
