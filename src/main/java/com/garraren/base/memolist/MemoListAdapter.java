/*
 * Binds memo cursor rows to MemoListItem views and loads each row's friend thumbnail through a
 * BitmapCache. bindView fetches a missing thumbnail only while the list is idle. A finished fetch,
 * or scrolling coming to rest, calls notifyDataSetChanged, which rebinds visible rows so they pick
 * up cached bitmaps or start fetches. Clicks on recording memos open the recording's detail
 * screen, or a dialog if the recording no longer exists, and clear the memo in both cases.
 */
package com.garraren.base.memolist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ocpsoft.pretty.time.PrettyTime;
import com.garraren.base.R;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.util.BitmapCache;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.Memo;
import com.garraren.core.model.User;
import com.garraren.core.orm.MemoORM;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.Date;

public class MemoListAdapter extends CursorAdapter implements BitmapCache.BitmapCacheListener, MemoListItem.MemoListItemListener, AbsListView.OnScrollListener
{
	protected Context mContext;
	protected BitmapCache mThumbnailCache;
	protected PrettyTime mPrettyTime;
	/**
	 * Updated by onScrollStateChanged and read by bindView to decide whether a fetch may start.
	 */
	private int mScrollState;

	public MemoListAdapter(Context context)
	{
		// Starts with no cursor; rows appear once MemoList swaps in the loader's cursor. The flag
		// registers a content observer on the cursor.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

		mContext = context;
		mThumbnailCache = new BitmapCache(this);
		// bindView moves the PrettyTime reference to the time each row is bound.
		mPrettyTime = new PrettyTime(new Date(System.currentTimeMillis()));
		mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	/*
	 * Cursor Adapter callbacks
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// attachToRoot is false because the ListView attaches row views itself.
		MemoListItem memoListItem = (MemoListItem)LayoutInflater.from(context).inflate(R.layout.memo_list_item, parent, false);
		memoListItem.setMemoListItemListener(this);
		return memoListItem;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{	
		MemoListItem memoListItem = (MemoListItem)view;

		Memo memo = new Memo(cursor);
		
		// Thumbnails are cached under the memo uuid as a string, so each memo has its own cache
		// entry even when several memos share a friend.
		Bitmap thumbnail = mThumbnailCache.getBitmap(String.valueOf(memo.getUuid()));
		// Fetches only on a cache miss while idle. During a fling, rows bind with no thumbnail,
		// and the idle notify in onScrollStateChanged rebinds them later.
		if ((mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (thumbnail == null))
		{
			String facebookId = memo.getFriendFacebookId();
			// Memos with an empty friend id skip the fetch, so the row hides its thumbnail.
			if (!"".equals(facebookId))
			{
				URI uri = FacebookAPI.getInstance().getFacebookThumbnailURI(facebookId, "normal");
				String path = DownloadManager.getInstance().getTempFacebookThumbnailFilePath(facebookId, "normal");
				// May still return null if the bitmap is not ready yet; onBitmapFetched later
				// triggers a rebind that finds it in the cache.
				thumbnail = mThumbnailCache.fetchBitmap(String.valueOf(memo.getUuid()), uri, path, Utils.BITMAP_SMALL);
			}
		}

		// Without this reset, relative times would be measured from when the adapter was built and
		// drift as the screen stays open.
		mPrettyTime.setReference(new Date(System.currentTimeMillis()));
		// The last-seen time lets the row choose bold or normal text.
		memoListItem.hydrate(memo, mPrettyTime.format(new Date(memo.getCreatedAt())), thumbnail, User.getInstance().getMemoLastSeenAt());
	}

	/*
	 * Bitmap Fetcher Listener
	 */
	@Override
	public void onBitmapFetched(BitmapCache fetcher, String spoolIdentifier)
	{
		// Rebinds all visible rows so the newly cached bitmap is shown; the spool identifier is
		// not used to target one row.
		notifyDataSetChanged();
	}

	public void recycleThumbnailBitmaps()
	{
		mThumbnailCache.recycleBitmaps();
	}

	/*
	 * Used to handle single-clicking events.
	 */
	public void onItemClick(View view)
	{
		// Reads the ids that hydrate stored on the view, not the cursor, so it needs a row that
		// has been bound.
		MemoListItem memoListItem = (MemoListItem)view;

		long memoUuid = memoListItem.getMemoUuid();
		String recordingUuid = memoListItem.getRecordingUuid();

		// Only the two recording types act on a click; other memo types do nothing.
		switch(memoListItem.getMemoType())
		{
			case RECORDING_FINISHED:
			case RECORDING_SENT:
				// In both branches the memo is cleared, so a stale memo is dismissed after its
				// dialog, just as a valid one is after opening.
				if (RecordingORM.getInstance().recordingExists(recordingUuid))
				{
					DetailActivity.spawnActivity(mContext, recordingUuid);
					MemoORM.getInstance().clearMemo(memoUuid);
				}
				else
				{
					UserRequestHandler.getInstance().showRecordingDoesNotExistDialog(mContext, recordingUuid);
					MemoORM.getInstance().clearMemo(memoUuid);
				}
				break;

			default:
				break;
		}
	}

	/*
	 * OnScrollListener Methods
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Track scroll state.
		mScrollState = scrollState;

		// When scrolling stops, update the list.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			notifyDataSetChanged();
		}
	}
}
