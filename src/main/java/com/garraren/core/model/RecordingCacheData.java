/*
 * Copies one cursor row into an immutable snapshot of a recording's uuid, creation time, total
 * content length and cache status, using Recording's static cursor readers once at construction.
 */
package com.garraren.core.model;

import android.database.Cursor;

public class RecordingCacheData {
	private static final String TAG = "Spool" + RecordingCacheData.class.getSimpleName();

	private final String mUuid;
	private final long mCreatedAt;
	private final long mContentLength;
	private final Recording.CacheStatus mCacheStatus;
	
	public RecordingCacheData(Cursor c) {
		mUuid = Recording.getUuid(c);
		mCreatedAt = Recording.getCreatedAt(c);
		mContentLength = Recording.getTotalContentLength(c);
		mCacheStatus = Recording.getCacheStatus(c);
	}

	public String getUuid() {
		return mUuid;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public long getContentLength() {
		return mContentLength;
	}

	public Recording.CacheStatus getCacheStatus() {
		return mCacheStatus;
	}
}
