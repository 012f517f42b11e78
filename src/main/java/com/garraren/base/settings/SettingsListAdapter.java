/*
 * An adapter that presents three fixed settings rows (cache, autodownload, accounts) as the items
 * of a ListView. It inflates each row once in its constructor and hands back those same instances,
 * so changes the user makes in a row survive scrolling. updateSettings and getSettings pass the
 * call on to each row, and getSettings merges the rows' maps into one.
 */
package com.garraren.base.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garraren.base.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsListAdapter extends BaseAdapter {
	private static final String TAG = "Spool" + SettingsListAdapter.class.getSimpleName();
	
	private final Context mContext;
	private final ArrayList<View> mSettingsViews;
	
	private final SettingsCache mCacheSettings;
	private final SettingsAutodownload mAutodownloadSettings;
	private final SettingsAccounts mAccountsSettings;	
	
	/**
	 * The ListView is used only as the parent for inflation, so each row gets suitable layout
	 * params; no row is attached to it here.
	 */
	public SettingsListAdapter(Context context, ListView parent) {		
		mContext = context;
		mSettingsViews = new ArrayList<View>();
		
		mCacheSettings = (SettingsCache) LayoutInflater.from(mContext).inflate(
				R.layout.settings_cache, parent, false);
		mAutodownloadSettings = (SettingsAutodownload) LayoutInflater.from(mContext).inflate(
				R.layout.settings_autodownload, parent, false);
		mAccountsSettings = (SettingsAccounts) LayoutInflater.from(mContext).inflate(
				R.layout.settings_accounts, parent, false);

		// The order added here sets the on-screen row order; it follows SettingsActivity.SettingsType,
		// whose ordinal selects the row shown first.
		mSettingsViews.add(mCacheSettings);
		mSettingsViews.add(mAutodownloadSettings);
		mSettingsViews.add(mAccountsSettings);
	}
	
	/**
	 * Passes the listener to the accounts row, which is the only row that takes one.
	 */
	public void setLogoutListener(SettingsAccounts.LogoutListener listener) {
		mAccountsSettings.setLogoutListener(listener);
	}
	
	public void updateSettings() {
		mCacheSettings.updateSettings();
		mAutodownloadSettings.updateSettings();
		mAccountsSettings.updateSettings();
	}

	/**
	 * Merges the rows' maps in row order, so if two rows use the same key the later row's value
	 * wins.
	 */
	public HashMap<String, String> getSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.putAll(mCacheSettings.getSettings());
		settings.putAll(mAutodownloadSettings.getSettings());
		settings.putAll(mAccountsSettings.getSettings());
		
		return settings;
	}
	
	@Override
	public int getCount() {
		return mSettingsViews.size();
	}

	@Override
	public Object getItem(int position) {
		return mSettingsViews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row count and order never change, so the position works as a stable id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores convertView and returns the row held for that position, so the rows are never
		// recycled and keep their state.
		return mSettingsViews.get(position);
	}
}
