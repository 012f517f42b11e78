/*
 * Wraps one numbered action whose details live in a JSON object, built either directly or from a
 * database row with "number" and "data" columns. getType reads the "type" string from that object
 * and maps it by exact constant name through getActionType. It falls back to UNKNOWN when the key
 * is missing or unreadable. The DATA_ constants are key names inside that object.
 */
package com.garraren.core.model;

import android.database.Cursor;

import com.garraren.core.CoreApp;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	
	public static final int NO_NUMBER = -1;
	
	public static final String DATA_CREATED_AT = "createdAt";
	
	public static final String DATA_TYPE = "type";
	
	public static final String DATA_MESSAGE = "message";
	public static final String NO_MESSAGE = "";
	
	public static final String DATA_FACEBOOK_CONTACTS = "facebookContacts";
	public static final String DATA_EMAIL_CONTACTS = "emailContacts";
	public static final String NO_CONTACTS = "";
	
	public static final String DATA_SERVICES = "services";
	public static final String NO_SERVICES = "";
	
	public static final String DATA_URL = "url";
	
	public static final String DATA_VISIBILITY = "visibility";
	
	public static final String DATA_SEND_TO_UUID = "sendToUuid";
	public static final String DATA_RECORDING_UUID = "recordingUuid";
	
	public enum ActionType {
		UNKNOWN,
		ENQUEUE,
		MARK_READ,
		FAVORITE,
		ARCHIVE,
		LOCAL_DELETE,
		CHANGE,
		UNFAVORITE,
		UNARCHIVE,
		DESTROY,
		SETTINGS_CHANGED,
		BATCH,
		THANKS,
		VISIBILITY
	}
	
	private final int mNumber;
	private final JSONObject mData;
	
	public Action(int number, JSONObject data) {
		mNumber = number;
		mData = data;
	}
	
	public Action(Cursor c) {
		mNumber = getNumber(c);
		mData = getData(c);
	}
	
	public int getNumber() {
		return mNumber;
	}
	
	public JSONObject getData() {
		return mData;
	}
	
	public ActionType getType() {
		
		ActionType actionType = ActionType.UNKNOWN;
		
		try {
			
			// A missing "type" key yields UNKNOWN without logging. A present name that matches no
			// constant makes valueOf throw IllegalArgumentException, which this catch does not
			// handle.
			if(mData.has(DATA_TYPE)) {
				String type = mData.getString(DATA_TYPE);
				actionType = getActionType(type);
			}
			
		} catch(JSONException e) {
			CoreApp.printStackTrace(e);
			actionType = ActionType.UNKNOWN;
		}
		
		return actionType;
	}
	
	public static int getNumber(Cursor c) {
		int index = c.getColumnIndex("number");
		return c.getInt(index);
	}
	
	/**
	 * Returns an empty object when the data column is null or holds invalid JSON, so the result is
	 * not null on those paths.
	 */
	public static JSONObject getData(Cursor c) {
		
		JSONObject data = new JSONObject();
		
		try {
			
			int index = c.getColumnIndex("data");
			String json = c.getString(index);
			
			if(json != null) {
				data = new JSONObject(json);
			}
			
		} catch(JSONException e) {
			CoreApp.printStackTrace(e);
			data = new JSONObject();
		}
		
		return data;
	}
	
	/**
	 * Matching is exact and case-sensitive: "MARK_READ" gives MARK_READ, while "mark_read" throws.
	 */
	public static ActionType getActionType(String type) {
		return ActionType.valueOf(type); 
	}
}
