package com.garraren.base.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garraren.base.R;
import com.garraren.core.model.User;

import java.util.HashMap;

/**
 * The collection of autodownload settings for the Settings tab.
 */
class SettingsAutodownload extends LinearLayout {

	SettingsAutodownloadItem mAutodownloadOverWifi;
	SettingsAutodownloadItem mAutodownloadOverData;

	public SettingsAutodownload(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***** View methods *****/

	@Override
	public void onFinishInflate() {
		mAutodownloadOverWifi = (SettingsAutodownloadItem) findViewById(R.id.settings_autodownload_wifi_item);
		mAutodownloadOverData = (SettingsAutodownloadItem) findViewById(R.id.settings_autodownload_data_item);
	}

	/**
	 * Set the UI to show current user autodownload information.
	 */
	public void updateSettings() {
		// hydrate also sets the titles, so these rows stay untitled until this runs.
		mAutodownloadOverWifi.hydrate(R.string.settings_autodownload_wifi, User.getInstance().canAutodownloadOverWifi());
		mAutodownloadOverData.hydrate(R.string.settings_autodownload_data, User.getInstance().canAutodownloadOverData());
	}

	/**
	 * Return the current settings in the UI.
	 * 
	 * @return a hash map of the UI values.
	 */
	public HashMap<String, String> getSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();

		// Values are "true" or "false". They reflect the checkboxes as the user left them, not the
		// stored User values.
		settings.put("autodownloadOverWifi", String.valueOf(mAutodownloadOverWifi.isChecked()));
		settings.put("autodownloadOverData", String.valueOf(mAutodownloadOverData.isChecked()));
				
		return settings;
	}
}
