/*
 * Copies one cursor row for expiring downloads: uuid, creation time and downloaded bytes, plus a
 * running total that the caller chains by passing in the previous row's cumulative value.
 */
package com.garraren.core.model;

import android.database.Cursor;

public class RecordingExpirationData {
	private static final String TAG = "Spool" + RecordingExpirationData.class.getSimpleName();
	
	private final String mUuid;
	private final long mCreatedAt;
	private final long mExpirableBytes;
	private final long mCumulativeExpirableBytes;
	
	/**
	 * Rows of 100 and 250 bytes, built with prevCumulative 0 and then 100, give totals of 100 and
	 * 350.
	 */
	public RecordingExpirationData(Cursor c, long prevCumulative) {
		mUuid = Recording.getUuid(c);
		mCreatedAt = Recording.getCreatedAt(c);
		mExpirableBytes = Recording.getTotalDownloadedLength(c);
		mCumulativeExpirableBytes = mExpirableBytes + prevCumulative;
	}

	public String getUuid() {
		return mUuid;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public long getExpirableBytes() {
		return mExpirableBytes;
	}
	
	public long getCumulativeExpirableBytes() {
		return mCumulativeExpirableBytes;
	}
}
