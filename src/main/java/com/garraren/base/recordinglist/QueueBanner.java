/*
 * Tappable banner showing how many recordings are queued. A tap opens the queue screen through
 * QueueActivity, and setCount stores the number and writes it into the count label.
 */
package com.garraren.base.recordinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.activity.QueueActivity;

public class QueueBanner extends RelativeLayout {

	int mCount;
	TextView mQueueCount;

	public QueueBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCount = 0;
	}

	@Override
	public void onFinishInflate() {
		mQueueCount = (TextView) findViewById(R.id.queue_banner_count);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QueueActivity.spawnActivity(getContext());
			}
		});
	}

	/**
	 * Needs onFinishInflate to have run first, since it writes into the label found there.
	 */
	public void setCount(int count) {
		mCount = count;
		mQueueCount.setText(String.valueOf(mCount));
	}

	public int getCount() {
		return mCount;
	}

}
