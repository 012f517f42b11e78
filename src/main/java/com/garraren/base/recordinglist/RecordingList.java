/*
 * Shows a collection of recordings as a list, together with a banner that counts queued
 * recordings; both are fed by CursorLoaders on the recording provider. setCollectionType must be
 * called before the loaders start, because it creates the adapter that onCreateLoader, refresh,
 * recycleThumbnailBitmaps and the click handlers all use. Two loader ids share the callbacks.
 * RECORDING_LIST_LOADER loads the chosen collection newest first and restores a saved scroll
 * position once. QUEUE_BANNER_COUNTER only counts queued rows to drive the banner. Clicks and long
 * clicks go to the adapter, which also owns the swipe menu.
 */
package com.garraren.base.recordinglist;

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

public class RecordingList extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	protected static final String TAG = "Spool" + RecordingList.class.getSimpleName();

	public static final int RECORDING_LIST_LOADER  = 1;
	public static final int QUEUE_BANNER_COUNTER = 2;

	protected ListView mListView;
	protected RecordingListAdapter mListAdapter;
	protected QueueBanner mQueueBanner;
	protected View mLoadingContainer;
	protected View mLoadingProgress;
	protected TextView mLoadingMessage;

	/**
	 * Position to restore on the first load after setCollectionType. mInitialLoad makes sure it is
	 * applied only once, so later reloads don't make the list jump.
	 */
	protected int mInitialPosition;
	protected boolean mInitialLoad;

	protected RecordingORM.CollectionType mCollectionType;

	public RecordingList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		mListView = (ListView) findViewById(R.id.recording_list);
		mLoadingContainer = findViewById(R.id.loading_container);
		mLoadingProgress = findViewById(R.id.loading_progress);
		mLoadingMessage = (TextView) findViewById(R.id.loading_message);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mQueueBanner = (QueueBanner) findViewById(R.id.recording_list_queue_banner);
		mQueueBanner.setVisibility(GONE);

		mInitialLoad = true;
		mInitialPosition = 0;
	}

	public void recycleThumbnailBitmaps() {
		mListAdapter.recycleThumbnailBitmaps();
	}

	/**
	 * Replaces the adapter with a fresh one for the new collection and rearms the one-time
	 * position restore. The adapter also receives scroll events, which it uses to put off
	 * thumbnail loading.
	 */
	public void setCollectionType(RecordingORM.CollectionType collectionType, int savedListPosition) {
		mCollectionType = collectionType;
		mListAdapter = new RecordingListAdapter(getContext(), mCollectionType);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(mListAdapter);
		mInitialLoad = true;
		mInitialPosition = savedListPosition;
	}

	public RecordingORM.CollectionType getCollectionType() {
		return mCollectionType;
	}

	/**
	 * Index of the top visible row; this is the value to pass back as savedListPosition when the
	 * view is rebuilt.
	 */
	public int getListPosition() {
		return mListView.getFirstVisiblePosition();
	}

	public void refresh() {
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String selectionClause;
		String[] selectionArgs;
		String[] projection = null;
		ArrayList<DataSelectionCriteria> criteria = null;
		String sortOrder = null;

		switch (id) {
			case RECORDING_LIST_LOADER:
				criteria = RecordingORM.getInstance().getCriteriaForCollectionType(mCollectionType);
				projection = new String[] {
						"_id",
						"data",
						"db_version",
						"view_progress",
						"cache_status",
						"total_downloaded_length"
				};
				sortOrder = "created_at DESC";

				// The spinner and loading message show only while the list is empty, so reloading
				// an already filled list doesn't cover it.
				if (mListAdapter.getCount() == 0) {
					mLoadingContainer.setVisibility(VISIBLE);
					mLoadingProgress.setVisibility(VISIBLE);
					mLoadingMessage.setText(R.string.dialog_loading);
				}
				break;
			case QUEUE_BANNER_COUNTER:
				criteria = RecordingORM.getInstance().getCriteriaForCollectionType(RecordingORM.CollectionType.QUEUE);
				// Only the row count is used, so only the id column is fetched and the sort order
				// stays null.
				projection = new String[] {
						"_id"
				};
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
			case RECORDING_LIST_LOADER:
				mListAdapter.swapCursor(cursor);
				if (mInitialLoad) {
					// The saved position is applied only if that row still exists. For example, a
					// saved 12 with 10 rows leaves the list at the top, and the flag is cleared
					// either way.
					if (mInitialPosition < cursor.getCount()) {
						mListView.setSelection(mInitialPosition);
					}
					mInitialLoad = false;
				}
				if (cursor.getCount() > 0) {
					mLoadingContainer.setVisibility(GONE);
				}
				else {
					mLoadingContainer.setVisibility(VISIBLE);
					mLoadingProgress.setVisibility(GONE);
					mLoadingMessage.setText(R.string.dialog_no_list_items);
				}
				break;
			case QUEUE_BANNER_COUNTER:
				int queueCount = cursor.getCount();
				if (queueCount == 0) {
					mQueueBanner.setVisibility(GONE);
				}
				else {
					mQueueBanner.setVisibility(VISIBLE);
					mQueueBanner.setCount(queueCount);
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case RECORDING_LIST_LOADER:
				mListAdapter.swapCursor(null);
				break;
			case QUEUE_BANNER_COUNTER:
				mQueueBanner.setCount(0);
				mQueueBanner.setVisibility(GONE);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mListAdapter.onItemClick(view);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mListAdapter.onItemLongClick(view);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	public boolean hideSwipeMenu() {
		return mListAdapter.hideSwipeMenu();
	}
}
