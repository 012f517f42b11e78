/*
 * Handles C2DM push callbacks by passing their results to CoreApp. A successful registration saves
 * the registration id, while unregistration and every error expire it. A message whose "payload"
 * extra is "r" starts a memo sync, and any other payload is only logged. The sender is read from a
 * string resource when the service is constructed, so the CoreApp instance must exist by then.
 */
package com.garraren.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMReceiverBaseService;
import com.garraren.core.CoreApp;
import com.garraren.core.R;

import java.io.IOException;

public class C2DMReceiverService extends C2DMReceiverBaseService {
    
    private static final String TAG = "Spool" + C2DMReceiverService.class.getSimpleName();
    
    public C2DMReceiverService() {
        // The sender id comes from the c2dm_sender resource and is passed to the base service.
        super(CoreApp.getInstance().getResources().getString(R.string.c2dm_sender));
    }
    
    @Override
    public void onRegistered(Context context, String registration) throws IOException {
        if (CoreApp.canLog()) {
            Log.i(TAG, "Registered with C2DM server");
        }
        
        CoreApp.getInstance().saveRegistrationId(registration);
    }
    
    @Override
    public void onUnregistered(Context context) {
        if (CoreApp.canLog()) {
            Log.i(TAG, "Unregistered with C2DM server");
        }

        CoreApp.getInstance().expireRegistrationId();
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // The payload is read only when the intent has extras; a message without extras is
            // ignored.
            String payload = intent.getStringExtra("payload");
            if (CoreApp.canLog()) {
                Log.i(TAG, "Received message from C2DM server: "+payload); 
            }
            
            // Only the exact payload "r" starts a sync.
            if ("r".equals(payload)) {
                CoreApp.getInstance().syncMemos();
            }
        }
    }
    
    @Override
    public void onError(Context context, String errorId) {
        if (CoreApp.canLog()) {
            Log.i(TAG, "Error with C2DM receiver: "+errorId);
        }

        // Every error expires the registration id, including error codes not listed below.
        CoreApp.getInstance().expireRegistrationId();
        
        // known error codes get no further handling
        if ("ACCOUNT_MISSING".equals(errorId)) {
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
        } else if ("TOO_MANY_REGISTRATIONS".equals(errorId)) {
        } else if ("INVALID_SENDER".equals(errorId)) {
        } else if ("INVALID_PARAMETERS".equals(errorId)) {
        } else if ("PHONE_REGISTRATION_ERROR".equals(errorId)) {
        }
    }
}
