/*
 * Preview content whose location and size come from a nested "thumb" object, or from "normal" when
 * no thumb exists. It inherits the image rule that its preview path is its own file.
 */
package com.garraren.core.model;

import com.garraren.core.CoreApp;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingContentPreview extends RecordingContentImage {
	@SuppressWarnings("unused")
	private final String TAG = "Spool" + RecordingContentPreview.class.getSimpleName();
	
	public static final String DATA_THUMB = "thumb";
	public static final String DATA_NORMAL = "normal";
	
	protected RecordingContentPreview(Recording recording, String id, JSONObject data) {
		super(recording, id, data);
	}

	/**
	 * A thumb without a url throws, and the logged exception leaves NO_LOCATION instead of falling
	 * back to normal.
	 */
	@Override
	public String getRemoteLocation() {
		String location = NO_LOCATION;
		
		try {
			if (mData.has(DATA_THUMB)) {
				JSONObject thumb = mData.getJSONObject(DATA_THUMB);
				
				location = thumb.getString(DATA_REMOTE_LOCATION);
			} else if (mData.has(DATA_NORMAL)) {
				JSONObject normal = mData.getJSONObject(DATA_NORMAL);
				
				location = normal.getString(DATA_REMOTE_LOCATION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return location;
	}
	
	/**
	 * A thumb without a size key yields 0 rather than falling back to normal; the top-level size
	 * that setLocalCopyStats writes is ignored here.
	 */
	@Override
	public long getContentLength() {
		long length = 0;
	
		try {
			if (mData.has(DATA_THUMB)) {
				JSONObject thumb = mData.getJSONObject(DATA_THUMB);
				
				length = thumb.getLong(DATA_CONTENT_LENGTH);
			} else if (mData.has(DATA_NORMAL)) {
				JSONObject normal = mData.getJSONObject(DATA_NORMAL);
				
				length = normal.getLong(DATA_CONTENT_LENGTH);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return length;
	}
}
