/*
 * Logs a BATCH share action. The inherited run only saves the action, built from the base fields
 * plus a message and the contacts split by type. The recordingUuids string fills the base
 * recordingUuid field, so it is sent under the "recordingUuid" key as given.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Action;
import com.garraren.core.model.Contact;
import com.garraren.core.util.Utils;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionShareBatchTask extends ActionTask {

	private final String mMessage;
	private final String mFacebookContacts;
	private final String mEmailContacts;

	public ActionShareBatchTask(boolean isAutoTask, String recordingUuids, String message, Collection<Contact> contacts, long happenedAt, TaskListener taskListener) {
		super(isAutoTask, recordingUuids, happenedAt, taskListener);

		mMessage = message;
		// Contacts are turned into strings at construction, one per type, so later changes to the
		// collection do not reach the logged action.
		mFacebookContacts = Utils.getContactsAsString(Contact.ContactType.FB, contacts);
		mEmailContacts = Utils.getContactsAsString(Contact.ContactType.EM, contacts);
	}
	

	@Override
	protected Action.ActionType getActionType() {
		return Action.ActionType.BATCH;
	}

	@Override
	protected JSONObject getJSONArgs() {

		JSONObject jsonObject = super.getJSONArgs();
		try {
			jsonObject.put("message", mMessage);
			jsonObject.put("facebookContacts", mFacebookContacts);
			jsonObject.put("emailContacts", mEmailContacts);
		} catch(JSONException e) {
			CoreApp.printStackTrace(e);
		}

		return jsonObject;

	}
}
