package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garraren.base.R;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;

// Initial activity on startup; blocks while the task service is initializing
public class LaunchActivity extends SpoolActivity implements TaskService.WaitForTaskServiceListener {

    /**
     * Unused; kept for log calls.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "Spool" + LaunchActivity.class.getSimpleName();

    private static final long SHOW_SPLASH_TIME = 2000;


    // Public Static Methods //

    public static void spawnActivity(Context context) {
        Intent intent = getActivityIntent(context);
        context.startActivity(intent);
    }

    public static Intent getActivityIntent(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        // Brings an existing LaunchActivity to the front rather than stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        return intent;
    }


    // Lifecycle Methods //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A set logout flag means an earlier logout stopped before clearing the data, so the
        // logout is restarted instead of waiting for the task service.
        if (User.getInstance().isInLogout())
            // If has not successfully logged out, exit immediately
            LogoutActivity.spawnActivity(this);
        else
            new TaskService.WaitForTaskService(SHOW_SPLASH_TIME, this).execute();
    }


    // WaitForTaskServiceListener Implementation //

    @Override
    public void onTaskServiceStarted() {
        // Checked again because the flag can change while waiting for the task service.
        if (User.getInstance().isInLogout())
            // If has not successfully logged out, exit immediately
            LogoutActivity.spawnActivity(this);

        else if (User.getInstance().shouldSeeIntro())
            // Display initial intro if first launch
            IntroActivity.spawnActivity(this);

        else {
            // Determine which screen to display based on whether was launched by notification
            MainTabActivity.TabType whichTab = MainTabActivity.TabType.FEED;
            // Any "notification" extra, whatever its value, selects MEMOS instead of FEED.
            if (getIntent().hasExtra("notification")) {
                whichTab = MainTabActivity.TabType.MEMOS;
            }

            // Launch the MainTabActivity
            MainTabActivity.spawnActivity(this, whichTab);
        }
        // Must follow the startActivity call so the fade applies to that transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

}
