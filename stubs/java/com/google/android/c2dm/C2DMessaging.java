// Stand-in for the C2DM registration helper: the push service can't be had here, so it answers
// at once, sending the app's own receiver service a REGISTRATION intent. The registration id is
// kept for this install until it is unregistered (or the push service reports an error).
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "registration_id";

    public static void register(Context context, String senderId) {
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
        }
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMReceiverBaseService.EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    public static void unregister(Context context) {
        clearRegistrationId(context);
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMReceiverBaseService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    /** This install's registration id, or "" when it is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void clearRegistrationId(Context context) {
        preferences(context).edit().remove(REGISTRATION_ID).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Intent registrationIntent(Context context) {
        return new Intent(C2DMReceiverBaseService.REGISTRATION_CALLBACK_INTENT)
                .setPackage(context.getPackageName());
    }
}
