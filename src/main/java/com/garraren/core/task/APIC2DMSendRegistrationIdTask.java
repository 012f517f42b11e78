/*
 * Sends a push registration id to the server, together with the user token and this installation's
 * identifier. The id is saved locally only once the server accepts it, so a skipped or failed
 * request leaves the stored id unchanged.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.model.User;
import com.garraren.core.util.InstallationIdentifier;

import org.json.JSONObject;

public class APIC2DMSendRegistrationIdTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APIC2DMSendRegistrationIdTask.class.getSimpleName();

	/**
	 * Held until onAPIComplete, where it is written to User only on an ok reply.
	 */
	private final String mRegistrationId;

	public APIC2DMSendRegistrationIdTask(boolean persistent, String registrationId,
			TaskListener taskListener) {

		super(persistent, taskListener);

		mRegistrationId = registrationId;
	}

	@Override
	public void run() {

		if (isAPIRequestPossible(false)) {
			final API api = API.getInstance();
			api.sendC2DMRegistrationId(
					User.getInstance().getToken(),
					InstallationIdentifier.id(CoreApp.getInstance()),
					mRegistrationId,
					mAPIListener);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				final User user = User.getInstance();
				user.setC2DMRegistrationId(mRegistrationId);
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}
}
