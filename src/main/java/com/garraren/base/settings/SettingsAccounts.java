/*
 * Fills six service account rows from the User singleton and reacts to their connect and logout
 * clicks. onFinishInflate binds the rows and resets each one with hydrate, so updateSettings must
 * run afterwards to decide which names and buttons show. A click is routed by comparing the
 * clicked row with the fields: connect either adds an email contact or opens an OAuth screen, and
 * logout either unlinks the service in a background task or confirms and hands off to the
 * LogoutListener. The unlink task calls updateSettings when it finishes, so the rows match the
 * stored auth state.
 */
package com.garraren.base.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.activity.OAuthActivity;
import com.garraren.base.dialog.InformUserDialog;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.api.API;
import com.garraren.core.model.User;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.Utils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collection of account info for all services for the Settings tab.
 */
public class SettingsAccounts extends LinearLayout implements SettingsAccountsItem.SettingsAccountsListener {

	/**
	 * The click handlers match rows by reference against these fields, so each field must hold the
	 * exact row instance inflated here.
	 */
	SettingsAccountsItem mSpool;
	SettingsAccountsItem mEmail;
	SettingsAccountsItem mFacebook;
	SettingsAccountsItem mGoogle;
	SettingsAccountsItem mDropbox;
	SettingsAccountsItem mTwitter;
	
	/**
	 * May stay null; then the Spool logout confirmation closes without doing anything.
	 */
	LogoutListener mLogoutListener;

	public SettingsAccounts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***** View methods *****/

	@Override
	public void onFinishInflate() {
		mSpool = (SettingsAccountsItem) findViewById(R.id.settings_accounts_spool_item);
		mEmail = (SettingsAccountsItem) findViewById(R.id.settings_accounts_email_item);
		mFacebook = (SettingsAccountsItem) findViewById(R.id.settings_accounts_facebook_item);
		mGoogle = (SettingsAccountsItem) findViewById(R.id.settings_accounts_google_item);
		mDropbox = (SettingsAccountsItem) findViewById(R.id.settings_accounts_dropbox_item);
		mTwitter = (SettingsAccountsItem) findViewById(R.id.settings_accounts_twitter_item);

		// hydrate hides the account name and both buttons and registers this view as the click
		// listener, so calling it again after updateSettings would blank the row until the next
		// update.
		mSpool.hydrate(R.string.settings_accounts_spool, R.drawable.accounts_spool, this);
		mEmail.hydrate(R.string.settings_accounts_email, R.drawable.accounts_email, this);
		mFacebook.hydrate(R.string.settings_accounts_facebook, R.drawable.accounts_facebook, this);
		mGoogle.hydrate(R.string.settings_accounts_google, R.drawable.accounts_google, this);
		mTwitter.hydrate(R.string.settings_accounts_twitter, R.drawable.accounts_twitter, this);
		mDropbox.hydrate(R.string.settings_accounts_dropbox, R.drawable.accounts_dropbox, this);
	}

	/**
	 * Set the UI to show current user service information.
	 */
	public void updateSettings() {
		
		// spool
		mSpool.showAccountName(User.getInstance().getEmail());
		// The Spool row never gets a connect button; its logout button uses the logout label
		// rather than disconnect.
		mSpool.showLogoutButton(R.string.button_logout);

		// email - no logout button, only connect when the contact is missing
		if (Utils.hasEmailContact(getContext(), "Spool", User.getInstance().getEnqueueEmail())) {
			// The email row never shows a logout button; it shows the enqueue address once a
			// contact holding that address exists, and otherwise shows a connect button.
			mEmail.showAccountName(User.getInstance().getEnqueueEmail());
		} else {
			mEmail.hideAccountName();
			mEmail.showConnectButton();
		}
			
		// facebook
		if (User.getInstance().hasFacebookAuth()) {
		    mFacebook.showAccountName(User.getInstance().getFacebookDisplayName());
		    mFacebook.showLogoutButton(R.string.button_disconnect);
		} else {
		    mFacebook.hideAccountName();
		    mFacebook.showConnectButton();
		}
		
		// google
        if (User.getInstance().hasGoogleAuth()) {
            mGoogle.showAccountName(User.getInstance().getGoogleDisplayName());
            mGoogle.showLogoutButton(R.string.button_disconnect);
        } else {
            mGoogle.hideAccountName();
            mGoogle.showConnectButton();
        }
        
        // twitter
        if (User.getInstance().hasTwitterAuth()) {
            // The screen name is shown with an "@" prefix, so a stored name "spool" reads
            // "@spool".
            mTwitter.showAccountName("@" + User.getInstance().getTwitterScreenName());
            mTwitter.showLogoutButton(R.string.button_disconnect);
        } else {
            mTwitter.hideAccountName();
            mTwitter.showConnectButton();
        }
        
        // dropbox
        if (User.getInstance().hasDropboxAuth()) {
            mDropbox.showAccountName(User.getInstance().getDropboxDisplayName());
            mDropbox.showLogoutButton(R.string.button_disconnect);
        } else {
            mDropbox.hideAccountName();
            mDropbox.showConnectButton();
        }
	}

	/**
	 * Return the current settings in the UI.
	 * 
	 * @return a hash map of the UI values.
	 */
	public HashMap<String, String> getSettings() {
	    // There currently aren't any values to be stored.
	    return new HashMap<String, String>();
	}
	
	public void setLogoutListener(LogoutListener llistener) {
	    mLogoutListener = llistener;
	}

    /***** SettingsAccountsListener methods *****/

	@Override
	public void onConnectClick(SettingsAccountsItem sai) {
		// Rows are compared by identity, and a row that matches no field is ignored.
		if (sai == mEmail) {
			UserRequestHandler.getInstance().addSpoolToUserContacts(getContext());
			// Adding the contact finishes within this call, so the rows are refreshed at once; the
			// OAuth branches below do not refresh this view themselves.
			updateSettings();
		} else if (sai == mFacebook) {
		    OAuthActivity.spawnActivity(getContext(), User.ServiceType.FACEBOOK);
		} else if (sai == mGoogle) {
		    OAuthActivity.spawnActivity(getContext(), User.ServiceType.GOOGLE);
		} else if (sai == mTwitter) {
            OAuthActivity.spawnActivity(getContext(), User.ServiceType.TWITTER);
        } else if (sai == mDropbox) {
            OAuthActivity.spawnActivity(getContext(), User.ServiceType.DROPBOX);
        }
	}

	@Override
	public void onLogoutClick(final SettingsAccountsItem sai) {
		// Each unlink click makes a new task, because an AsyncTask instance can run only once.
		if (sai == mFacebook) {
	        new UnlinkServiceTask(User.ServiceType.FACEBOOK).execute();
		} else if (sai == mGoogle) {
		    new UnlinkServiceTask(User.ServiceType.GOOGLE).execute();
		} else if (sai == mTwitter) {
		    new UnlinkServiceTask(User.ServiceType.TWITTER).execute();
		} else if (sai == mDropbox) {
		    new UnlinkServiceTask(User.ServiceType.DROPBOX).execute();
		} else if (sai == mSpool) {
		    // Logging out of Spool needs a confirmation, with "nevermind" on the left and "logout"
		    // on the right.
		    InformUserDialog dlg = new InformUserDialog(getContext(), 
	                R.string.inform_user_logout_title, R.string.inform_user_logout_info, 
	                InformUserDialog.NO_TEXT, false, R.string.inform_user_logout_option_nevermind, R.string.inform_user_logout_option_logout,
	                new InformUserDialog.InformUserListener() {

                @Override
                public void onClick(int whichButton, boolean checked) {
                    switch (whichButton) {
                    // Only the right button logs out; the left button and the back key both leave
                    // the user signed in.
                    case InformUserDialog.RIGHT_BUTTON: // logout option
                        if (mLogoutListener != null) {
                            mLogoutListener.onLogout();
                        }
                        break;
                    default:
                        break;
                    }
                }

                @Override
                public void onBackPressed() { }
	            	
	        });
		    dlg.show();
		}
	}
	
	/***** custom methods *****/
	
	public interface LogoutListener {
	    /**
	     * Triggered when user chooses to log out of spool.
	     */
	    public void onLogout();
	}
	
	/**
	 * Unlinks one service on a worker thread, then on the UI thread clears the local auth or
	 * reports the failure.
	 */
	private class UnlinkServiceTask extends AsyncTask<Void, Void, Void> {
	    
	    protected User.ServiceType mType;
	    protected boolean mSuccess;
	    
	    public UnlinkServiceTask(User.ServiceType type) {
	        mType = type;
	        // Starts false, so a request that errors or never reports back counts as a failure.
	        mSuccess = false;
	    }

        @Override
        protected Void doInBackground(Void... params) {
            // The service type is lowercased with Locale.US so casing rules cannot vary with the
            // device locale; for example FACEBOOK becomes "facebook". onPostExecute reads mSuccess
            // after this method returns, so the result counts only if the listener has run by
            // then.
            API.getInstance().unlinkService(User.getInstance().getToken(), mType.toString().toLowerCase(Locale.US), new HttpTask.HttpTaskListener() {

                @Override
                public void onStart() { }

                @Override
                public void onComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Success needs the key to be present and true; a body of
                        // {"success":false} or one without the key counts as failure. A body that
                        // is not valid JSON is logged and also counts as failure.
                        mSuccess = json.has("success") && json.getBoolean("success");
                    } catch (JSONException ex) {
                        SpoolApp.printStackTrace(ex);
                    }
                }

                @Override
                public void onError(Exception e) { }
                
            });
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The local auth is cleared only after the server confirms the unlink.
            if (mSuccess) {
                User.getInstance().clearServiceAuth(mType);
            } else {
                SpoolToast.postToast(getContext(), R.string.toast_account_not_unlinked, Toast.LENGTH_LONG);
            }
            // Runs whether or not the unlink worked, so the row shows disconnect again after a
            // failure, or connect after a success.
            updateSettings();
        }
	    
    }

}
