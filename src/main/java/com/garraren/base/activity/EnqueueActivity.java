package com.garraren.base.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.base.dialog.InformUserDialog;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;
import com.garraren.core.util.Utils;

import java.util.List;

/**
 * Receives shared text and offers to enqueue the first URL found in it. The user must be signed
 * in, and the task service must be running before the enqueue dialog appears.
 */
public class EnqueueActivity extends SpoolActivity
		implements TaskService.WaitForTaskServiceListener {
	
	// Spool global constants
	private static final String TAG = "Spool" + EnqueueActivity.class.getSimpleName();
	
	// Members
	private String mEnqueueUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Call super
        super.onCreate(savedInstanceState);
        
        // Set the content view
        setContentView(R.layout.enqueue);
        
        // Get the url to enqueue
        Intent intent = getIntent();
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
        	// Translate into a URL by extracting the first from the provided text.
        	// If there are no valid URIs extracted, the enqueue URL stays null.
        	List<Uri> urls = Utils.extractUrlsFromString(intent.getStringExtra(Intent.EXTRA_TEXT));
        	if (urls.size() > 0)
        		mEnqueueUrl = urls.get(0).toString();
        }
        // Finishing inside onCreate skips onResume, so no login or task-service wait starts
        // without a URL.
        if (mEnqueueUrl == null) {
        	SpoolToast.postToast(this, R.string.toast_link_not_found, Toast.LENGTH_LONG);
        	finish();
        }
    }
    
    /**
     * The check runs on every resume, so returning from the login screen repeats it with the new
     * authentication state.
     */
    public void onResume() {
        // Call super
        super.onResume();
        
        // Wait for task service
        if (User.getInstance().isAuthenticated())
        	(new TaskService.WaitForTaskService(0L, this)).execute();
        else
        	goToLogin();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    private void goToLogin() {
    	// The left button leaves the activity and the right one opens sign-in. Any other value is ignored.
    	UserRequestHandler.getInstance().showGoToLoginDialog(this, new InformUserDialog.InformUserListener() {
			@Override
			public void onClick(int whichButton, boolean boxChecked) {
				switch (whichButton) {
				case InformUserDialog.LEFT_BUTTON:
					finish();
					break;
				case InformUserDialog.RIGHT_BUTTON:
					AuthActivity.spawnActivity(EnqueueActivity.this);
					break;
				}
			}
			@Override
			public void onBackPressed() {
				// If user hits back, simply leave the activity
				finish();
			}
		});
    }

	@Override
	public void onTaskServiceStarted() {
		// A null UUID is passed because the shared link has no recording yet.
		UserRequestHandler.getInstance().showEnqueueDialog(this, null, mEnqueueUrl, new EnqueueDialog.EnqueueDialogListener() {
			@Override
			public void onEnqueue(EnqueueDialog dialog) {
				// Item was queued, leave the activity
				finish();
			}
			@Override
			public void onCancel(EnqueueDialog dialog) {
				// If user hits cancel, leave the activity
				finish();
			}
		});
	}
}
