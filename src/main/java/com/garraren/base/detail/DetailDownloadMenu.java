/*
 * Shows one recording's download state. Once the layout is inflated, onFinishInflate looks up a
 * status text, a progress bar and a start/stop image. setDownloadProgress then fills all three
 * from a cache status and a count pair, so it must not run before inflation finishes, when those
 * fields are still null.
 */
package com.garraren.base.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.collection.TupleInt;
import com.garraren.core.model.Recording;
import com.garraren.core.util.Utils;

public class DetailDownloadMenu extends RelativeLayout {

	protected TextView mDownloadStatus;
	protected ProgressBar mDownloadProgress;
	protected ImageView mStartStopButton;
	
	public DetailDownloadMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onFinishInflate() {
		mDownloadProgress = (ProgressBar)findViewById(R.id.download_menu_progress);
		mDownloadStatus = (TextView)findViewById(R.id.download_menu_status);
		mStartStopButton = (ImageView)findViewById(R.id.download_menu_start_stop);
	}
	
	public void setDownloadProgress(Recording.CacheStatus status, TupleInt downloadStats) {
		mDownloadStatus.setText(Utils.getDownloadProgressText(status, downloadStats));
		
		// The ratio is scaled to a percent, floored and capped at 100. A ratio of 0.427 gives 42,
		// and a ratio of 1.3 gives 100 rather than overflowing the bar.
		int downloadPct = (int)Math.min(100.0, Math.floor(downloadStats.getXYRatio() * 100.0));
		mDownloadProgress.setProgress(downloadPct);
		
		// Queued or caching shows the stop image, and every other status shows the start image, so
		// the button's look matches what a tap on it would do.
		if (status == Recording.CacheStatus.QUEUED || status == Recording.CacheStatus.CACHING) {
			mStartStopButton.setImageResource(R.drawable.stop_button);
			
		} else {
			mStartStopButton.setImageResource(R.drawable.start_button);
		}
	}
}
