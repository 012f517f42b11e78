/*
 * Shows memos, newest first, in a list with a loading and empty-state panel above it.
 * onFinishInflate must run before any loader callback, because it finds the child views and
 * creates the MemoListAdapter those callbacks use. When a LoaderManager runs MEMO_LIST_LOADER with
 * this view as its callbacks, onCreateLoader queries the memo content URI. onLoadFinished then
 * swaps the resulting cursor into the adapter and decides whether the panel stays visible. Row
 * clicks and scroll events go to the adapter, which handles thumbnails and click actions.
 */
package com.garraren.base.memolist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.orm.DataProvider;

public class MemoList extends LinearLayout implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
	/**
	 * Loader id matched by all three loader callbacks; any other id is ignored.
	 */
	public static final int MEMO_LIST_LOADER = 1;

	protected ListView mListView;
	protected View mLoadingContainer;
	protected View mLoadingProgress;
	protected TextView mLoadingMessage;
	protected MemoListAdapter mListAdapter;

	public MemoList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		mListView = (ListView)findViewById(R.id.memo_list);
		mListView.setOnItemClickListener(this);

		mLoadingContainer = findViewById(R.id.loading_container);
		mLoadingProgress = findViewById(R.id.loading_progress);
		mLoadingMessage = (TextView)findViewById(R.id.loading_message);

		// The adapter is also the scroll listener, so it can defer thumbnail fetches while the
		// list is moving.
		mListAdapter = new MemoListAdapter(getContext());
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(mListAdapter);
	}

	public void recycleThumbnailBitmaps()
	{
		// Guards against calls made before onFinishInflate has created the adapter.
		if (mListAdapter != null)
		{
			mListAdapter.recycleThumbnailBitmaps();
		}
	}

	/*
	 * Loader callbacks.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader cursorLoader = null;

		switch(id)
		{
			case MEMO_LIST_LOADER:
			{
				String selection = null;
				String selectionArgs[] = null;
				// Newest memos first; null selection and args select every row.
				String sortOrder = "created_at DESC";

				// A null projection returns all columns, which the adapter's Memo construction
				// reads from.
				cursorLoader = new CursorLoader(this.getContext(), DataProvider.MEMO_URI, null, selection, selectionArgs, sortOrder);
				break;
			}

			default:
				break;
		}

		// Stays null for unknown ids.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		switch(loader.getId())
		{
			case MEMO_LIST_LOADER:
				// swapCursor rather than changeCursor, so the old cursor is not closed here; the
				// loader owns and closes it.
				mListAdapter.swapCursor(cursor);
				
				// With zero rows, the panel stays visible with the spinner hidden and the
				// no-activity message shown; with one or more rows, the panel is hidden entirely.
				if (cursor.getCount() > 0)
				{
					this.mLoadingContainer.setVisibility(GONE);
				}
				else
				{
					this.mLoadingContainer.setVisibility(VISIBLE);
					this.mLoadingProgress.setVisibility(View.GONE);
					this.mLoadingMessage.setText(R.string.dialog_no_new_activity);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch(loader.getId())
		{
			case MEMO_LIST_LOADER:
				// Drops the adapter's reference before the loader closes the cursor, so no row
				// binds against a closed cursor.
				mListAdapter.swapCursor(null);
				break;

			default:
				break;
		}
	}

	/*
	 * Adapter callbacks
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Only the row view matters; position and id are ignored, because the view already holds
		// the memo's ids from hydrate.
		mListAdapter.onItemClick(view);
	}
}
