/*
 * Pulls the server's change log from just after the user's last sync id and applies it entry by
 * entry. run requests up to 100 entries; onAPIComplete queues them as LogEvents and starts
 * processNextPulledLogEvent. That method skips events that need no sync, launches one task per
 * remaining event and continues from that task's LogEventListener. Each consumed event advances
 * the user's last sync id, so progress is kept if the chain stops midway. An emptied queue
 * schedules another SERVER_LOG step; when no request or processing starts, the scheduled download
 * is restarted instead.
 */
package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.Action;
import com.garraren.core.model.User;
import com.garraren.core.orm.ActionORM;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APISyncServerLogTask extends APITask implements APITaskListener.APIListenerCallback
{
	public static final String TAG = "Spool" + APISyncServerLogTask.class.getSimpleName();

	/**
	 * Events from one response in log order; the head is the event in progress and is removed only
	 * when consumed.
	 */
	private final Queue<LogEvent> mPulledLog;

	public APISyncServerLogTask( boolean auto, TaskListener listener )
	{
		super( auto, listener );
		mPulledLog = new ConcurrentLinkedQueue<LogEvent>();
	}

	@Override
	public void run()
	{
		boolean userLogSyncDispatched = false;

		if( isAPIRequestPossible( false ) )
		{
			User user = User.getInstance();
			// Asks for 100 entries starting just past the last applied id; for example, last id 41
			// starts at 42.
			API.getInstance().userLog( user.getToken(), user.getLastSyncId() + 1, 100, mAPIListener );

			userLogSyncDispatched = true;
		}

		if( userLogSyncDispatched == false )
			TaskService.getInstance().restartScheduledDownload( true );
	}

	@Override
	public void onAPIComplete( boolean success, JSONObject response )
	{
		boolean logEventsProcessed = false;

		try
		{
			if( success == false )
			{
				onAPIError( response );
			}
			else
			{
				storePulledLogEvents( response );

				if( mPulledLog.size() > 0 )
				{
					processNextPulledLogEvent();
					logEventsProcessed = true;
				}
			}
		}
		catch( Exception ex )
		{
			onAPIError( ex );
		}
		finally
		{
			if( logEventsProcessed == false )
				TaskService.getInstance().restartScheduledDownload( true );
		}
	}

	private void storePulledLogEvents( JSONObject response ) throws JSONException
	{
		JSONArray collection = response.getJSONArray( "collection" );
		// Each entry's sync id is start plus its index, so start 42 numbers the entries 42, 43, 44
		// and so on.
		int startId = response.getInt( "start" );
		for( int i = 0; i < collection.length(); i++ )
		{
			JSONObject jsonPoint = collection.getJSONObject( i );
			if( mPulledLog.offer( new LogEvent( jsonPoint.getString( "r" ), jsonPoint.getString( "a" ), startId + i ) ) == false )
				break;
		}
	}

	private void processNextPulledLogEvent()
	{
		LogEvent logEvent = findNextEventToProcess();
		if( logEvent != null )
		{
			String recordingUuid = logEvent.mRecordingUuid;
			String action = logEvent.mAction;
			Action.ActionType actionType = ActionORM.getInstance().lookupActionType( action );

			// State changes re-fetch the recording's status, a destroy removes it locally, and a
			// settings change re-authenticates for user settings. Each task gets a
			// LogEventListener, so the next event starts only after that task completes.
			switch( actionType )
			{
			case ENQUEUE:
			case MARK_READ:
			case FAVORITE:
			case ARCHIVE:
			case CHANGE:
			case UNFAVORITE:
			case UNARCHIVE:
			case VISIBILITY:
				TaskService.getInstance().addTask( new APIStatusRecordingTask( true, recordingUuid, new LogEventListener( logEvent ) ) );
				break;
			case DESTROY:
				TaskService.getInstance().addTask( new ActionRecordingDestroyTask( true, recordingUuid, System.currentTimeMillis(), new LogEventListener( logEvent ) ) );
				break;
			case SETTINGS_CHANGED:
				TaskService.getInstance().addTask( new APIAuthTask( true, APIAuthTask.AuthType.USER_SETTINGS, null, new LogEventListener( logEvent ) ) );
				break;
			default:
				// Unhandled types are consumed at once and the method recurses to the next event,
				// one level per such event.
				consumeLastTransactionLogEvent( logEvent );
				processNextPulledLogEvent();
				break;
			}
		}
		else
		{
			// Every pulled event has been consumed or skipped, so another SERVER_LOG step fetches
			// the next batch.
			TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.SERVER_LOG, null );
		}
	}

	private LogEvent findNextEventToProcess()
	{
		LogEvent foundEvent = null;

		while( mPulledLog.size() > 0 )
		{
			LogEvent event = mPulledLog.peek();
			String recordingUuid = event.mRecordingUuid;
			int logTransactionSyncId = event.mSyncId;

			// Events with an empty uuid are always processed; others only when shouldSyncRecording
			// accepts that sync id. Rejected events are consumed, so the last sync id still moves
			// past them.
			if( "".equals( recordingUuid ) || RecordingORM.getInstance().shouldSyncRecording( recordingUuid, logTransactionSyncId ) )
			{
				foundEvent = event;
				break;
			}

			consumeLastTransactionLogEvent( event );
		}

		return foundEvent;
	}

	private void consumeLastTransactionLogEvent( LogEvent logEvent )
	{
		// The sync id is recorded before the head is removed, so later requests start after this
		// event.
		User.getInstance().setLastSyncId( logEvent.mSyncId );
		mPulledLog.poll();
	}

	private static class LogEvent
	{
		String mRecordingUuid;
		String mAction;
		int mSyncId;

		public LogEvent( String recordingUuid, String action, int syncId )
		{
			mRecordingUuid = recordingUuid;
			mAction = action;
			mSyncId = syncId;
		}
	}

	private class LogEventListener implements TaskListener
	{
		/**
		 * Set by onError; onComplete then leaves the event at the head and stops the chain, so its
		 * id is not recorded and the next pull fetches it again.
		 */
		private boolean mActionFailed = false;
		private final LogEvent mLogEvent;

		public LogEventListener( LogEvent logEvent )
		{
			mLogEvent = logEvent;
		}

		@Override
		public void onStart()
		{
		}

		@Override
		public void onComplete()
		{
			if( mActionFailed == false )
			{
				consumeLastTransactionLogEvent( mLogEvent );
				processNextPulledLogEvent();
			}
		}

		@Override
		public void onError( Exception ex )
		{
			mActionFailed = true;
		}
	};
}
