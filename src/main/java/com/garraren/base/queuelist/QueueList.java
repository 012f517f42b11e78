/*
 * Displays the recordings still waiting to be recorded, in a list fed by a CursorLoader. The
 * hosting code starts the loader with QUEUE_LIST_LOADER. onCreateLoader then builds a query on the
 * recording provider from the queue collection's criteria. onLoadFinished hands the resulting
 * cursor to QueueListAdapter and toggles the empty-state panel, and onLoaderReset drops the
 * cursor. Row taps are passed on to the adapter, which reads the tapped row's cached state.
 */
package com.garraren.base.queuelist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.orm.DataProvider;
import com.garraren.core.orm.DataSelectionCriteria;
import com.garraren.core.orm.RecordingORM;

import java.util.ArrayList;

public class QueueList extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * With any other id, onCreateLoader leaves projection, sort order and criteria null, and the
	 * other callbacks ignore the loader.
	 */
	public static final int QUEUE_LIST_LOADER = 1;

	protected ListView mListView;
	protected QueueListAdapter mListAdapter;
	protected View mLoadingContainer;
	protected View mLoadingProgress;
	protected TextView mLoadingMessage;

	public QueueList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		mListView = (ListView) findViewById(R.id.queue_list);
		mLoadingContainer = findViewById(R.id.loading_container);
		mLoadingProgress = findViewById(R.id.loading_progress);
		mLoadingMessage = (TextView) findViewById(R.id.loading_message);

		// The adapter is attached here, so it exists before any loader callback calls swapCursor.
		mListView.setOnItemClickListener(this);

		mListAdapter = new QueueListAdapter(getContext());
		mListView.setAdapter(mListAdapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String selectionClause;
		String[] selectionArgs;
		String[] projection = null;
		String sortOrder = null;
		ArrayList<DataSelectionCriteria> criteria = null;

		switch (id) {
			case QUEUE_LIST_LOADER:
				criteria = RecordingORM.getInstance().getCriteriaForCollectionType(RecordingORM.CollectionType.QUEUE);
				projection = new String[] {
						"_id",
						"data",
						"db_version",
						"view_progress",
						"cache_status",
						"total_downloaded_length"
				};
				// Ascending creation time puts the oldest queued recording first.
				sortOrder = "created_at ASC";
				break;
		}
		selectionClause = DataSelectionCriteria.getSelectionString(criteria);
		selectionArgs = DataSelectionCriteria.getSelectionArgs(criteria);

		return new CursorLoader(getContext(), DataProvider.RECORDING_URI,
				projection,
				selectionClause,
				selectionArgs,
				sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case QUEUE_LIST_LOADER:
				mListAdapter.swapCursor(cursor);
				// An empty queue keeps the panel visible but replaces the spinner with a no-items
				// message, so the user sees why the list is blank.
				if (cursor.getCount() > 0) {
					mLoadingContainer.setVisibility(GONE);
				}
				else {
					mLoadingContainer.setVisibility(VISIBLE);
					mLoadingProgress.setVisibility(GONE);
					mLoadingMessage.setText(R.string.dialog_no_list_items);
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case QUEUE_LIST_LOADER:
				// Releases the adapter's hold on the cursor that the loader is resetting.
				mListAdapter.swapCursor(null);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mListAdapter.onItemClick(view);
	}
}
