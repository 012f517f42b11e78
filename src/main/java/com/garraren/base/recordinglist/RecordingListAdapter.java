/*
 * Binds recording cursor rows to views for RecordingList, loads preview thumbnails through a
 * BitmapCache, and shows a swipe menu in place of at most one row. getView overrides
 * CursorAdapter's default, so rows are built there rather than in newView and bindView. The swiped
 * row is tracked by uuid in mSwipedRecording. showSwipeMenu and hideSwipeMenu change that uuid and
 * call notifyDataSetChanged so that getView rebuilds the rows. Thumbnails are requested only while
 * scrolling is idle. When a fetch completes or scrolling stops, the list is redrawn so rows pick
 * up the cached bitmaps.
 */
package com.garraren.base.recordinglist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garraren.base.R;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.util.BitmapCache;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.Utils;

import java.net.URI;

public class RecordingListAdapter extends CursorAdapter implements BitmapCache.BitmapCacheListener, AbsListView.OnScrollListener, SwipeMenu.SwipeMenuListener {

	protected static final String TAG = "Spool" + RecordingListAdapter.class.getSimpleName();

	protected RecordingORM.CollectionType mCollectionType;

	protected Handler mUIUpdateHandler;
	/**
	 * Uuid of the row currently replaced by the swipe menu; an empty string means no row is
	 * swiped.
	 */
	protected String mSwipedRecording;

	protected BitmapCache mThumbnailCache;
	/**
	 * A single SwipeMenu view, created on first use and reused for whichever row is swiped.
	 */
	protected SwipeMenu mSwipeMenu;

	private int mScrollState;

	public RecordingListAdapter(Context context, RecordingORM.CollectionType collectionType) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mCollectionType = collectionType;
		mThumbnailCache = new BitmapCache(this);
		mSwipedRecording = "";
		mUIUpdateHandler = new Handler();
		mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		Recording recording = new Recording(mCursor);
		if (recording.getUuid().equals(mSwipedRecording)) {
			if (mSwipeMenu == null) {
				mSwipeMenu = (SwipeMenu) LayoutInflater.from(mContext).inflate(R.layout.swipe_menu, parent, false);
				mSwipeMenu.setSwipeMenuListener(this);
			}
			mSwipeMenu.hydrate(recording);
			view = mSwipeMenu;
		}
		else {
			// A recycled view may be the swipe menu, which cannot be cast to RecordingListItem, so
			// a fresh row is inflated instead.
			if (view == null || !(view instanceof RecordingListItem)) {
				view = LayoutInflater.from(mContext).inflate(R.layout.recording_list_item, parent, false);
			}
			RecordingListItem listItem = (RecordingListItem) view;

			Bitmap preview = mThumbnailCache.getBitmap(recording.getUuid());
			// Fetching is skipped during scrolling so rows that pass by start no loads. Such a row
			// is drawn without a preview until an idle redraw or onBitmapFetched rebinds it.
			if (mScrollState == SCROLL_STATE_IDLE && preview == null) {
				URI previewURI = recording.getPreviewURI();
				if (previewURI != null) {
					String previewFilePath;
					Recording.CacheStatus cacheStatus = recording.getCacheStatus();
					// Cached recordings read the preview from the downloaded file path; all others
					// read it from the recording's temporary asset path.
					if (cacheStatus == Recording.CacheStatus.CACHED) {
						previewFilePath = DownloadManager.getInstance().getAbsoluteFilePath(previewURI.toString());
					}
					else {
						previewFilePath = DownloadManager.getInstance().getTempRecordingAssetFilePath(recording.getUuid(), previewURI.toString());
					}
					preview = mThumbnailCache.fetchBitmap(recording.getUuid(), previewURI, previewFilePath, Utils.BITMAP_SMALL);
				}
			}
			listItem.hydrate(recording, preview);
			listItem.setTag(recording.getUuid());
			view = listItem;
		}

		return view;
	}

	public void onItemClick(View view) {
		// A tap while a menu is open only closes it. For example, with row A swiped, tapping row B
		// hides A's menu and opens nothing.
		if (!hideSwipeMenu()) {
			if (view instanceof RecordingListItem) {
				RecordingListItem listItem = (RecordingListItem) view;
				String recordingUuid = (String) view.getTag();

				if (listItem.hasContent()) {
					if (RecordingORM.getInstance().recordingExists(recordingUuid)) {
						DetailActivity.spawnActivity(mContext, recordingUuid);
					}
					else {
						UserRequestHandler.getInstance().showRecordingDoesNotExistDialog(mContext, recordingUuid);
					}
				}
				else {
					UserRequestHandler.getInstance().showRecordingFailedDialog(mContext, recordingUuid, listItem.getSourceUrl());
				}
			}
		}
	}

	public void onItemLongClick(View view) {
		if (view instanceof SwipeMenu) {
			hideSwipeMenu();
		}
		else {
			RecordingListItem listItem = (RecordingListItem) view;
			showSwipeMenu(listItem);
		}
	}

	public boolean showSwipeMenu(RecordingListItem listItem) {
		boolean menuShown = false;
		String recordingUuid = (String) listItem.getTag();
		// Returns false and skips the redraw when this row is already the swiped one.
		if (!mSwipedRecording.equals(recordingUuid)) {
			mSwipedRecording = recordingUuid;
			notifyDataSetChanged();
			menuShown = true;
		}
		return menuShown;
	}

	public boolean hideSwipeMenu() {
		boolean menuHidden = false;
		if (!"".equals(mSwipedRecording)) {
			mSwipedRecording = "";
			notifyDataSetChanged();
			menuHidden = true;
		}
		return menuHidden;
	}

	@Override
	public void onHideSwipeMenu(SwipeMenu swipeMenu) {
		hideSwipeMenu();
	}

	@Override
	public void onBitmapFetched(BitmapCache fetcher, String key) {
		// The redraw is posted to the handler built in the constructor, so it runs on the looper
		// of the thread that created the adapter, whichever thread calls this method.
		mUIUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void recycleThumbnailBitmaps() {
		mThumbnailCache.recycleBitmaps();
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		// Rows bound mid-scroll skipped their thumbnail fetch; redrawing on idle gives them
		// another chance to load.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			notifyDataSetChanged();
		}
	}
}
