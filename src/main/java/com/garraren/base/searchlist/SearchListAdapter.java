package com.garraren.base.searchlist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.base.R;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.model.Recording;

/**
 * Adapter for orchestrating search list item views in the search list.
 */
public class SearchListAdapter extends CursorAdapter {
    
    /**
     * Kept for inflating rows and for the dialogs and activity launched on tap.
     */
    protected Context mContext;
    
    @SuppressWarnings("deprecation")
    public SearchListAdapter(Context context) {
        // Starts with no cursor. Rows appear once the loader or the filter supplies one, and the
        // flag requeries on content changes.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the row itself.
        return LayoutInflater.from(mContext).inflate(R.layout.search_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This cast requires the root of search_list_item to be a SearchListItem.
        SearchListItem si = (SearchListItem)view;
        Recording r = new Recording(cursor);
        si.hydrate(r);
    }
    
    /***** custom methods *****/
    
    /**
     * Handles user taps on a targeted list item.
     * 
     * @param anchor - The list item that was tapped
     */
    public void onItemClick(View anchor) {
        SearchListItem si = (SearchListItem)anchor;
        
        String uuid = si.getRecordingUuid();
        String url = si.getSourceUrl();
        // Unknown or abandoned recordings get the failed dialog, and queued or recording ones get
        // the still-recording dialog. Every other status opens the detail screen.
        switch (si.getRecordingStatus()) {
        case UNKNOWN:
        case ABANDONED:
            UserRequestHandler.getInstance().showRecordingFailedDialog(mContext, uuid, url);
            break;
        case QUEUED:
        case RECORDING:
            UserRequestHandler.getInstance().showStillRecordingDialog(mContext, uuid, url);
            break;
        default:
            DetailActivity.spawnActivity(mContext, uuid);
            break;
        }
    }
    
    /**
     * Return the uuid associated with the specified item in the cursor.
     * 
     * @param position position of the item in the cursor
     */
    public String getRecordingUuid(int position) {
        // mDataValid is false while there is no cursor.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Fails for a position outside the cursor's rows.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        
        return Recording.getUuid(mCursor);
    }
}
