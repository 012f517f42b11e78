package com.garraren.base.searchlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.orm.DataProvider;
import com.garraren.core.orm.RecordingORM;

/**
 * A filterable list of recordings.
 */
public class SearchList extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    
    /**
     * Id of the only loader this view handles. onCreateLoader returns null for any other id, and
     * the other callbacks ignore other ids.
     */
    public static final int SEARCH_LIST_LOADER = 1;
    
    /**
     * Both the loader and the filter query use this projection, so rows have the same columns
     * whether or not a filter is applied.
     */
    protected String[] mProjection = new String[] { "_id", "data", "db_version", "view_progress", "cache_status", "total_downloaded_length" };
    protected ListView mListView;
    protected View mLoadingContainer;
    protected TextView mLoadingMessage;
    protected SearchListAdapter mListAdapter;
    
    public SearchList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /***** custom methods *****/
    
    /**
     * The listener for interaction with the activity that uses this view.
     */
    public interface SearchListListener {
        
        /**
         * Called when a recording is selected.
         * 
         * @param searchList the view the recording was selected in
         * @param recordingUuid the uuid of the selected recording
         */
        public void onRecordingSelected(SearchList searchList, String recordingUuid);
        
    }
    
    /**
     * Children exist only after inflation, so lookups and adapter setup happen here. Until then
     * mListAdapter is null, and search() and onItemClick do nothing.
     */
    @Override
    public void onFinishInflate() {
        
        // setup search list
        mListView = (ListView)findViewById(R.id.search_list);
        mListView.setOnItemClickListener(this);
        
        // setup loading container
        mLoadingContainer = findViewById(R.id.loading_container);
        mLoadingMessage = (TextView)findViewById(R.id.loading_message);
        // Hidden at start. It is shown only when a load or a search returns no rows, and then it
        // holds the no-items message.
        mLoadingContainer.setVisibility(GONE);
        
        // setup list adapter
        mListAdapter = new SearchListAdapter(getContext());
        
        // setup filter query provider
        mListAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // CursorAdapter's filter calls this off the UI thread and installs the returned
                // cursor in place of the current one.
                return RecordingORM.getInstance().getRecordingsMatchingConstraint(constraint, mProjection);
            }
        });
        
    }
    
    /***** LoaderCallbacks methods *****/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than SEARCH_LIST_LOADER.
        Loader<Cursor> loader = null;
        
        switch (id) {
        case SEARCH_LIST_LOADER:    
            Uri uri = DataProvider.RECORDING_URI;
            
            // Newest recordings first.
            String sortOrder = "created_at DESC";
            
            loader = new CursorLoader(getContext(), uri, mProjection, null, null, sortOrder);
            break;
        }
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        
        switch (loader.getId()) {
        case SEARCH_LIST_LOADER:
            // changeCursor closes the old cursor, which may be one the filter installed. The
            // loader skips closing a cursor it delivered that is already closed.
            mListAdapter.changeCursor(cursor);
            
            // An empty result reuses the loading container to show the no-items message.
            if (cursor.getCount() == 0) {
                mLoadingContainer.setVisibility(VISIBLE);
                mLoadingMessage.setText(R.string.dialog_no_search_items_found);
            } else {
                mLoadingContainer.setVisibility(GONE);
            }
            
            // The adapter is attached after the swap, so the list first appears with data.
            mListView.setAdapter(mListAdapter);
            
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
        switch(loader.getId()) {
        case SEARCH_LIST_LOADER:
            // Drops the adapter's reference and closes its cursor, which may be one the filter
            // installed; the loader skips its own cursor once closed.
            mListAdapter.changeCursor(null);
            break;
        }
    }
    
    /**
     * Filter the current list entries.
     * @param chars - A CharSequence currently being searched
     */
    public void search(CharSequence chars) {
        // Null before onFinishInflate. Calls made before then are ignored.
        if (mListAdapter != null) {
            // The filter's results replace the cursor without onLoadFinished, so the no-match
            // message follows each filter result here.
            mListAdapter.getFilter().filter(chars, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    mLoadingMessage.setText(R.string.dialog_no_search_items_found);
                    mLoadingContainer.setVisibility(count == 0 ? VISIBLE : GONE);
                }
            });
            
            // Hide the list while there is no search text
            boolean isEmpty = "".equals(chars);
            // This hides the whole SearchList view, not just the ListView, and filtering still
            // runs.
            setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }
    
    /***** OnItemClickListener methods *****/

	@Override
	public void onItemClick(AdapterView<?> adapterView, View anchor, int position, long id) {	
		// The adapter reads the recording from the tapped row view, not from the cursor position.
		if (mListAdapter != null) {
			mListAdapter.onItemClick(anchor);
		}
	}
	
    
}
