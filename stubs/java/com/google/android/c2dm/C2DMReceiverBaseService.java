// Stand-in for the C2DM push helper base service: the push service can't be had here.
// Hands registration and message intents to the subclass's callbacks.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMReceiverBaseService extends IntentService {

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String TAG = "C2DMReceiverBaseService";

    public C2DMReceiverBaseService(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();

        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(context, intent);
        } else if (C2DM_INTENT.equals(action)) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

        if (error != null) {
            C2DMessaging.clearRegistrationId(context);
            onError(context, error);
        } else if (unregistered != null) {
            onUnregistered(context);
        } else if (registrationId != null) {
            try {
                onRegistered(context, registrationId);
            } catch (IOException e) {
                Log.e(TAG, "Registration not handled", e);
            }
        }
    }
}
