/*
 * Wraps one memo whose fields live in a JSON object, either given directly or parsed from a
 * database row's "data" column. Each getter reads one key from that object and catches read
 * errors. Numeric reads fall back to 0 and string reads fall back to an empty string when the key
 * is missing or unreadable. getType maps the "type" string through MemoORM. getCreatedAt parses
 * the "ts" string with the API's shared date format into epoch milliseconds.
 */
package com.garraren.core.model;

import android.database.Cursor;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.orm.MemoORM;

import org.json.JSONException;
import org.json.JSONObject;

public class Memo {

	private static final String TAG = "Spool"+Memo.class.getName();

	public static final String NO_FRIEND_UUID = "";
	public static final String NO_FRIEND_SPOOL_ID = "";	
	public static final String NO_FRIEND_NAME = "";
	public static final String NO_MESSAGE = "";

	public static final String DATA_UUID =
			"id";

	public static final String DATA_CREATED_AT =
			"ts";

	public static final String DATA_TYPE =
			"type";

	public static final String DATA_FRIEND_UUID =
			"friend_uuid";

	public static final String DATA_FRIEND_SPOOL_ID =
			"sid";

	public static final String DATA_FRIEND_FACEBOOK_ID =
			"fid";

	public static final String DATA_FRIEND_NAME =
			"name";

	public static final String DATA_MESSAGE =
			"message";

	public static final String DATA_RECORDING_UUID =
			"uuid";

	public enum MemoType {
		UNKNOWN,
		FRIENDS_JOINED,
		THANKS_SENT,
		RECORDING_FINISHED,
		RECORDING_SENT
	}

	private JSONObject mData;

	public Memo(Cursor c) {
		mData = getData(c);
	}

	public Memo(JSONObject data) {
		mData = data;
	}

	/**
	 * Unlike the string getters, this has no has() check, so a memo without "type" logs a stack
	 * trace before returning UNKNOWN.
	 */
	public MemoType getType() {

		MemoType memoType = MemoType.UNKNOWN;

		try {

			String type = mData.getString(DATA_TYPE);
			memoType = MemoORM.getInstance().lookupMemoType(type);

		} catch(JSONException e) {
			CoreApp.printStackTrace(e);
			memoType = MemoType.UNKNOWN;
		}

		return memoType;
	}

	/**
	 * A missing or non-numeric "id" logs a stack trace and returns 0.
	 */
	public long getUuid() {

		long id = 0;

		try {
			id = mData.getLong(DATA_UUID);
		} catch(JSONException e) {
			CoreApp.printStackTrace(e);
			id = 0;
		}

		return id;
	}

	public long getCreatedAt() {

		long date = 0;

		try {

			String createdAt = mData.getString(DATA_CREATED_AT);
			// A parse failure is caught by the broad Exception catch and gives 0, the same result
			// as a missing key.
			date = API.getInstance().getDateFormat().parse(createdAt).getTime();

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			date = 0;
		}

		return date;
	}

	public JSONObject getData() {
		return mData;
	}

	public String getRecordingUuid() {

		String uuid = "";

		try {

			if(mData.has(DATA_RECORDING_UUID)) {
				uuid = mData.getString(DATA_RECORDING_UUID);
			}

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			uuid = "";
		}

		return uuid;
	}

	public String getFriendUuid() {

		String uuid = "";

		try {

			if(mData.has(DATA_FRIEND_UUID)) {
				uuid = mData.getString(DATA_FRIEND_UUID);
			}

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			uuid = "";
		}

		return uuid;
	}
	
	public String getFriendFacebookId() {

		String fid = "";

		try {

			if(mData.has(DATA_FRIEND_FACEBOOK_ID)) {
				fid = mData.getString(DATA_FRIEND_FACEBOOK_ID);
			}

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			fid = "";
		}

		return fid;
	}

	public String getFriendName() {

		String name = "";

		try {

			if(mData.has(DATA_FRIEND_NAME)) {
				name = mData.getString(DATA_FRIEND_NAME);
			}

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			name = "";
		}

		return name;
	}

	public String getMessage() {

		String msg = "";

		try {

			if(mData.has(DATA_MESSAGE)) {
				msg = mData.getString(DATA_MESSAGE);
			}

		} catch(Exception e) {
			CoreApp.printStackTrace(e);
			msg = "";
		}

		return msg;
	}

	/**
	 * Works the same way as Action.getData: a null or malformed column yields an empty object.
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
	 * Reads the separate "type" column as an ordinal, so 3 gives RECORDING_FINISHED. This column
	 * is independent of the "type" string inside the data, which is what getType uses.
	 */
	public static MemoType getMemoType(Cursor c) {
		int index = c.getColumnIndex("type");
		int type = c.getInt(index);
		return MemoType.values()[type];
	}

}
