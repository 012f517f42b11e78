/*
 * Video content that takes its remote location and size from the "mp4" transcoding entry and keeps
 * duration and playhead position in the top-level data. The playhead is a device-only key that
 * keepLocalState carries over to a refreshed copy.
 */
package com.garraren.core.model;

import com.garraren.core.CoreApp;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingContentVideo extends RecordingContent {
	private final String TAG = "Spool" + RecordingContentVideo.class.getSimpleName();
	// Data keys
	public static final String DATA_DURATION = "duration";
	public static final String DATA_PLAYHEAD_POSITION = "position";
	
	protected RecordingContentVideo(Recording recording, String id, JSONObject data) {
		super(recording, id, data);
	}

	/**
	 * With no mp4 entry, or one without a url, this returns NO_LOCATION and hasRemoteCopy is
	 * false.
	 */
	@Override
	public String getRemoteLocation() {
		String location = NO_LOCATION;
		
		try {
			JSONObject mp4 = getTranscoding("mp4");
			
			if (mp4.has(DATA_REMOTE_LOCATION)) {
				location = mp4.getString(DATA_REMOTE_LOCATION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return location;
	}
	
	/**
	 * Reads the size from the mp4 entry, so the top-level size written by setLocalCopyStats does
	 * not affect this value.
	 */
	@Override
	public long getContentLength() {
		long length = 0;
	
		try {
			JSONObject mp4 = getTranscoding("mp4");
			
			if (mp4.has(DATA_CONTENT_LENGTH)) {
				length = mp4.getLong(DATA_CONTENT_LENGTH);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return length;
	}
	
	/**
	 * Zero when absent; a non-numeric value is logged and also gives 0.
	 */
	public long getDuration() {
		long duration = 0;
		
		try {
			if (mData.has(DATA_DURATION)) {
				duration = mData.getLong(DATA_DURATION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return duration;
	}
	
	/**
	 * Returns 0 until setPlayheadPosition stores a value; the value is stored without any range
	 * check.
	 */
	public int getPlayheadPosition() {
		int pos = 0;
		
		try {
			if (mData.has(DATA_PLAYHEAD_POSITION)) {
				pos = mData.getInt(DATA_PLAYHEAD_POSITION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return pos;
	}
	
	public void setPlayheadPosition(int pos) {
		try {
			mData.put(DATA_PLAYHEAD_POSITION, pos);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
}
