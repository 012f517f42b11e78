/*
 * Replays locally queued user actions to the server one at a time, oldest first. run loads the
 * oldest Action into mAction, reads its optional JSON fields and calls the matching API endpoint
 * with mAPIListener. onAPIComplete stores any recording returned by an enqueue and deletes that
 * action. It then schedules another LOCAL_LOG step while actions remain or, if requested, a LIST
 * step. mAction is the state shared between the two methods: it is set in run and read in
 * onAPIComplete.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.ActionORM;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;

import org.json.JSONException;
import org.json.JSONObject;

public class APISyncLocalLogTask extends APITask implements APITaskListener.APIListenerCallback
{
	public static final String TAG = "Spool" + APISyncLocalLogTask.class.getSimpleName();

	/**
	 * Whether emptying the action queue should end by scheduling a LIST sync; when false the chain
	 * stops after the last action.
	 */
	private final boolean mSyncListWhenFinished;

	/**
	 * Action whose request is in flight; onAPIComplete reads its type and number and deletes it by
	 * that number.
	 */
	private Action mAction;

	public APISyncLocalLogTask( boolean auto, boolean syncListWhenFinished, TaskListener taskListener )
	{
		super( auto, taskListener );
		mSyncListWhenFinished = syncListWhenFinished;
	}

	@Override
	public void run()
	{
		User user = User.getInstance();

		try
		{
			if( isAPIRequestPossible( false ) )
			{
				mAction = ActionORM.getInstance().getOldestAction();
				if( mAction != null )
				{
					JSONObject actionData = mAction.getData();

					// A missing createdAt is sent as 0.
					long actionCreatedAt = 0;
					if( actionData.has( "createdAt" ) )
						actionCreatedAt = actionData.getLong( "createdAt" );

					String recordingUuid = null;
					if( actionData.has( "recordingUuid" ) )
						recordingUuid = actionData.getString( "recordingUuid" );

					switch( mAction.getType() )
					{
					case ENQUEUE:
					{
						String enqueueUrl = null;
						if( actionData.has( "url" ) )
							enqueueUrl = actionData.getString( "url" );
						String enqueueVisibility = null;
						if( actionData.has( "visibility" ) )
							enqueueVisibility = actionData.getString( "visibility" );
						String enqueueMessage = null;
						if( actionData.has( "message" ) )
							enqueueMessage = actionData.getString( "message" );

						// An enqueue with a recording uuid re-spools that recording; otherwise the
						// URL is enqueued with "record"; with neither, no call is made.
						if( recordingUuid != null )
							API.getInstance().respool( user.getToken(), user.getEnqueueKey(), recordingUuid, enqueueVisibility, enqueueMessage, mAPIListener );
						else if( enqueueUrl != null )
							API.getInstance().enqueue( user.getToken(), user.getEnqueueKey(), enqueueUrl, "record", enqueueVisibility, enqueueMessage, mAPIListener );
					}
						break;
					case MARK_READ:
						API.getInstance().markRead( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case FAVORITE:
						API.getInstance().favorite( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case ARCHIVE:
						API.getInstance().archive( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case UNFAVORITE:
						API.getInstance().unfavorite( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case UNARCHIVE:
						API.getInstance().unarchive( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case DESTROY:
						API.getInstance().destroy( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case BATCH:
						// Batch fields default to empty strings, while the enqueue and visibility
						// fields default to null.
						String batchMessage = "";
						if( actionData.has( "message" ) )
							batchMessage = actionData.getString( "message" );
						String batchFacebookContacts = "";
						if( actionData.has( "facebookContacts" ) )
							batchFacebookContacts = actionData.getString( "facebookContacts" );
						String batchEmailContacts = "";
						if( actionData.has( "emailContacts" ) )
							batchEmailContacts = actionData.getString( "emailContacts" );

						API.getInstance().batch( user.getToken(), recordingUuid, batchMessage, batchFacebookContacts, batchEmailContacts, actionCreatedAt, mAPIListener );
						break;
					case THANKS:
						API.getInstance().thanks( user.getToken(), recordingUuid, actionCreatedAt, mAPIListener );
						break;
					case VISIBILITY:
						String visibility = null;
						if( actionData.has( "visibility" ) )
							visibility = actionData.getString( "visibility" );
						String visibilityMessage = null;
						if( actionData.has( "message" ) )
							visibilityMessage = actionData.getString( "message" );

						API.getInstance().setVisibility( user.getToken(), recordingUuid, visibility, visibilityMessage, mAPIListener );
						break;
					// Other action types send nothing.
					default:
						break;
					}
				}
				else if( mSyncListWhenFinished )
				{
					TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.LIST, null );
				}
			}
		}
		catch( JSONException ex )
		{
			// JSON read errors are only logged; the action stays queued because deletion happens
			// only in onAPIComplete.
			CoreApp.printStackTrace( ex );
		}
	}

	@Override
	public void onAPIComplete( boolean success, JSONObject response )
	{
		try
		{
			// Reporting an error does not stop the steps below, so the action is still deleted and
			// the chain continues.
			if( success == false )
				onAPIError( response );

			switch( mAction.getType() )
			{
			case ENQUEUE:
			{
				// The server's enqueue response may include the created recording, which is stored
				// locally straight away.
				if( response.has( "recording" ) )
				{
					JSONObject recordingJSON = response.getJSONObject( "recording" );
					Recording recording = RecordingORM.getInstance().createRecording( -1, recordingJSON );
					RecordingORM.getInstance().saveRecording( recording );
				}
			}
				break;
			default:
				break;
			}

			// Deleting only after the response is handled means an exception before this point
			// leaves the action queued for a later run.
			ActionORM.getInstance().deleteAction( mAction.getNumber() );

			// check for more actions, and execute them next. otherwise, get updated list
			if( ActionORM.getInstance().getNumActions() > 0 )
				TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.LOCAL_LOG, null );
			else if( mSyncListWhenFinished )
				TaskService.getInstance().restartScheduledSync( false, ScheduledSyncTask.SyncStep.LIST, null );
		}
		catch( Exception ex )
		{
			onAPIError( ex );
		}
	}
}
