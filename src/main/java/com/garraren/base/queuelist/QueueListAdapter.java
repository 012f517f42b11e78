/*
 * Binds queue cursor rows to QueueListItem views and reacts to taps on them. Each bound row is
 * tagged with its recording's uuid. onItemClick reads that tag back, along with the status and
 * source URL the item cached in hydrate.
 */
package com.garraren.base.queuelist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.model.Recording;

public class QueueListAdapter extends CursorAdapter {

	public QueueListAdapter(Context context) {
		// The cursor stays null until QueueList swaps one in.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return LayoutInflater.from(context).inflate(R.layout.queue_list_item, viewGroup, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		QueueListItem listItem = (QueueListItem) view;
		Recording recording = new Recording(cursor);

		listItem.setTag(recording.getUuid());
		listItem.hydrate(recording);
	}

	public void onItemClick(View view) {
		QueueListItem listItem = (QueueListItem) view;
		String recordingUuid = (String) listItem.getTag();
		Recording.RecordingStatus recordingStatus = listItem.getRecordingStatus();
		String sourceUrl = listItem.getSourceUrl();

		// Only the UNKNOWN, QUEUED and RECORDING statuses open the still-recording dialog. A tap
		// on a row with any other status does nothing.
		switch (recordingStatus) {
			case UNKNOWN:
			case QUEUED:
			case RECORDING:
				UserRequestHandler.getInstance().showStillRecordingDialog(mContext, recordingUuid, sourceUrl);
				break;
		}
	}

}
