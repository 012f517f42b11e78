/*
 * Pages recordings from the server into the local store, one request per run, then hands control
 * back to the scheduled sync. run picks a direction from mSinceId: if it equals the newest local
 * recording's uuid it asks for newer recordings (passing 0), otherwise for older ones (passing
 * -50). onAPIComplete saves the returned page and compares the local count with the server's
 * total. It then either schedules another LIST step with a new cursor or moves on to the
 * SERVER_LOG step.
 */
package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APISyncListTask extends APITask implements APITaskListener.APIListenerCallback
{
	public static final String TAG = "Spool" + APISyncListTask.class.getSimpleName();

	/**
	 * Recording uuid the list request is anchored to; a null argument defaults it to the newest
	 * local recording, so a task without a cursor asks for newer items.
	 */
	private final String mSinceId;

	public APISyncListTask( boolean auto, String sinceId, TaskListener listener )
	{
		super( auto, listener );
		mSinceId = ( sinceId == null ) ? RecordingORM.getInstance().getRecordingUuidWithNewestCreationDate() : sinceId;
	}

	@Override
	public void run()
	{
		boolean syncListDispatched = false;

		if( isAPIRequestPossible( false ) )
		{
			String newestRecordingId = RecordingORM.getInstance().getRecordingUuidWithNewestCreationDate();
			if( mSinceId.equals( newestRecordingId ) )
			{
				// at newest recordings, get newer ones
				API.getInstance().list( User.getInstance().getToken(), mSinceId, 0, mAPIListener );
			}
			else
			{
				// load previous recordings
				API.getInstance().list( User.getInstance().getToken(), mSinceId, -50, mAPIListener );
			}

			syncListDispatched = true;
		}

		// When no request could be made, the sync chain still advances to SERVER_LOG instead of
		// stopping here.
		if( !syncListDispatched )
			TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.SERVER_LOG, null );
	}

	@Override
	public void onAPIComplete( boolean success, JSONObject response )
	{
		boolean syncListDispatched = false;

		try
		{
			if( success )
			{
				// An empty store before saving means this is the first page, so the server's
				// sync_id is stored here and the server-log sync later starts just after it.
				if( RecordingORM.getInstance().getNumRecordings() == 0 )
				{
					User.getInstance().setLastSyncId( response.getInt( "sync_id" ) );
					User.getInstance().setLatestRecordingOnInstall( System.currentTimeMillis() );
				}

				List<Recording> recordingList = RecordingORM.getInstance().createRecordings( response );
				for( Recording r : recordingList )
					r.checkLocalCopy();
				int numRecordingsSaved = RecordingORM.getInstance().saveRecordings( recordingList );

				long numRecordingsInList = RecordingORM.getInstance().getNumRecordings();
				long numServerRecordings = response.getJSONObject( "all" ).getLong( "total" );

				if( numRecordingsInList < numServerRecordings )
				{
					// A full page of 50 suggests more older pages, so the next cursor is the uuid
					// of the last item in the response. For example, with 120 on the server and 50
					// stored, LIST runs again from that uuid.
					if( numRecordingsSaved == 50 )
					{
						JSONArray collection = response.getJSONArray( "collection" );
						String sinceId = collection.getJSONObject( collection.length() - 1 ).getString( "uuid" );

						TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.LIST, sinceId );
						syncListDispatched = true;
					}
					else
					{
						// On a short page the oldest stored recording becomes the cursor; it is
						// only dispatched if it differs from the current one, so the same page is
						// not requested over and over.
						String sinceId = RecordingORM.getInstance().getRecordingUuidWithOldestCreationDate();
						if( mSinceId.equals( sinceId ) == false )
						{
							TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.LIST, sinceId );
							syncListDispatched = true;
						}
					}
				}
			}
			else
			{
				onAPIError( response );
			}
		}
		catch( Exception ex )
		{
			onAPIError( ex );
		}
		finally
		{
			// Runs on every path, including error responses and exceptions, so the chain moves on
			// to SERVER_LOG whenever no further LIST step was scheduled.
			if( syncListDispatched == false )
				TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.SERVER_LOG, null );
		}
	}
}
