package com.garraren.base.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

/**
 * An item in the list of autodownload options for the Settings tab.
 */
class SettingsAutodownloadItem extends RelativeLayout {

	private TextView mTitle;
	private CheckBox mCheckBox;

	public SettingsAutodownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***** View methods *****/

	@Override
	public void onFinishInflate() {
		mTitle = (TextView) findViewById(R.id.settings_autodownload_item_title);
		mCheckBox = (CheckBox) findViewById(R.id.settings_autodownload_item_checkbox);
	}
		
	/***** custom methods *****/

	/**
	 * Show the current values on the CheckBox.
	 * 
	 * @param title - String asset id of the current item's title.
	 * @param checked - status of the CheckBox.
	 */
	public void hydrate(int title, boolean checked) {
		// The title is set again on every hydrate.
		mTitle.setText(title);
		
		// This sets state only; the item attaches no change listener.
		mCheckBox.setChecked(checked);
	}
	
	/**
	 * Checks if the inner CheckBox is checked or not.
	 * 
	 * @return Truthiness of the item's CheckBox.
	 */
	public boolean isChecked() {
		// Reads the live checkbox state.
		return mCheckBox.isChecked();
	}
}
