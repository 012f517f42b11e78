/*
 * Sign-in screen offering email login, email registration and Facebook OAuth, with a ViewFlipper
 * sliding between its pages. Button clicks and the keyboard submit action on the password fields
 * run login or register, which check the input and call authenticate; that shows a progress dialog
 * and queues an APIAuthTask on TaskService with an AuthListener. A task that completes without
 * error sets RESULT_OK. It then asks how to treat recordings present at install, or goes straight
 * to finishLogin, which syncs the list, may open the tutorial and closes the activity. Facebook
 * results arrive through onActivityResult, and their listener enters the same authenticate path.
 */
package com.garraren.base.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.dialog.InformUserDialog;
import com.garraren.base.dialog.InformUserDialog.InformUserListener;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.metrics.MetricLog;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIAuthTask;
import com.garraren.core.task.APIAuthTask.AuthType;
import com.garraren.core.task.TaskListener;
import com.garraren.core.util.Utils;

public class AuthActivity extends SpoolActivity {

	public static void spawnActivity(Context context) {
		Intent intent = new Intent(context, AuthActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The caller's onActivityResult gets RESULT_OK when an auth task completes without error,
	 * because AuthListener sets it before finishing.
	 */
	public static void spawnActivityForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, AuthActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	private static final String TAG = "Spool" + AuthActivity.class.getSimpleName();

	public static interface AuthActivityListener {
		public void onAuthComplete();
	}

	/**
	 * Registration rejects a trimmed password shorter than this, e.g. "abc12" (5 characters);
	 * login does not check it.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * Request code passed to FacebookAPI.authorize; onActivityResult forwards only results that
	 * carry it.
	 */
	private static final int FACEBOOK_AUTH_REQUEST = 1;

	private ViewFlipper mFlipper;
	private EditText mLoginEmail;
	private EditText mLoginPassword;
	private EditText mRegisterDisplayName;
	private EditText mRegisterEmail;
	private EditText mRegisterPassword;
	private EditText mRegisterPasswordVerified;

	private Animation mNextInAnimation;
	private Animation mNextOutAnimation;
	private Animation mPrevInAnimation;
	private Animation mPrevOutAnimation;

	private ProgressDialog mProgressDialog;

	/**
	 * Guards postExistingRecordingsDialog so the recordings dialog is shown at most once per
	 * activity instance.
	 */
	private boolean mExistingRecordingsDialogShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Already signed in: hand off to LaunchActivity and close. The views, animations and
		// listeners are not set up in that case.
		if (User.getInstance().isAuthenticated()) {
			LaunchActivity.spawnActivity(this);
			finish();
		} else {
			mFlipper = (ViewFlipper)findViewById(R.id.auth_flipper);
			mLoginEmail = (EditText)findViewById(R.id.auth_login_username);
			mLoginPassword = (EditText)findViewById(R.id.auth_login_password);
			mRegisterDisplayName = (EditText)findViewById(R.id.auth_register_display_name);
			mRegisterEmail = (EditText)findViewById(R.id.auth_register_email);
			mRegisterPassword = (EditText)findViewById(R.id.auth_register_password);
			mRegisterPasswordVerified = (EditText)findViewById(R.id.auth_register_password_verified);

			mNextInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			mNextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			mPrevInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			mPrevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

			// Prefills both email fields with the suggested device account's name, or leaves them
			// empty when there is none.
			Account account = Utils.getSuggestedEmailAccount(this);
			mLoginEmail.setText(account != null ? account.name : "");
			mRegisterEmail.setText(account != null ? account.name : "");

			mExistingRecordingsDialogShown = false;

			setupListeners();
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FACEBOOK_AUTH_REQUEST:
			FacebookAPI.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void setupListeners() {
		findViewById(R.id.auth_login_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(AuthActivity.this, v);
				login();
			}
		});

		findViewById(R.id.auth_register_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(AuthActivity.this, v);
				register();
			}
		});

		findViewById(R.id.auth_no_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the previous-slide pair before flipping back, since the flipper keeps
				// whichever animations were set last.
				mFlipper.setInAnimation(mPrevInAnimation);
				mFlipper.setOutAnimation(mPrevOutAnimation);
				mFlipper.showPrevious();
			}
		});

		findViewById(R.id.auth_already_have_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFlipper.setInAnimation(mNextInAnimation);
				mFlipper.setOutAnimation(mNextOutAnimation);
				mFlipper.showNext();
			}
		});

		// One listener serves both Facebook buttons, and each click creates a fresh
		// FacebookAuthListener, so a failure flag from an earlier attempt does not carry over.
		OnClickListener facebookAuthListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricLog.logEvent("oauth:sign_in:start", "service", "facebook");
				FacebookAPI.getInstance().authorize(AuthActivity.this, FACEBOOK_AUTH_REQUEST, new FacebookAuthListener());
			}
		};

		findViewById(R.id.auth_login_facebook_button).setOnClickListener(facebookAuthListener);
		findViewById(R.id.auth_register_facebook_button).setOnClickListener(facebookAuthListener);

		// Login submits from its password field, and registration from the confirmation field.
		PasswordSubmitListener loginPasswordSubmitListener = new PasswordSubmitListener(AuthType.LOGIN);
		EditText loginPasswordInput = (EditText)findViewById(R.id.auth_login_password);
		loginPasswordInput.setOnEditorActionListener(loginPasswordSubmitListener);

		PasswordSubmitListener registerPasswordSubmitListener = new PasswordSubmitListener(AuthType.REGISTER);
		EditText registerPasswordInput = (EditText)findViewById(R.id.auth_register_password_verified);
		registerPasswordInput.setOnEditorActionListener(registerPasswordSubmitListener);
	}

	@Override
	public void onBackPressed() {
		// Back steps the flipper toward child 0 and leaves the activity only once child 0 is
		// showing.
		mFlipper.setInAnimation(mPrevInAnimation);
		mFlipper.setOutAnimation(mPrevOutAnimation);
		if (mFlipper.getChildAt(0) == mFlipper.getCurrentView()) {
			super.onBackPressed();
		} else {
			mFlipper.showPrevious();
		}
	}

	private void login() {
		String id = mLoginEmail.getText().toString().replaceAll(" ", "");
		String secret = mLoginPassword.getText().toString().trim().toString();

		// Only an empty email is rejected here; an empty password still goes on to authenticate.
		if (id.length() == 0) {
			SpoolToast.postToast(this, R.string.user_auth_email_not_valid, Toast.LENGTH_LONG);
		} else {
			authenticate(AuthType.LOGIN, id, null, secret);
		}
	}

	private void register() {
		String id = mRegisterEmail.getText().toString().replaceAll(" ", "");
		String name = mRegisterDisplayName.getText().toString();
		String secret = mRegisterPassword.getText().toString().trim().toString();
		String verified = mRegisterPasswordVerified.getText().toString().trim().toString();

		// Checks run in order and stop at the first failure: email, display name, password length,
		// then match. A too-short password clears both password fields, while a mismatch clears
		// only the confirmation.
		if (id.length() == 0) {
			SpoolToast.postToast(this, R.string.user_auth_email_not_valid, Toast.LENGTH_LONG);
		} else if (name.length() == 0) {
			SpoolToast.postToast(this, R.string.user_auth_username_not_valid, Toast.LENGTH_LONG);
		} else if (secret.length() < MIN_PASSWORD_LENGTH) {
			SpoolToast.postToast(this, R.string.user_auth_password_not_valid, Toast.LENGTH_LONG);
			mRegisterPassword.setText("");
			mRegisterPasswordVerified.setText("");
		} else if (!verified.equals(secret)) {
			SpoolToast.postToast(this, R.string.user_auth_password_mismatch, Toast.LENGTH_LONG);
			mRegisterPasswordVerified.setText("");
		} else {
			authenticate(AuthType.REGISTER, id, name, secret);
		}
	}

	private void authenticate(AuthType authType, String id, String username, String secret) {

		// Shown before the task is queued; AuthListener.onComplete hides it whether or not the
		// task failed.
		showSignInProgress();

		// These keys are what APIAuthTask receives. The name is null for login and OAuth, and for
		// OAuth the id is the service name and the secret is its access token.
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("name", username);
		bundle.putString("secret", secret);

		TaskService.getInstance().addTask(new APIAuthTask(false, authType, bundle, new AuthListener()));
	}

	private class AuthListener implements TaskListener {

		/**
		 * Set by onError; if that has run before onComplete, onComplete only hides the progress
		 * dialog.
		 */
		private boolean mLoginFailed = false;

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete() {
			hideSignInProgress();

			if (!mLoginFailed) {
				AuthActivity.this.setResult(RESULT_OK, null);

				// Accounts that already had recordings at install get the download-choice dialog
				// first; otherwise login finishes at once.
				if (User.getInstance().getNumRecordingsOnInstall() > 0) {
					postExistingRecordingsDialog();
				} else {
					finishLogin();
				}
			}
		}

		@Override
		public void onError(Exception e) {
			mLoginFailed = true;
			// The exception's message becomes the toast text.
			SpoolToast.postToast(AuthActivity.this, e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * The flag is checked and set inside the posted Runnable, so repeated calls may queue several
	 * runnables but only the first to run shows a dialog.
	 */
	private synchronized void postExistingRecordingsDialog() {
		mUIUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mExistingRecordingsDialogShown) {
					InformUserDialog dlg = new InformUserDialog(AuthActivity.this, R.string.inform_user_old_items_title, 
							R.string.inform_user_old_items_info, InformUserDialog.NO_TEXT, 
							false,
							R.string.inform_user_old_items_option_autodownload,
							R.string.inform_user_old_items_option_manual_download, 
							new InformUserListener() {
						@Override
						public void onClick(int whichButton, boolean boxChecked) {
							// The left button turns install-time auto-expire off and the right
							// button turns it on; either way login then finishes.
							switch(whichButton) {
							case InformUserDialog.LEFT_BUTTON:
								User.getInstance().setAutoexpireOnInstall(false);
								break;
							case InformUserDialog.RIGHT_BUTTON:
								User.getInstance().setAutoexpireOnInstall(true);
								break;
							}
							finishLogin();
						}

						@Override
						public void onBackPressed() {
							// Backing out of the dialog gives the same setting as the right button.
							User.getInstance().setAutoexpireOnInstall(true);
							finishLogin();
						}
					});
					dlg.show();
					mExistingRecordingsDialogShown = true;
				}
			}
		});
	}

	private void finishLogin() {
		// Starts the list sync first; the finishing steps are posted to mUIUpdateHandler.
		SpoolApp.getInstance().syncList();

		mUIUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				// The tutorial opens only for users with no recordings at install; the activity
				// finishes in both cases.
				if (User.getInstance().getNumRecordingsOnInstall() == 0) {
					TutorialActivity.spawnActivity(AuthActivity.this);
				}
				AuthActivity.this.finish();
			}
		});
	}

	private class FacebookAuthListener implements DialogListener {

		/**
		 * Set by either error callback; a later onComplete on the same listener then neither logs
		 * success nor authenticates.
		 */
		boolean oauthFailed = false;

		@Override
		public void onComplete(Bundle values) {
			if (!oauthFailed) {
				MetricLog.logEvent("oauth:sign_in:success");
				// OAuth sign-in passes the service name as id and the Facebook access token as the
				// secret.
				authenticate(AuthType.OAUTH_WITH_SERVICE, "facebook", null, FacebookAPI.getInstance().getAccessToken());
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			MetricLog.logEvent("oauth:sign_in:failure", new String[] { "service", "reason" }, 
					new String[] { "facebook", e.getMessage() });
			oauthFailed = true;
		}

		@Override
		public void onError(DialogError e) {
			MetricLog.logEvent("oauth:sign_in:failure", new String[] { "service", "reason" }, 
					new String[] { "facebook", e.getMessage() });
			oauthFailed = true;
		}

		/**
		 * Cancelling leaves the screen as it is and logs nothing.
		 */
		@Override
		public void onCancel() {
		}
	}

	private class PasswordSubmitListener implements OnEditorActionListener {
		protected AuthType mAuthType;

		public PasswordSubmitListener(AuthType type) {
			mAuthType = type;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME_NULL covers the hardware Enter key, which reports both its down and its up; only
			// the down submits.
			if ((actionId == EditorInfo.IME_NULL && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || 
					actionId == EditorInfo.IME_ACTION_NEXT) {
				Utils.hideKeyboard(AuthActivity.this, v);
				// A listener built with any other AuthType does nothing beyond hiding the
				// keyboard.
				if (mAuthType == AuthType.LOGIN) {
					login();
				} else if (mAuthType == AuthType.REGISTER) {
					register();
				}
			}
			// Returns true for every action, so the field consumes all editor actions, including
			// ones that do not submit.
			return true;
		}
	}

	/**
	 * The null check keeps a second submit from opening another dialog while one is showing.
	 */
	private synchronized void showSignInProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, "Signing into Spool");
		}
	}

	private synchronized void hideSignInProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared so the next sign-in attempt creates a new dialog.
			mProgressDialog = null;
		}
	}
}
