package com.garraren.base.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

/**
 * An item in the list of service accounts for the Settings tab.
 */
class SettingsAccountsItem extends RelativeLayout {

	public static final String NO_ACCOUNT_NAME = "";

	private ImageView mIcon;
	private TextView mTitle;
	private TextView mAccountName;
	private Button mLogoutButton;
	private Button mConnectButton;
	SettingsAccountsListener mListener;

	public SettingsAccountsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***** View methods *****/

	@Override
	public void onFinishInflate() {
		mIcon = (ImageView) findViewById(R.id.settings_accounts_item_thumbnail);
		mTitle = (TextView) findViewById(R.id.settings_accounts_item_title);
		mAccountName = (TextView) findViewById(R.id.settings_accounts_item_account_name);
		mLogoutButton = (Button) findViewById(R.id.settings_accounts_item_logout);
		mConnectButton = (Button) findViewById(R.id.settings_accounts_item_connect);

		// The listener is null until hydrate, and clicks before then are ignored.
		mListener = null;
	}
	
	/***** custom methods *****/

	/**
	 * Handler for actions in the account item UI.
	 */
	public interface SettingsAccountsListener {
        /**
         * Triggered when connect button is clicked.
         * @param seti - The current settings item
         */
		public void onConnectClick(SettingsAccountsItem seti);

		/**
		 * Triggered when disconnect button is clicked.
		 * @param seti - The current settings item
		 */
		public void onLogoutClick(SettingsAccountsItem seti);
	}
	

	/**
	 * Populate the view with all the necessary parsed data.
	 * 
	 * @param titleId - String id from R.strings for the service title.
	 * @param iconResource - Id for the service icon asset.
	 * @param listener - Listener to handle connect/logout.
	 */
	public void hydrate(int titleId, int iconResource, SettingsAccountsListener listener) {
		mTitle.setText(titleId);
		mIcon.setImageResource(iconResource);

		// everything's off by default
		mAccountName.setVisibility(View.GONE);
		mLogoutButton.setVisibility(View.GONE);
		mConnectButton.setVisibility(View.GONE);

		// The click handlers read mListener when clicked, so the listener set here is the one
		// used.
		mListener = listener;
	}

	/**
	 * Show the associated account name with this service.
	 */
	public void showAccountName(String accountName) {
		mAccountName.setVisibility(View.VISIBLE);
		mAccountName.setText(accountName);
	}

	/**
	 * Hide the associated account name with this service.
	 */
	public void hideAccountName() {
		mAccountName.setVisibility(View.GONE);
	}

	/**
     * Show the logout button with the specified text.
     */
	public void showLogoutButton(int buttonTextRes) {
		// Connect and logout are mutually exclusive. Each show method hides the other button.
		mConnectButton.setVisibility(View.GONE);
		mLogoutButton.setText(buttonTextRes);
		mLogoutButton.setVisibility(View.VISIBLE);
		// Each call replaces the previous click listener, so repeated refreshes do not stack
		// handlers.
		mLogoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onLogoutClick(SettingsAccountsItem.this);
				}
			}
		});
	}

	/**
	 * Hide the logout button.
	 */
	public void hideLogoutButton() {
		// This does not bring back the connect button; call showConnectButton for that.
		mLogoutButton.setVisibility(View.GONE);
	}

	/**
	 * Show the connect button for this account item.
	 */
	public void showConnectButton() {
		// connect and logout are mutually exclusive
		mLogoutButton.setVisibility(View.GONE);

		mConnectButton.setVisibility(View.VISIBLE);
		mConnectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onConnectClick(SettingsAccountsItem.this);
				}
			}
		});
	}

	/**
	 * Hide the connect button.
	 */
	public void hideConnectButton() {
		mConnectButton.setVisibility(View.GONE);
	}
}
