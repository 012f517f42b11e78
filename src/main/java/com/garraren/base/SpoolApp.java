/*
 * Application subclass that sets up shared singletons at startup and shows each refused system
 * request as a toast at most once. postSystemUpdate asks SystemRequestHandler whether an API
 * request may run and, for signed-in users, whether auto-download may run. Any unapproved answer
 * goes to postUpdate, which records shown responses in mSentSystemUpdates. That set is created in
 * onCreate, so postSystemUpdate must not run before onCreate.
 */
package com.garraren.base;

import android.content.Context;
import android.widget.Toast;

import com.garraren.base.font.CustomFont;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.CoreApp;
import com.garraren.core.download.DownloadRequest.RequestType;
import com.garraren.core.model.User;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.SystemRequestHandler.RequestResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SpoolApp extends CoreApp {

	private static final String TAG = SpoolApp.class.getSimpleName();
	
	private Set<RequestResponse> mSentSystemUpdates;
	
	@Override
    public void onCreate() {
    	super.onCreate();
        UserRequestHandler.getInstance();
        CustomFont.getInstance();
        mSentSystemUpdates = Collections.synchronizedSet(new HashSet<RequestResponse>());
    }
	
	@Override
	public int getNotificationIcon() {
		return R.drawable.ic_notification;
	}
	
    public void postSystemUpdate(Context context) {
    
    	// Signed-out users may use the API in shadow mode; signed-in users may not.
    	boolean shadowUseAllowed = !User.getInstance().isAuthenticated();
    	
    	RequestResponse apiResponse = SystemRequestHandler.canMakeAPIRequest(true, shadowUseAllowed);
    
        if (apiResponse != RequestResponse.API_REQUEST_APPROVED)
        {
        	postUpdate(context, apiResponse);
        }
        else if (!shadowUseAllowed)
        {
        	// Reached only for a signed-in user whose API request was approved; signed-out users
        	// skip the download check.
        	RequestResponse downloadResponse = SystemRequestHandler.canDownload(RequestType.AUTODOWNLOAD);
        	
            if (downloadResponse != RequestResponse.DOWNLOAD_REQUEST_APPROVED)
            {
            	postUpdate(context, downloadResponse);
            }		
        }
    }
    
	// Each response is shown to the user only once
	private void postUpdate(Context context, RequestResponse response)
	{
    	// The lock makes the contains-then-add pair atomic, so two threads posting the same
    	// response show a single toast.
    	synchronized(mSentSystemUpdates)
    	{
	    	if (!mSentSystemUpdates.contains(response))
	    	{
	    		SpoolToast.postToast(context, SystemRequestHandler.getResponseString(response), Toast.LENGTH_LONG);
		    	mSentSystemUpdates.add(response);	
	    	}
    	}
	}
}
