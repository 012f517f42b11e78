/*
 * Renders one queued recording as its page title, source domain and a waiting or recording label.
 * It keeps the status and source URL so the adapter's click handler can read them without the
 * cursor.
 */
package com.garraren.base.queuelist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.model.Recording;

public class QueueListItem extends RelativeLayout {

	protected TextView mTitle;
	protected TextView mSourceLabel;
	protected TextView mStatusLabel;

	protected String mSourceDomain;
	protected String mSourceUrl;

	protected Recording.RecordingStatus mRecordingStatus;

	public QueueListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		// These defaults keep getRecordingStatus and getSourceUrl non-null before hydrate runs.
		mRecordingStatus = Recording.RecordingStatus.UNKNOWN;
		mSourceUrl = "";

		mTitle = (TextView) findViewById(R.id.queue_list_item_title);
		mSourceLabel = (TextView) findViewById(R.id.queue_list_item_source_domain);
		mStatusLabel = (TextView) findViewById(R.id.queue_list_item_status);
	}

	public void hydrate(Recording recording) {
		mTitle.setText(recording.getPageTitle());
		mSourceDomain = recording.getSourceDomain();
		mSourceUrl = recording.getSourceUrl();
		mSourceLabel.setText(mSourceDomain);

		mRecordingStatus = recording.getRecordingStatus();
		// UNKNOWN shares the waiting label with QUEUED. For any other status the label keeps
		// whatever text it had, which on a recycled view is the previous row's text.
		switch (mRecordingStatus) {
			case UNKNOWN:
			case QUEUED:
				mStatusLabel.setText(R.string.queue_waiting);
				break;
			case RECORDING:
				mStatusLabel.setText(R.string.queue_recording);
				break;
		}
	}

	public Recording.RecordingStatus getRecordingStatus() {
		return mRecordingStatus;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

}
