// Stand-in for the C2DM registration helper: the push service can't be had here, so it answers
// at once, sending the app's own receiver service a REGISTRATION intent.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

    public static void register(Context context, String senderId) {
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMReceiverBaseService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMReceiverBaseService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    private static Intent registrationIntent(Context context) {
        return new Intent(C2DMReceiverBaseService.REGISTRATION_CALLBACK_INTENT)
                .setPackage(context.getPackageName());
    }
}
