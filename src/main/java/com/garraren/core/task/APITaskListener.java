/*
 * Adapts the HTTP layer's string callbacks to APIListenerCallback. The body is parsed as JSON,
 * success is decided by the presence of error keys, and the result is forwarded. Parse failures
 * are routed through onError to onAPIError, as are exceptions thrown by the callback itself.
 */
package com.garraren.core.task;

import com.garraren.core.util.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APITaskListener implements HttpTask.HttpTaskListener
{
	private static final String TAG = "Spool" + APITaskListener.class.getSimpleName();

	private final APIListenerCallback mCallback;

	public APITaskListener( APIListenerCallback callback )
	{
		mCallback = callback;
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onComplete( String response )
	{
		try
		{
			JSONObject jsonResponse = new JSONObject( response );
			// Success is false whenever an "error" or "errors" key exists, whatever its value.
			boolean success = !jsonHasErrors( jsonResponse );
			mCallback.onAPIComplete( success, jsonResponse );
		}
		catch( Exception ex )
		{
			// This also catches exceptions thrown inside onAPIComplete, so a failing callback is
			// reported through onAPIError.
			onError( ex );
		}
	}

	@Override
	public void onError( Exception ex )
	{
		mCallback.onAPIError( ex );
	}

	public boolean jsonHasErrors( JSONObject jsonObject )
	{
		return ( jsonObject.has( "error" ) || jsonObject.has( "errors" ) );
	}

	public String getJSONErrors( JSONObject jsonErrors ) throws JSONException
	{
		String error = "";

		// "error" takes precedence over "errors". A list is joined with ", ", so ["a","b"] gives
		// "a, b"; with neither key the result is an empty string.
		if( jsonErrors.has( "error" ) )
		{
			error = jsonErrors.getString( "error" );
		}
		else if( jsonErrors.has( "errors" ) )
		{
			JSONArray errors = jsonErrors.getJSONArray( "errors" );
			for( int i = 0; i < errors.length(); i++ )
			{
				error += ( errors.get( i ) );
				if( ( i + 1 ) < errors.length() )
					error += ", ";
			}
		}

		return error;
	}

	/**
	 * Receiver for parsed API results; APITask implements it.
	 */
	public interface APIListenerCallback
	{
		public void onAPIComplete( boolean success, JSONObject response );

		public void onAPIError( Exception ex );
	}
}
