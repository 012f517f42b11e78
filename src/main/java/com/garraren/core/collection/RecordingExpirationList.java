/*
 * Collects recording expiration data from cursor rows, skipping any uuid already added, and keeps
 * a running byte total. Each new entry is built from the total so far, and its cumulative bytes
 * become the new total, so entries hold running sums in insertion order. getExpirableBytesBefore
 * returns the running sum of the last entry created before a timestamp.
 */
package com.garraren.core.collection;

import android.database.Cursor;

import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingExpirationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class RecordingExpirationList
{
	private static final String TAG = "Spool" + RecordingExpirationList.class.getSimpleName();
	
	/**
	 * Uuids already added, used to reject duplicate rows.
	 */
	private final HashSet<String> mExpirationDataIds = new HashSet<String>();
	private final ArrayList<RecordingExpirationData> mExpirationData = new ArrayList<RecordingExpirationData>();
	private long mCumulativeExpirableBytes = 0;
	
	public RecordingExpirationList()
	{
	}
	
	public void addExpirationDataFromCursor(Cursor c)
	{
		String uuid = Recording.getUuid(c);
		if(!mExpirationDataIds.contains(uuid))
		{
			// The running total goes into the new entry, and that entry's cumulative bytes then
			// replace the total.
			RecordingExpirationData expirationData = new RecordingExpirationData(c, mCumulativeExpirableBytes);
			mCumulativeExpirableBytes = expirationData.getCumulativeExpirableBytes();
			mExpirationData.add(expirationData);
			mExpirationDataIds.add(uuid);
		}
	}
	
	public Collection<RecordingExpirationData> getExpirationData()
	{
		return mExpirationData;
	}

	/// Returns the total expirable bytes of the entire collection of recording
	/// expiration data
	public long getExpirableBytes()
	{
		return mCumulativeExpirableBytes;
	}
	
	/// Returns the total expirable bytes up until a particular timestamp.
	public long getExpirableBytesBefore(long createdBefore)
	{
		long expirableBytes = 0;
		
		// The backward scan stops at the last entry created before the cutoff; for example,
		// entries created at 1, 2 and 3 with running sums 10, 30 and 60 give 30 for cutoff 3, and
		// 0 when no entry qualifies.
		for(int i = mExpirationData.size() - 1; i >= 0; i--)
		{
			RecordingExpirationData recording = mExpirationData.get(i);
			if(recording.getCreatedAt() < createdBefore)
			{
				expirableBytes = recording.getCumulativeExpirableBytes();
				break;
			}
		}
		
		return expirableBytes;
	}
}
