package com.garraren.base.util;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.base.activity.SpoolActivity;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.base.dialog.InformUserDialog;
import com.garraren.base.dialog.OtherOptionDialog;
import com.garraren.base.dialog.ShareDialog;
import com.garraren.base.dialog.ShareOptionDialog;
import com.garraren.base.dialog.TrashOptionDialog;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.api.API;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.ActionEnqueueTask;
import com.garraren.core.task.ActionRecordingArchiveTask;
import com.garraren.core.task.ActionRecordingDestroyTask;
import com.garraren.core.task.ActionRecordingFavoriteTask;
import com.garraren.core.task.ActionRecordingMarkReadTask;
import com.garraren.core.task.ActionRecordingSetVisibilityTask;
import com.garraren.core.task.ActionShareThanksTask;
import com.garraren.core.task.CacheResizeTask;
import com.garraren.core.task.DownloadCancelTask;
import com.garraren.core.task.RecordingDeleteTask;
import com.garraren.core.task.RecordingRequestDownloadTask;
import com.garraren.core.task.RecordingSaveProgressTask;
import com.garraren.core.task.TaskListener;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.Utils;

/**
 * Provides an interface to respond to user requests. For example, this is responsible for informing
 * the user if their attempted recording request will be saved or what to do if the attempted recording
 * would exceed their cache capacity. This is also the primary caller of backend tasks that hit the server
 * and/or the local database.
 * 
 */
public class UserRequestHandler {

    public static final int MAX_NUM_SHADOW_ENQUEUES = 5;

    /**
     * Created eagerly when the class loads. The constructor is private, so this is the only
     * instance.
     */
    private static UserRequestHandler sRequestHandler = new UserRequestHandler();

    /**
     * Only one activity is tracked at a time, and registering replaces the previous one.
     * Everything that shows UI without a context argument does nothing while this is null.
     */
    private SpoolActivity mCurrentActivity = null;

    private UserRequestHandler() {
        // Private constructor, use the UserRequestHandler.getInstance() method.
    }

    /**
     * Retrieves a UserRequestHandler singleton to respond to the user's requests.
     * 
     * @return Returns a user request handler singleton
     */
    public static UserRequestHandler getInstance() {
        return sRequestHandler;
    }

    /**
     * Register the activity with this user request handler.
     * 
     * @param activity Spool activity that this user request handler is working with
     */
    public synchronized void registerActivity(SpoolActivity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Remove the activity or deallocate the activity associated with the user request handler.
     */
    public synchronized void unregisterActivity() {
        mCurrentActivity = null;
    }

    /**
     * Prints the given message on the screen as a toast message
     * 
     * @param messageId String ID of the toast message to show to the user.
     * @param duration Length of the toast message.
     */
    public synchronized void postToast(final int messageId, final int duration) {
        if (mCurrentActivity != null) {
            // Posted through the activity's UI handler, so task and HTTP listeners can call this
            // from whatever thread they run on. The activity is taken now: it may unregister
            // before the toast runs.
            final SpoolActivity activity = mCurrentActivity;
            activity.getUIUpdateHandler().post(new Runnable() {
                @Override
                public void run() {
                    SpoolToast.postToast(activity, messageId, duration);
                }
            });
        }
    }

    /**
     * Prints the given message on the screen as a toast message
     * 
     * @param message Message to show to the user in a toast.
     * @param duration Length of the toast message.
     */
    public synchronized void postToast(final String message, final int duration) {
        if (mCurrentActivity != null) {
            // Same as the resource-id variant: posted to the UI handler, and skipped when no
            // activity is registered.
            final SpoolActivity activity = mCurrentActivity;
            activity.getUIUpdateHandler().post(new Runnable() {
                @Override
                public void run() {
                    SpoolToast.postToast(activity, message, duration);
                }
            });
        }
    }

    /**
     * Copy the contents of the string to the user's clipboard.
     * 
     * @param link Text to copy into the user's clipboard.
     */
    public void copyLink(CharSequence link) {
        // Without a registered activity, nothing is copied and no toast appears.
        if (mCurrentActivity != null) {
            ClipboardManager manager = (ClipboardManager) mCurrentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setText(link);

            SpoolToast.postToast(mCurrentActivity, R.string.toast_link_copied_to_clipboard, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Send the link to the user as an output of another intent, including the Spool
     * associated with the link.
     * 
     * @param context Context that called the send link intent.
     * @param originalLink Link that the Spool is of.
     * @param shareLink Link to the Spool that we're sharing with the user.
     */
    public void sendLink(Context context, String originalLink, String shareLink) {
        // A null share link falls back to the source link, so the send intent still gets a link
        // whenever originalLink is set.
        if (shareLink == null) {
            shareLink = originalLink;
        }

        Intent sendIntent = Utils.getSendIntent(context, shareLink);
        context.startActivity(sendIntent);
    }

    /**
     * Set the visibility of the recording. If it is public, we won't show the
     * user the share promo ever again.
     * 
     * @param recordingUuid UUID of the recording to set visibility for.
     * @param visibility Visibility string to set to.
     * @param note Note to send along with the visibility change.
     */
    public void setVisibility(String recordingUuid, String visibility, String note) {
        // No listener is passed, so a failure of this task is never shown to the user.
        TaskService.getInstance().addTask(new ActionRecordingSetVisibilityTask(false, recordingUuid, visibility, note,
                null));
        
        // Same rule as in enqueue: a public visibility switches the share promo off permanently,
        // and other values leave it alone.
        if ("public".equals(visibility)) {
            User.getInstance().setShouldSeeSharePromo(false);
        }
    }

    /**
     * Mark the recording as read.
     * 
     * @param recordingUuid UUID of the recording to mark as read.
     */
    public void markRead(String recordingUuid) {
        // The read time is taken when the request is made, not when the task later runs. No
        // listener is passed, so failures stay silent.
        TaskService.getInstance().addTask(new ActionRecordingMarkReadTask(false, recordingUuid, System
                .currentTimeMillis(), null));
    }

    /**
     * Mark the given recording as a favorite.
     * 
     * @param recordingUuid UUID of the recording to favorite.
     */
    public void favorite(String recordingUuid) {
        TaskService.getInstance().addTask(
                new ActionRecordingFavoriteTask(false, recordingUuid, System.currentTimeMillis(),
                        new BackgroundActionListener()));
    }

    /**
     * Mark the given recording as archived.
     * 
     * @param recordingUuid UUID of the recording to archive.
     */
    public void archive(String recordingUuid) {
        TaskService.getInstance().addTask(
                new ActionRecordingArchiveTask(false, recordingUuid, System.currentTimeMillis(),
                        new BackgroundActionListener()));
    }

    /**
     * Set the given recording as not a favorite anymore.
     * 
     * @param recordingUuid UUID of the recording to unfavorite.
     */
    public void unfavorite(String recordingUuid) {
        // A timestamp of 0 instead of the current time is the only difference from favorite().
        TaskService.getInstance().addTask(
                new ActionRecordingFavoriteTask(false, recordingUuid, 0, new BackgroundActionListener()));
    }

    /**
     * Set the given recording as not archived anymore.
     * 
     * @param recordingUuid UUID of the recording to unarchive.
     */
    public void unarchive(String recordingUuid) {
        // A timestamp of 0 instead of the current time is the only difference from archive().
        TaskService.getInstance().addTask(
                new ActionRecordingArchiveTask(false, recordingUuid, 0, new BackgroundActionListener()));
    }

    /**
     * Mark the given recording as deleted.
     * 
     * @param recordingUuid UUID of the recording to delete.
     */
    public void delete(String recordingUuid) {
        TaskService.getInstance().addTask(new RecordingDeleteTask(false, recordingUuid, new BackgroundActionListener()));
    }

    /**
     * Destroy the given recording.
     * 
     * @param recordingUuid UUID of the recording to destroy.
     */
    public void destroy(String recordingUuid) {
        TaskService.getInstance().addTask(
                new ActionRecordingDestroyTask(false, recordingUuid, System.currentTimeMillis(),
                        new BackgroundActionListener()));
    }
    
    /**
     * Cancel the currently running download of the passed recording.
     * 
     * @param recordingUuid Recording UUID to cancel the download process for.
     */
    public void cancelDownload(String recordingUuid) {
        // No listener is passed, so the outcome of the cancel is not reported.
        TaskService.getInstance().addTask(new DownloadCancelTask(false, recordingUuid, null));
    }

    /**
     * Save the current playback progress for the 'resume play' feature.
     * 
     * @param recordingUuid Recording UUID that is currently being played.
     * @param playPosition Current playback position.
     */
    public void saveRecordingProgress(String recordingUuid, int playPosition) {
        // No listener is passed, so a failed progress save stays silent.
        TaskService.getInstance().addTask(new RecordingSaveProgressTask(false, recordingUuid, playPosition, null));
    }

    /**
     * Resize the cache.
     */
    public void resizeCache() {
        // Only failures with a message produce a toast. A successful resize shows nothing.
        TaskService.getInstance().addTask(new CacheResizeTask(false, new BackgroundActionListener()));
    }

    /**
     * Show the recording does not exist anymore dialog.
     * 
     * @param context Context to show the dialog in.
     * @param recordingUuid Recording UUID that does not exist.
     */
    public void showRecordingDoesNotExistDialog(final Context context, final String recordingUuid) {
        InformUserDialog dlgFailed = new InformUserDialog(context, R.string.inform_user_no_recording_title,
                R.string.inform_user_no_recording_info, InformUserDialog.NO_TEXT, false, R.string.inform_user_no_recording_option_go_back,
                R.string.inform_user_no_recording_option_report_issue, new InformUserDialog.InformUserListener() {
                    @Override
                    public void onClick(int whichButton, boolean boxChecked) {
                        // Only index 1 triggers an action. Any other index is ignored.
                        switch (whichButton) {
                            case InformUserDialog.LEFT_BUTTON:
                                // Nothing to do. It's already dismissed.
                                break;
                            case InformUserDialog.RIGHT_BUTTON:
                                // The subject carries the account e-mail and the body the
                                // recording UUID, so the report identifies both the user and the
                                // recording.
                                Intent emailIntent = Utils.getEmailIntent(context, "support@spool.example", "",
                                        "Missing Spool recording on Android - reported by: "
                                                + User.getInstance().getEmail(),
                                        "<html><br/><br/><br/>In reference to: " + recordingUuid + "</html>");
                                context.startActivity(emailIntent);
                                break;
                        }
                    }

                    @Override
                    public void onBackPressed() {

                    }
                });
        dlgFailed.show();
    }

    /**
     * Show what to do when a recording was marked as "failed" on the server.
     * 
     * @param context Context to input the dialog into.
     * @param recordingUuid UUID of the recording that failed.
     * @param sourceUrl URL of the source of the recording.
     */
    public void showRecordingFailedDialog(final Context context, final String recordingUuid, final String sourceUrl) {
        InformUserDialog dlgFailed = new InformUserDialog(context, R.string.inform_user_failed_recording_title,
                R.string.inform_user_failed_recording_info, InformUserDialog.NO_TEXT, false,
                R.string.inform_user_failed_recording_option_go_back,
                R.string.inform_user_failed_recording_option_view_original, new InformUserDialog.InformUserListener() {
                    @Override
                    public void onClick(int whichButton, boolean boxChecked) {
                        // Only index 1 opens the source URL. Any other index is ignored.
                        switch (whichButton) {
                            case InformUserDialog.LEFT_BUTTON:
                                // Nothing to do. It's already dismissed.
                                break;
                            case InformUserDialog.RIGHT_BUTTON:
                                BrowserActivity.spawnActivity(context, sourceUrl);
                                break;
                        }
                    }

                    @Override
                    public void onBackPressed() {

                    }
                });
        dlgFailed.show();
    }

    /**
     * Prompt the user with the option to login or continue on without logging in, or whatever other option
     * is provided by the user input listener.
     * 
     * @param context Context to input the dialog into.
     * @param listener Inform user listener that will listen for what buttons are clicked for the dialog.
     */
    public void showGoToLoginDialog(final Context context, final InformUserDialog.InformUserListener listener) {
        new InformUserDialog(context, R.string.inform_user_log_in_title, R.string.inform_user_log_in_info, InformUserDialog.NO_TEXT, false,
                R.string.inform_user_log_in_option_nevermind, R.string.inform_user_log_in_option_proceed, listener)
                .show();
    }

    /**
     * Prompt the user with the option to login or continue on without logging in.
     * 
     * @param context Context to input the dialog into.
     */
    public void showGoToLoginDialog(final Context context) {
        showGoToLoginDialog(context, new InformUserDialog.InformUserListener() {
            @Override
            public void onClick(int whichButton, boolean boxChecked) {
                switch (whichButton) {
                    case InformUserDialog.LEFT_BUTTON:
                        // Nothing to do. It's already dismissed.
                        break;
                    // Only the proceed option opens the login screen. Any other index is ignored.
                    case InformUserDialog.RIGHT_BUTTON:
                        AuthActivity.spawnActivity(context);
                        break;
                }
            }

            @Override
            public void onBackPressed() {

            }
        });
    }

    /**
     * Show the share dialog for the recording, or the login prompt if the user is not authenticated.
     * 
     * @param context Context to show the dialog in.
     * @param recordingUuid UUID of the recording PK to share.
     * @param listener Listener that listens for actions of the user when sharing.
     */
    public void showShareDialog(final Context context, String recordingUuid, ShareDialog.ShareDialogListener listener) {
        // Unauthenticated users get the login prompt instead, and the share listener is never
        // called.
        if (!User.getInstance().isAuthenticated()) {
            UserRequestHandler.getInstance().showGoToLoginDialog(context);
        } else {
            new ShareDialog(context, recordingUuid, listener).show();
        }
    }

    /**
     * Spawn an 'enqueue' dialog that allows the user to choose options associated
     * with enqueueing, or the login prompt if the user is not authenticated.
     * 
     * @param context Context to prompt the dialog in.
     * @param recordingUuid UUID of the recording to enqueue.
     * @param recordingUrl URL of the recording to enqueue.
     * @param listener Listener for the user's choices in the dialog.
     */
    public void showEnqueueDialog(final Context context, String recordingUuid, String recordingUrl,
            EnqueueDialog.EnqueueDialogListener listener) {
        // Unauthenticated users get the login prompt instead, and the enqueue listener is never
        // called.
        if (!User.getInstance().isAuthenticated()) {
            UserRequestHandler.getInstance().showGoToLoginDialog(context);
        } else {
            new EnqueueDialog(context, recordingUuid, recordingUrl, listener).show();
        }
    }

    /**
     * Inform the user that the recording is still in progress.
     * 
     * @param context Context to prompt the dialog in
     * @param recordingUuid Recording UUID that is being recorded
     * @param sourceUrl Source URL to view
     */
    public void showStillRecordingDialog(final Context context, final String recordingUuid, final String sourceUrl) {
        InformUserDialog dlgRecording = new InformUserDialog(context, R.string.inform_user_still_recording_title,
                R.string.inform_user_still_recording_info, InformUserDialog.NO_TEXT, false,
                R.string.inform_user_still_recording_option_wait,
                R.string.inform_user_still_recording_option_view_original, new InformUserDialog.InformUserListener() {
                    @Override
                    public void onClick(int whichButton, boolean boxChecked) {
                        switch (whichButton) {
                            case InformUserDialog.LEFT_BUTTON: // Nothing to do. It's already dismissed.
                                break;
                            case InformUserDialog.RIGHT_BUTTON:
                                BrowserActivity.spawnActivity(context, sourceUrl);
                                break;
                        }
                    }

                    @Override
                    public void onBackPressed() {

                    }
                });
        dlgRecording.show();
    }

    /**
     * Prompt the user for the other options dialog.
     * 
     * @param context Context to display the dialog in
     * @param recording Recording to get the options for
     * @param listener Listener that manages the user's options events
     */
    public void showMoreOptions(Context context, Recording recording, OtherOptionDialog.OtherOptionsListener listener) {
        // The collection type is looked up from the ORM rather than read from the recording
        // object.
        new OtherOptionDialog(context, recording.getUuid(), recording.getVisibility(), RecordingORM.getInstance()
                .getCollectionType(recording), listener).show();
    }

    /**
     * Prompt the user with share options.
     * 
     * @param context Context to input the dialog into
     * @param recording Recording that the options are for
     * @param listener Listener to handle the user's event decisions
     */
    public void showShareOptions(Context context, Recording recording, ShareOptionDialog.ShareOptionsListener listener) {
        new ShareOptionDialog(context, recording.getUuid(), recording.getVisibility(), recording.getPageTitle(),
                recording.getSourceUrl(), listener).show();
    }

    /**
     * Prompt the user with trash options to perform actions with the trash archive button.
     * 
     * @param context Context to input the dialog into
     * @param recording Recording to perform trash actions on
     * @param listener Listener that listens when the user will perform events on the
     *            recording.
     */
    public void showTrashOptions(Context context, Recording recording, TrashOptionDialog.TrashOptionListener listener) {
        new TrashOptionDialog(context, recording.getUuid(), recording.getCacheStatus(), listener).show();
    }

    /**
     * Say thanks for the recording.
     * 
     * @param recordingUuid UUID of the recording to send thanks for.
     */
    public void thanks(String recordingUuid) {
        TaskService.getInstance().addTask(
                new ActionShareThanksTask(false, recordingUuid, System.currentTimeMillis(),
                        new BackgroundActionListener()));
    }

    /**
     * Add the user's Spool enqueue e-mail address to their contacts.
     * 
     * @param context Context to add the contact from
     */
    public void addSpoolToUserContacts(Context context) {
        // Starts true so that both an invalid enqueue address and an exception from the insert end
        // with the "not added" toast. Only a completed insert call clears it.
        boolean unableToAdd = true;

        if (User.getInstance().hasValidEnqueueEmail()) {
            try {
                boolean inserted = Utils.insertEmailContact(context, "Spool", User.getInstance()
                        .getEnqueueEmail(), ContactsContract.CommonDataKinds.Email.TYPE_WORK);

                // A false result is reported as the contact already being present.
                if (inserted) {
                    SpoolToast.postToast(context, R.string.toast_spool_added_to_contacts, Toast.LENGTH_SHORT);
                } else {
                    SpoolToast.postToast(context, R.string.toast_spool_already_in_contacts, Toast.LENGTH_SHORT);
                }

                unableToAdd = false;
            } catch (Exception e) {
                // The exception is logged and swallowed. The user still gets the "not added" toast
                // below.
                SpoolApp.printStackTrace(e);
            }
        }

        if (unableToAdd) {
            SpoolToast.postToast(context, R.string.toast_spool_not_added_to_contacts, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Send an extension reminder request.
     */
    public void sendExtensionReminderEmail() {
        // Both outcomes are reported through postToast, so nothing is shown if no activity is
        // registered when the reply arrives.
        API.getInstance().requestExtensionReminder(User.getInstance().getToken(), new SendExtensionListener());
    }

    /**
     * Enqueue an article to spool.
     * 
     * @param context Context to show the result toast in
     * @param uuid UUID of the recording that we're saving
     * @param link Link of the page to enqueue
     * @param visibility Visibility of the recording
     * @param message Any message associated with the enqueue
     */
    public void enqueue(Context context, String uuid, String link, String visibility, String message) {
        // The connectivity answer only picks which toast is shown. The task below is queued
        // whatever the answer is.
        SystemRequestHandler.RequestResponse response = SystemRequestHandler.canMakeAPIRequest(true, false);
        TaskService.getInstance().addTask(
                new ActionEnqueueTask(false, uuid, link, visibility, message, new BackgroundActionListener()));

        // The restricted-content notice takes precedence over every connectivity result, so such
        // links never get the saved or not-saved toast. contains() matches the host text anywhere
        // in the link, query string included.
        if (link.contains("youtube.com")) {
            String restrictedFormat = SpoolApp.getInstance().getResources().getString(R.string.toast_restricted_content);
            // The format string takes the service name as its only argument.
            String restrictedContent = String.format(restrictedFormat, "YouTube");
            SpoolToast.postToast(context, restrictedContent, Toast.LENGTH_LONG);
        } else if (response == SystemRequestHandler.RequestResponse.NO_CONNECTIVITY) {
            // Inform the user that the recording will be saved once connectivity is available.
            SpoolToast.postToast(context, R.string.toast_recording_will_be_saved, Toast.LENGTH_LONG);
        } else if (response == SystemRequestHandler.RequestResponse.API_REQUEST_APPROVED) {
            // Display a short message that the recording was saved.
            SpoolToast.postToast(context, R.string.toast_recording_saved, Toast.LENGTH_SHORT);
        } else {
            // Inform the user that the recording was not saved for any reason (other than no connectivity).
            SpoolToast.postToast(context, R.string.toast_recording_was_not_saved, Toast.LENGTH_LONG);
        }
        
        // Once a recording is made public, the share promo is turned off for good. Any other
        // value, null included, leaves the flag unchanged. The comparison is case-sensitive.
        if ("public".equals(visibility)) {
            User.getInstance().setShouldSeeSharePromo(false);
        }
    }

    /**
     * Request a download of the recording.
     * 
     * @param recordingUuid UUID of the recording to download
     * @param requestType Type of request for the download.
     */
    public void download(String recordingUuid, DownloadRequest.RequestType requestType) {
        // Each request gets its own DownloadListener bound to this UUID, so a cache failure can
        // offer a retry for the same recording.
        TaskService.getInstance().addTask(
                new RecordingRequestDownloadTask(requestType, recordingUuid, new DownloadListener(recordingUuid)));
    }

    /**
     * An internal function that posts a dialog based for downloading the recording or going into the settings
     * to increase the user's cache size.
     * 
     * @param recordingUuid UUID of the recording to attempt to download
     */
    private void postDownloadOrGoToSettingsDialog(String recordingUuid) {
        // Built on the registered activity because the download listener has no context of its
        // own. Nothing is shown when no activity is registered.
        if (mCurrentActivity != null) {
            // Index 0 is handled as proceed and index 1 as settings by
            // DownloadOrGoToSettingsListener.
            InformUserDialog dlgDownload = new InformUserDialog(mCurrentActivity,
                    R.string.inform_user_force_download_title, R.string.inform_user_force_download_info, InformUserDialog.NO_TEXT, false,
                    R.string.inform_user_force_download_option_proceed,
                    R.string.inform_user_force_download_option_go_to_settings, new DownloadOrGoToSettingsListener(
                            recordingUuid));
            dlgDownload.show();
        }
    }

    /**
     * Spawn the settings activity in the UI thread so the user can adjust items in the settings.
     */
    private synchronized void launchSettingsActivity() {
        if (mCurrentActivity != null) {
            // Posted through the UI handler like the toasts. Skipped when no activity is
            // registered.
            final SpoolActivity activity = mCurrentActivity;
            activity.getUIUpdateHandler().post(new Runnable() {
                @Override
                public void run() {
                    SettingsActivity.spawnActivity(activity, SettingsActivity.SettingsType.CACHE);
                }
            });
        }
    }

    /**
     * An internal class that listens for the result of a download request.
     */
    private class DownloadListener implements TaskListener {

        /**
         * Starts false and is set only by onError.
         */
        private boolean mDownloadFailed = false;
        private final String mRecordingUuid;

        /**
         * Constructor for the download listener.
         * 
         * @param recordingUuid Recording UUID to download.
         */
        public DownloadListener(String recordingUuid) {
            mDownloadFailed = false;
            mRecordingUuid = recordingUuid;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
            // A successful request only reports that the download has started, not that it has
            // finished.
            if (!mDownloadFailed) {
                // Let the user know the download has started
                postToast(R.string.toast_download_started, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onError(Exception e) {
            // Set before branching so that an onComplete call after this error does not also
            // announce the download as started.
            mDownloadFailed = true;

            String notEnoughCache = SpoolApp.getInstance().getResources()
                    .getString(SystemRequestHandler.getResponseString(SystemRequestHandler.RequestResponse.NOT_ENOUGH_CACHE));
            // The not-enough-cache case is recognised only by comparing the exception text with
            // the localised response string. Both must come from the same resource. If either
            // wording changes, the user gets a plain toast instead of the download-or-settings
            // dialog.
            if (notEnoughCache.equals(e.getMessage())) {
                postDownloadOrGoToSettingsDialog(mRecordingUuid);
            } else {
                postToast(e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * An internal class to handle the user's input on launching the settings or assuming they will download
     * the file.
     */
    private class DownloadOrGoToSettingsListener implements InformUserDialog.InformUserListener {

        private final String mRecordingUuid;

        /**
         * Constructor for the download or go to settings listener.
         * 
         * @param recordingUuid Unique recording ID to download if the user clicks the download button.
         */
        public DownloadOrGoToSettingsListener(String recordingUuid) {
            mRecordingUuid = recordingUuid;
        }

        @Override
        public void onClick(int whichButton, boolean boxChecked) {
            switch (whichButton) {
                case InformUserDialog.LEFT_BUTTON:
                    postToast(R.string.toast_cache_resizing, Toast.LENGTH_LONG);
                    // The retry goes through a new DownloadListener. If it fails again for lack of
                    // cache, this dialog can appear again.
                    download(mRecordingUuid, DownloadRequest.RequestType.FORCED);
                    break;
                case InformUserDialog.RIGHT_BUTTON:
                    // Opens settings directly on the cache section.
                    launchSettingsActivity();
                    break;
            }
        }

        @Override
        public void onBackPressed() {

        }
    }

    /**
     * An internal class to handle when the user wants to send an extension request email.
     */
    private class SendExtensionListener implements HttpTask.HttpTaskListener {

        @Override
        public void onStart() {

        }

        /**
         * Errors and completion each post exactly one short toast.
         */
        @Override
        public void onError(Exception e) {
            // Let the user know that an error was encountered and the email was not sent.
            postToast(R.string.toast_extension_request_not_sent, Toast.LENGTH_SHORT);
        }

        @Override
        public void onComplete(String data) {
            postToast(R.string.toast_extension_request_sent, Toast.LENGTH_SHORT);
        }
    }

    /**
     * An internal class to handle the user's process in the background.
     */
    private class BackgroundActionListener implements TaskListener {

        /**
         * Per-instance state, written by onError and read by onComplete.
         */
        private boolean mTaskFailed = false;
        private String mErrorMessage = null;

        /**
         * Constructor for the background action listener.
         */
        public BackgroundActionListener() {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete() {
            // Failures surface only here, on completion, and only when the error carried a
            // message. Each queued task gets its own listener instance, so one task's error never
            // shows up for another task.
            if (mTaskFailed && (mErrorMessage != null)) {
                postToast(mErrorMessage, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onError(Exception e) {
            // The error is only recorded here. The toast is posted from onComplete.
            mErrorMessage = e.getMessage();
            mTaskFailed = true;
        }
    }
}
