/*
 * Sends the given device settings string with the user token. On an ok reply the returned JSON is
 * stored as the user's auth data through storeAuth, the same way a login reply is stored.
 */
package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.User;

import org.json.JSONObject;

public class APISendDeviceSettingsTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APISendDeviceSettingsTask.class.getSimpleName();

	/**
	 * Sent unchanged; this task does not parse or check it.
	 */
	private final String mSettings;


	public APISendDeviceSettingsTask(boolean persistent, String settings, TaskListener taskListener) {

		super(persistent, taskListener);

		mSettings = settings;
	}

	@Override
	public void run() {

		if (isAPIRequestPossible(false)) {
			final User user = User.getInstance();
			final API api = API.getInstance();

			api.sendDeviceSettings(user.getToken(), mSettings, mAPIListener);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				final User user = User.getInstance();
				user.storeAuth(json);
			}

		} catch (Exception e) {
			onAPIError(e);
		}
	}
}
