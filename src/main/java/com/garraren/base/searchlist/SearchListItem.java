package com.garraren.base.searchlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.font.CustomFont;
import com.garraren.core.model.Recording;

/**
 * All the information necessary to render a search list entry.
 */
class SearchListItem extends RelativeLayout {

    /**
     * These values are copied from the recording at bind time. Taps can then read them without
     * repositioning the shared cursor.
     */
    private String mRecordingUuid;
    private Recording.RecordingStatus mStatus;
    private String mSourceUrl;

    private TextView mTitle;
    private TextView mSource;
    
    public SearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onFinishInflate() {
        // hydrate uses these views, so it may only run after inflation.
        mTitle = (TextView)findViewById(R.id.search_list_item_title);
        mSource = (TextView)findViewById(R.id.search_list_item_source);
    }
    
    /**
     * Attach a Recording object to the list item, display recording data.
     * @param recording - The current recording element
     */
    public void hydrate(Recording recording) {
        mRecordingUuid = recording.getUuid();
        mStatus = recording.getRecordingStatus();
        mSourceUrl = recording.getSourceUrl();
        
        mTitle.setText(recording.getPageTitle());
        // A positive last-viewed time marks the recording as seen. Zero or less shows the title
        // bold as unseen.
        if (recording.getLastViewedAt() > 0) {
            mTitle.setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
        } else {
            mTitle.setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
        }
        // Shows only the domain; the full source URL is kept for the tap dialogs.
        mSource.setText(recording.getSourceDomain());
    }
    
    /**
     * Get the item's associated recording uuid.
     * 
     * @return the uuid of the recording associated with this list item
     */
    public String getRecordingUuid() {
        return mRecordingUuid;
    }
    
    /**
     * Get the item's associated recording status.
     * 
     * @return the status of the recording associated with this list item
     */
    public Recording.RecordingStatus getRecordingStatus() {
        return mStatus;
    }
    
    /**
     * Get the source link of the item's recording
     * 
     * @return the source link of the current recording
     */
    public String getSourceUrl() {
        return mSourceUrl;
    }
}
