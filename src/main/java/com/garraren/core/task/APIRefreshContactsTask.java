/*
 * Refreshes one kind of contact list, chosen at construction. Email contacts are read from the
 * device and replace the stored EM contacts at once, while Facebook contacts are requested through
 * FacebookAPI and replaced when the reply reaches onAPIComplete. The static helpers are shared
 * with APIRefreshAllContactsTask.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.Contact;
import com.garraren.core.orm.ContactORM;
import com.garraren.core.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRefreshContactsTask extends APITask {

	public static final String TAG = "Spool" + APIRefreshContactsTask.class.getSimpleName();

	private final Contact.ContactType mType;


	public APIRefreshContactsTask(
			boolean persistent,
			Contact.ContactType contactType,
			TaskListener taskListener) {

		super(persistent, taskListener);

		mType = contactType;
	}

	@Override
	public void run() {

		// Any type other than EM and FB does nothing here.
		switch (mType) {

		case EM:
			refreshEmailContacts();
			break;

		case FB:
			if (!isAPIRequestPossible(false)) {
				// do nothing
			} else {
				refreshFacebookContacts(mAPIListener);
			}
			break;
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			switch (mType) {

			case FB:
				processFacebookContacts(json);
				break;

			case GO:
				processFacebookContacts(json);
				break;
			}

		} catch (Exception e) {
			onAPIError(e);
		}
	}

	public static void refreshEmailContacts() {
		final CoreApp context = CoreApp.getInstance();
		ContactORM.getInstance().replaceContacts(
				Contact.ContactType.EM, Utils.getEmailContacts(context));
	}

	public static void refreshFacebookContacts(APITaskListener listener) {
		FacebookAPI.getInstance().refreshFriends(listener);
	}

	/**
	 * Returns true only when the reply has no "error" key and the FB contacts were replaced.
	 * Otherwise the reply goes to FacebookAPI's error handler and false is returned. A
	 * JSONException propagates to the caller.
	 */
	public static boolean processFacebookContacts(JSONObject json) throws JSONException {

		boolean success = false;

		if (!json.has("error")) {
			ContactORM.getInstance().replaceContacts(
					Contact.ContactType.FB, FacebookAPI.getInstance().getContacts(json));

			success = true;

		} else {
			FacebookAPI.getInstance().handleAPIError(json);
		}

		return success;
	}
}
