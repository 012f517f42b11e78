/*
 * Shows the user's settings as a list backed by SettingsListAdapter and saves only the values that
 * changed while the screen was open. onResume refreshes the adapter and keeps a copy of its
 * settings; onPause compares the current settings with that copy and pushes changed cache or
 * autodownload values to User, then resizes the cache or rechecks downloads. A logout from the
 * list sets a flag so that onPause skips saving, then starts LogoutActivity and closes this
 * screen.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garraren.base.R;
import com.garraren.base.settings.SettingsAccounts;
import com.garraren.base.settings.SettingsListAdapter;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.User;

import java.util.HashMap;

public class SettingsActivity extends SpoolActivity implements SettingsAccounts.LogoutListener {
	
	private final String TAG = "Spool" + SettingsActivity.class.getSimpleName();
	private SettingsListAdapter mListAdapter;
	private HashMap<String, String> mOldSettings;
	private boolean mLogoutRequested;
	
	public enum SettingsType {
		CACHE, AUTODOWNLOAD, ACCOUNTS
	}
	
	public static void spawnActivity(Context context, SettingsType showSetting) {
		Intent intent = new Intent(context, SettingsActivity.class);
		// The ordinal is later used as a list position, so CACHE, AUTODOWNLOAD and ACCOUNTS map to
		// rows 0, 1 and 2.
		intent.putExtra("showSetting", showSetting.ordinal());
		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        ListView listView = (ListView)findViewById(R.id.settings_list);
        mListAdapter = new SettingsListAdapter(this, listView);
        mListAdapter.setLogoutListener(this);
        listView.setAdapter(mListAdapter);
        
        // A missing extra or CACHE (0) leaves the list at its top; ACCOUNTS (2) selects row 2.
        if (getIntent().getIntExtra("showSetting", 0) > 0) {
        	listView.setSelection(getIntent().getIntExtra("showSetting", 0));
        }
        
        findViewById(R.id.settings_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
        });
        
        mLogoutRequested = false;
    }
	
	public void onResume() {
		super.onResume();
		
		mListAdapter.updateSettings();
		// Taken after updateSettings so the baseline matches what is displayed; storeSettings
		// compares against it.
		mOldSettings = mListAdapter.getSettings();
	}
	
	public void onPause() {
		super.onPause();
		
		// After onLogout the settings are not written back, even if they were edited.
		if (!mLogoutRequested) {
			storeSettings(mListAdapter.getSettings());
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig);
    }

	private void storeSettings(HashMap<String, String> newSettings) {
		if (didSettingsChange("cacheSizeMB", mOldSettings, newSettings)) {
			// Integer.valueOf throws NumberFormatException if the stored value is not a whole
			// number, such as "250".
			User.getInstance().setCacheSizeMB(Integer.valueOf(newSettings.get("cacheSizeMB")));
			UserRequestHandler.getInstance().resizeCache();
		}
		// Both autodownload flags are written whenever either one changed, and downloads are
		// rechecked once.
		if (didSettingsChange("autodownloadOverWifi", mOldSettings, newSettings) ||
				didSettingsChange("autodownloadOverData", mOldSettings, newSettings)) {
			User.getInstance().setCanAutodownloadOverWifi(Boolean.valueOf(newSettings.get("autodownloadOverWifi")));
			User.getInstance().setCanAutodownloadOverData(Boolean.valueOf(newSettings.get("autodownloadOverData")));
			DownloadManager.getInstance().checkToPauseDownload();
		}
	}
	
	private boolean didSettingsChange(String setting, HashMap<String, String> oldSettings, HashMap<String, String> newSettings) {
		// Throws NullPointerException if the snapshot lacks the key; a key missing only from the
		// new settings counts as changed.
		return !oldSettings.get(setting).equals(newSettings.get(setting));
	}

	public void onLogout() {
		mLogoutRequested = true;
		LogoutActivity.spawnActivity(this);
		finish();
	}
}
