/*
 * Records the timestamp up to which memos have been seen. It is stored locally before the request,
 * so the local value holds even if the server call is skipped or fails; the same value is then
 * sent to the server.
 */
package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.User;

import org.json.JSONObject;

public class APIMemoSeenTask extends APITask {

	public static final String TAG = "Spool" + APIMemoSeenTask.class.getSimpleName();

	private final long mLastSeen;


	public APIMemoSeenTask(boolean persistent, long lastSeen, TaskListener taskListener) {

		super(persistent, taskListener);

		mLastSeen = lastSeen;
	}

	@Override
	public void run() {

		final User user = User.getInstance();
		user.setMemoLastSeenAt(mLastSeen); // store locally no matter what

		if (isAPIRequestPossible(false)) {
			final API api = API.getInstance();
			api.setMemoSeen(user.getToken(), mLastSeen, mAPIListener);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		if (!ok) {
			try {
				onAPIError(json);
			} catch (Exception e) {
				onAPIError(e);
			}
		}
	}
}
