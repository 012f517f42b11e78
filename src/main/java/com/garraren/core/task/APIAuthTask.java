/*
 * Runs one of four account requests against the API, chosen by the AuthType given at construction,
 * and stores the returned authentication through User on success. run first checks connectivity
 * and reports NO_CONNECTIVITY without sending anything when offline; otherwise it sends the
 * matching request with mAPIListener, whose reply comes back through onAPIComplete.
 */
package com.garraren.core.task;

import android.os.Bundle;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.model.User;
import com.garraren.core.util.SystemRequestHandler;

import org.json.JSONObject;

/**
 * Auth task.  Responsible for logging a user in, registering an account
 * or fetching the user settings.
 *
 */
public class APIAuthTask extends APITask {

	public static final String TAG = "Spool" + APIAuthTask.class.getSimpleName();

	/**
	 * Keys read from the auth Bundle; a missing key yields null from getString, and that null is
	 * passed on to the API call.
	 */
	public static final String PARAM_ID = "id";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_SECRET = "secret";

	public enum AuthType {
		LOGIN,
		REGISTER,
		OAUTH_WITH_SERVICE,
		USER_SETTINGS
	}

	private final AuthType mAuthType;
	/**
	 * Read only by LOGIN, REGISTER and OAUTH_WITH_SERVICE; USER_SETTINGS uses the stored user
	 * token instead, so its Bundle is never read.
	 */
	private final Bundle mAuthParams;


	public APIAuthTask(
			boolean persistent,
			AuthType authType,
			Bundle authParams,
			TaskListener taskListener) {

		super(persistent, taskListener);

		mAuthType = authType;
		mAuthParams = authParams;
	}

	@Override
	public void run() {

		CoreApp core = CoreApp.getInstance();

		if (!core.isConnected()) {
			dispatchRequestResponse(SystemRequestHandler.RequestResponse.NO_CONNECTIVITY);

		} else {
			final User user = User.getInstance();
			final API api = API.getInstance();

			switch(mAuthType) {

			case LOGIN:
				if (isAPIRequestPossible(true)) {
					api.authenticate(
							mAuthParams.getString(PARAM_ID),
							mAuthParams.getString(PARAM_SECRET),
							mAPIListener);
				}
				break;

			case REGISTER:
				if (isAPIRequestPossible(true)) {
					api.register(
							mAuthParams.getString(PARAM_ID),
							mAuthParams.getString(PARAM_NAME),
							mAuthParams.getString(PARAM_SECRET),
							mAPIListener);
				}
				break;

			case OAUTH_WITH_SERVICE:
				if (isAPIRequestPossible(true)) {
					api.authenticateWithService(
							mAuthParams.getString(PARAM_ID),
							mAuthParams.getString(PARAM_SECRET),
							mAPIListener);
				}
				break;

			case USER_SETTINGS:
				// Passes false here, while the three credential cases pass true.
				if (isAPIRequestPossible(false)) {
					api.userSettings(user.getToken(), mAPIListener);
				}
				break;
			}
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			// Both failure paths go to onAPIError: an error reply, and an exception raised while
			// storing the auth data.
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
