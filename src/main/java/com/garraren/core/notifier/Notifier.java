/*
 * Posts status-bar notifications for finished recordings and friend news through one instance
 * created when the class loads. onRecordingFinished records each recording id in a synchronized
 * set and uses the set's size to choose the text. postUpdate builds each notification, and
 * getPendingIntentForRecordingUpdates supplies the intent that runs when it is tapped.
 * hideNotifications empties the set and cancels everything, so the next finished recording starts
 * the count again from one.
 */
package com.garraren.core.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garraren.core.CoreApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Notifier
{
    /**
     * Appended after the count, so three recordings give "3 items finished recording".
     */
    public static final String MSG_RECORDING_FINISHED = " finished recording";

    private static final String TAG = "Spool" + Notifier.class.getSimpleName();
    private static final String TITLE_RECORDING_FINISHED = "New recordings from Spool";
    private static final String TITLE_FRIENDS_UPDATE = "News from Spool!";
    private static final int NOTIFICATION_RECORDING_FINISHED = 1000001;
    private static final int NOTIFICATION_FRIENDS_UPDATE = 1000003;

    /**
     * Built during class loading, and the constructor calls CoreApp.getInstance(), so the
     * application object must exist before Notifier is first touched.
     */
    private static Notifier sNotifier = new Notifier();

    private final NotificationManager mNotificationManager;
    /**
     * Ids of the recordings reported since the last hideNotifications call; its size decides the
     * notification text.
     */
    private final Set<String> mFinishedRecordings;

    private Notifier()
    {
        sNotifier = Notifier.this;

        mNotificationManager =
                (NotificationManager) CoreApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mFinishedRecordings = Collections.synchronizedSet(new HashSet<String>());
    }

    public static Notifier getInstance()
    {
        return sNotifier;
    }

    public void onRecordingFinished(String message, String recordingUuid)
    {
        if(CoreApp.canLog())
            Log.i(TAG, message);

        // A repeated id is ignored, so the same recording never raises the count twice.
        if(!mFinishedRecordings.contains(recordingUuid))
        {
            mFinishedRecordings.add(recordingUuid);

            // The first recording shows its own message, and from the second on the text becomes a
            // count, so two ids give "2 items finished recording". Both paths use the same
            // notification id, so each new notification replaces the old one.
            if(mFinishedRecordings.size() == 1)
                postUpdate(NOTIFICATION_RECORDING_FINISHED, TITLE_RECORDING_FINISHED, message);
            else
                updateRecordingFinishedMessage();
        }
    }

    private void updateRecordingFinishedMessage()
    {
        // An empty set means nothing is pending, so the notification is removed instead of showing
        // "0 items".
        if(mFinishedRecordings.size() > 0)
        {
            String s = mFinishedRecordings.size() == 1 ? " item" : " items";
            postUpdate(NOTIFICATION_RECORDING_FINISHED, TITLE_RECORDING_FINISHED,
                    mFinishedRecordings.size() + s + MSG_RECORDING_FINISHED);
        }
        else
            mNotificationManager.cancel(NOTIFICATION_RECORDING_FINISHED);
    }

    public void onFriendsUpdate(String message)
    {
        if(CoreApp.canLog())
            Log.i(TAG, message);

        // Friend news is only posted while the app is in the background.
        if(!CoreApp.getInstance().inForeground())
            postUpdate(NOTIFICATION_FRIENDS_UPDATE, TITLE_FRIENDS_UPDATE, message);
    }

    public void hideNotifications()
    {
        // Clearing the set first makes the next finished recording post its own message again
        // rather than a count.
        mFinishedRecordings.clear();
        mNotificationManager.cancelAll();
    }

    private void postUpdate(int notificationId, String updateTitle, String updateText)
    {
        CoreApp app = CoreApp.getInstance();
        PendingIntent pi = getPendingIntentForRecordingUpdates(notificationId);
        Notification notification = new Notification();
        notification.icon = app.getNotificationIcon();
        notification.setLatestEventInfo(app, updateTitle, updateText, pi);
        // Posting again with an id that is already showing replaces that notification in place.
        mNotificationManager.notify(notificationId, notification);
    }

    private PendingIntent getPendingIntentForRecordingUpdates(int notificationId)
    {
        // Ids other than the two handled below get a null intent.
        PendingIntent pi = null;
        switch(notificationId)
        {
            case NOTIFICATION_RECORDING_FINISHED:
            case NOTIFICATION_FRIENDS_UPDATE:
                Intent intent = CoreApp.getInstance().getAppLaunchIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("notification", true);

                // Both ids use request code 0 with FLAG_UPDATE_CURRENT, so they resolve to one
                // PendingIntent whose extras are refreshed each time.
                pi = PendingIntent.getActivity(
                        CoreApp.getInstance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE);
                break;
        }
        return pi;
    }
}
