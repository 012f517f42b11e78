package com.garraren.base.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.User;
import com.garraren.core.orm.DataProvider;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;
import com.garraren.core.util.Utils;

import java.io.File;
import java.util.List;

/**
 * Performs logout actions
 */
public class LogoutActivity extends SpoolActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "Spool" + LogoutActivity.class.getSimpleName();


    ///////////////////
    // Inner Classes //
    ///////////////////

    private class LogoutTask extends AsyncTask<Void, Float, Void> {

        @Override
        protected void onPreExecute() {
            // Display loader
            onProgressUpdate(0f);
            mLogoutDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Set flag that previous logout has not finished completely cleaning up data
            User.getInstance().setInLogout(true);

            // Halt main task; don't want more work being done behind the scenes
            SpoolApp.getInstance().stopTaskService();
            // Polls every 500 ms until the service is no longer ready, so no task runs while its
            // data is being deleted.
            while (TaskService.isReady())
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    SpoolApp.printStackTrace(e);
                }

            // Halt all cache downloads to avoid redundant work
            DownloadManager.getInstance().cancelAllDownloads();

            // Fetch all recording pairs in the database and delete one-by-one
            final List<String> recordingUuids = RecordingORM.getInstance().getRecordingUuids();
            for (int i = 0; i < recordingUuids.size(); i++) {
                // Progress counts recordings already deleted: with 4 recordings it reports 0, 25,
                // 50 and 75, then 100 after the loop. An empty list skips the loop, so nothing is
                // divided by zero.
                publishProgress(i * 100f / recordingUuids.size());
                RecordingORM.getInstance().deleteRecording(recordingUuids.get(i));
            }

            // Delete all other user data orms
            DataProvider.getInstance().deleteAllUserData();

            // Delete the cache directory
            Utils.deleteDirectory(new File(DownloadManager.getInstance().getStorageDirectory()));

            // Auth is cleared only after all data is gone, and the flag is cleared last, so an
            // interrupted logout is restarted at next launch.
            publishProgress(100f);

            // Clear out the auth tokens
            User.getInstance().clearAuth();

            // Unset that logout has finished
            User.getInstance().setInLogout(false);

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // Update percentage completed in loading dialog
            final String dialogFormat = getResources().getString(R.string.dialog_logout_progress);
            // The rounded percent goes in as a string, for example 37.5 becomes "38%".
            final String dialogText =
                    String.format(dialogFormat, Math.round(progress[0]) + "%");
            mLogoutDialog.setMessage(dialogText);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLogout();
        }
    }


    // Members //
    private ProgressDialog mLogoutDialog;
    private boolean mLogoutStarted;


    // Public Static Methods //

    public static void spawnActivity(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }


    // Lifecycle Methods //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);

        // Create progress dialog
        mLogoutDialog = new ProgressDialog(this);
        mLogoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dismiss, cancel and back press all go through finishLogout, which finishes the activity.
        mLogoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishLogout();
            }
        });
        mLogoutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishLogout();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // One logout per screen; coming back to the front shows its progress again
        if (!mLogoutStarted) {
            mLogoutStarted = true;
            new LogoutTask().execute();
        } else {
            mLogoutDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mLogoutDialog.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The 'Real' Force Close //
        // Ending the process drops all in-memory state, so the next launch starts in a fresh
        // process.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        finishLogout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ignore orientation change
        super.onConfigurationChanged(newConfig);
    }


    // Public Methods //

    public void finishLogout() {
        mLogoutDialog.hide();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

}
