/*
 * A settings row in which the user picks a cache size in MB on a SeekBar and sees the chosen size
 * next to the size already in use. onFinishInflate must run before updateSettings, since it looks
 * up the child views and sets the bar's maximum. updateSettings loads the saved size from User and
 * starts ComputeUsedCacheTask, whose result feeds the label and the warnings shown when a drag
 * ends. getSettings hands the chosen value back to the caller as a string map.
 */
package com.garraren.base.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.Utils;

import java.util.HashMap;

class SettingsCache extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar;
	private TextView mLabel;
	/**
	 * Free external storage in MB, read once at inflation and not refreshed afterwards.
	 */
	private int mAvailMemMB;
	/**
	 * Stays 0 until ComputeUsedCacheTask finishes, so labels and checks made before then treat the
	 * cache as empty.
	 */
	private int mUsedCacheSizeMB;
	
	public SettingsCache(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void onFinishInflate() {
		mSeekBar = (SeekBar) findViewById(R.id.settings_cache_seek_bar);
		mLabel = (TextView) findViewById(R.id.settings_cache_label);	
		mAvailMemMB = (int) Utils.Memory.getAvailableExternalMemorySizeMB();
		mUsedCacheSizeMB = 0;
		// One progress step is one MB, so the bar can range up to the whole external storage size.
		mSeekBar.setMax((int) Utils.Memory.getTotalExternalMemorySizeMB());
		
		mSeekBar.setOnSeekBarChangeListener(this);
	}
	
	public void updateSettings() {
		// Setting the progress fires onProgressChanged, which refreshes the label with the saved
		// value.
		mSeekBar.setProgress(User.getInstance().getCacheSizeMB());
		(new ComputeUsedCacheTask()).execute();
	}
	
	public HashMap<String, String> getSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();
		// Stored under "cacheSizeMB" in MB, the same unit as the bar's progress.
		settings.put("cacheSizeMB", String.valueOf(mSeekBar.getProgress()));	
		return settings;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		updateLabel();
	}
	
	@SuppressLint("DefaultLocale")
	/**
	 * Updates the label text to the currently selected cache size and the currently used
	 * cache size.
	 */
	private void updateLabel() {
		// Converts MB to GB for display, e.g. progress 1536 gives "1.50".
		String valueText = String.format("%.2f", mSeekBar.getProgress() / 1024f);
		String usageText = String.format("%.2f", mUsedCacheSizeMB / 1024f);
		String labelFormat = getResources().getString(R.string.settings_cache_status);
		String labelText = String.format(labelFormat, valueText, usageText);

		mLabel.setText(labelText);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		updateLabel();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only warns, with a toast, and leaves the selection as the user left it.
		int selectedCacheSizeMB = mSeekBar.getProgress();
		
		// With 500 MB in use, a selection of 300 triggers this toast.
		if (selectedCacheSizeMB < mUsedCacheSizeMB) {
			String memText = String.format("%.2f GB", mUsedCacheSizeMB / 1024f);
			String toastFormat = getResources().getString(R.string.toast_cache_exceeded);
			String toastText = String.format(toastFormat, memText);
			
			SpoolToast.postToast(getContext(), toastText, Toast.LENGTH_LONG);
		}
		else {
			// Compares only the growth beyond the used size against free space: with 500 MB used
			// and 1000 MB free, a selection of 2000 gives 1500 > 1000 and triggers this toast.
			if (selectedCacheSizeMB - mUsedCacheSizeMB > mAvailMemMB) {
				String memText = String.format("%.2f GB", (float) mAvailMemMB / 1024);
				String toastFormat = getResources().getString(R.string.toast_cache_selection_too_large);
				String toastText = String.format(toastFormat, memText);
				
				SpoolToast.postToast(getContext(), toastText, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Capable of running asynchronous tasks to compute the total cache size used up
	 * on the user's local device.
	 */
	private class ComputeUsedCacheTask extends AsyncTask<Void, Void, Void> {
		private long mUsedCacheBytes;
		
		public ComputeUsedCacheTask() {
			mUsedCacheBytes = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread because reading the used size from RecordingORM may be
			// slow.
			mUsedCacheBytes = RecordingORM.getInstance().getCacheUsed();
			return null;
		}
		
		protected void onPostExecute(Void x) {
			// Runs on the UI thread, so the outer view's field and label can be updated here
			// directly.
			mUsedCacheSizeMB = (int) Utils.Memory.bytesToMB(mUsedCacheBytes);
			updateLabel();
		}
	}
}
