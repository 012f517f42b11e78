/*
 * Refreshes email contacts from the device and then Facebook contacts through the API in one task.
 * The refresh time is recorded in User only when no step has been marked failed. mCurrRefreshType
 * tells onAPIComplete which refresh a reply belongs to, and mRefreshFailed collects failures from
 * run, the reply and onAPIError.
 */
package com.garraren.core.task;

import com.garraren.core.model.Contact;
import com.garraren.core.model.User;

import org.json.JSONObject;

public class APIRefreshAllContactsTask extends APITask {

	public static final String TAG = "Spool" + APIRefreshAllContactsTask.class.getSimpleName();

	private Contact.ContactType mCurrRefreshType;
	private boolean mRefreshFailed = false;


	public APIRefreshAllContactsTask(boolean persistent, TaskListener taskListener) {

		super(persistent, taskListener);
	}

	@Override
	public void run() {

		// The email refresh takes no listener, so no reply comes back for it and it never sets
		// mRefreshFailed.
		mCurrRefreshType = Contact.ContactType.EM;
		APIRefreshContactsTask.refreshEmailContacts();

		mCurrRefreshType = Contact.ContactType.FB;
		if (!isAPIRequestPossible(false)) {
			// skipped, so not refreshed: tried again on the next refresh
			mRefreshFailed = true;
		} else {
			APIRefreshContactsTask.refreshFacebookContacts(mAPIListener);
		}

		if (!mRefreshFailed) {
			// only set refresh timestamp if everything succeeded
			User.getInstance().setContactsRefreshedAt(System.currentTimeMillis());
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		boolean success = true;

		try {
			switch (mCurrRefreshType) { // the completed type

			case FB:
				success = APIRefreshContactsTask.processFacebookContacts(json);
				break;
			}

		} catch (Exception e) {
			onAPIError(e);
			success = false;

		} finally {
			// Once set, mRefreshFailed stays true; a later success cannot clear it.
			mRefreshFailed = mRefreshFailed || !success;
		}
	}

	@Override
	public void onAPIError(Exception ex) {

		// the friends request failed without an answer
		mRefreshFailed = true;
		super.onAPIError(ex);
	}
}
