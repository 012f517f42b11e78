/*
 * Base for tasks that call the API. It builds one APITaskListener bound to itself, which
 * subclasses pass to API calls so that responses return to onAPIComplete or onAPIError. Errors are
 * logged and forwarded to the task's listener. isAPIRequestPossible checks each request with
 * SystemRequestHandler first.
 */
package com.garraren.core.task;

import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.util.SystemRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APITask extends Task implements APITaskListener.APIListenerCallback
{
	public static final String TAG = "Spool" + APITask.class.getSimpleName();

	protected final APITaskListener mAPIListener;

	public APITask( boolean auto, TaskListener listener )
	{
		super( auto, listener );
		mAPIListener = new APITaskListener( this );
	}

	@Override
	public abstract void onAPIComplete( boolean success, JSONObject response );

	@Override
	public void onAPIError( Exception ex )
	{
		CoreApp.printStackTrace( ex );
		if( mTaskListener != null )
			mTaskListener.onError( ex );
	}

	protected void onAPIError( JSONObject response ) throws JSONException
	{
		if( CoreApp.canLog() )
			Log.i( TAG, "JSON has errors: " + response.toString() );
		// Error responses become an Exception whose message is the joined error text from
		// getJSONErrors.
		onAPIError( new Exception( mAPIListener.getJSONErrors( response ) ) );
	}

	protected boolean isAPIRequestPossible( boolean allowShadowUse )
	{
		// Only tasks that are not auto tasks dispatch the refusal reason; auto tasks just get
		// false.
		return isAPIRequestPossible( ( isAutoTask() == false ), allowShadowUse );
	}

	private boolean isAPIRequestPossible( boolean shouldDispatchResponse, boolean allowShadowUse )
	{
		boolean isRequestPossible = false;

		SystemRequestHandler.RequestResponse response = SystemRequestHandler.canMakeAPIRequest( shouldDispatchResponse, allowShadowUse );
		// Only API_REQUEST_APPROVED counts as possible; any other answer returns false.
		if( response == SystemRequestHandler.RequestResponse.API_REQUEST_APPROVED )
			isRequestPossible = true;
		else if( shouldDispatchResponse )
			dispatchRequestResponse( response );

		return isRequestPossible;
	}
}
