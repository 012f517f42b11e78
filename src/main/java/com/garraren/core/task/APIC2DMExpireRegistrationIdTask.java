/*
 * Expires this installation's push registration id on the server. The locally stored id is blanked
 * first, so the local value is cleared even when the request is skipped or fails.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.model.User;
import com.garraren.core.util.InstallationIdentifier;

import org.json.JSONObject;

public class APIC2DMExpireRegistrationIdTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APIC2DMExpireRegistrationIdTask.class.getSimpleName();


	public APIC2DMExpireRegistrationIdTask(boolean persistent, TaskListener taskListener) {

		super(persistent, taskListener);
	}

	@Override
	public void run() {

		final User user = User.getInstance();
		user.setC2DMRegistrationId(""); // clear this locally even if server call fails

		if (isAPIRequestPossible(false)) {
			final API api = API.getInstance();
			api.expireC2DMRegistrationId(
					user.getToken(),
					InstallationIdentifier.id(CoreApp.getInstance()),
					mAPIListener);
		}
	}

	/**
	 * A successful reply needs no further work. An error reply goes to onAPIError, and so does any
	 * exception raised while reporting it.
	 */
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
