/*
 * Backs the feed ListView with a list of Recording objects, inflating or reusing FeedListItem rows
 * and filling them with bitmaps from one BitmapCache. Each row uses two cache keys: the recording
 * UUID for its thumbnail and the UUID plus "user" for the avatar. Missing bitmaps are requested
 * only while the scroll state is idle. Both a fetched-bitmap callback and a return to idle call
 * notifyDataSetChanged. That makes the list run getView again, which picks up newly cached bitmaps
 * or requests the ones still missing. A row click opens DetailActivity with that row's recording
 * data.
 */
package com.garraren.base.feedlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garraren.base.R;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.util.BitmapCache;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.List;

/**
 * The adapter for the list of items in the feed.
 */
public class FeedListAdapter extends BaseAdapter implements BitmapCache.BitmapCacheListener,
        AbsListView.OnScrollListener {
    @SuppressWarnings("unused")
    private static final String TAG = "Spool" + FeedListAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * setItems replaces this reference with the list it is given; getCount and getItem read
     * whichever list was set last.
     */
    private List<Recording> mFeedItems;
    protected BitmapCache mThumbnailCache;

    /**
     * The last state reported by onScrollStateChanged. It starts idle so the first layout pass
     * requests bitmaps.
     */
    private int mScrollState;


    public FeedListAdapter(Context context, List<Recording> feedItems) {
        mContext = context;
        mThumbnailCache = new BitmapCache(this);
        mFeedItems = feedItems;

        // Default the state to idle.
        mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    public void setItems(List<Recording> feedItems) {
        mFeedItems = feedItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a recording when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row, or null when a new row must be inflated. The cast below
        // relies on the feed_list_item layout's root being a FeedListItem.
        View view = convertView;

        // Inflate new item view.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.feed_list_item, parent, false);
        }

        // Populate item view with object data.
        FeedListItem listItem = (FeedListItem) view;

        Recording recording = (Recording) getItem(position);

        // If either of the bitmaps need to be downloaded, we perform the download
        // operation only while the scroll state of the view is "idle".
        Bitmap recordingThumbnail = mThumbnailCache.getBitmap(recording.getUuid());
        // The "user" suffix keeps the avatar apart from the thumbnail of the same recording: UUID
        // "abc" uses key "abc" for one and "abcuser" for the other.
        Bitmap userThumbnail = mThumbnailCache.getBitmap(recording.getUuid() + "user");

        // While the list is flinging or being dragged, rows show only what is already cached; on
        // the return to idle, onScrollStateChanged redraws and this branch requests the rest.
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Make a thumbnail and avatar image download request with the BitmapCache.
            if (recordingThumbnail == null) {
                URI previewURI = recording.getPreviewURI();
                if (previewURI != null) {
                    // The download target path comes from DownloadManager. If fetchBitmap gives
                    // null, hydrate shows a placeholder until onBitmapFetched triggers another
                    // pass.
                    String outFilePath = DownloadManager.getInstance().getTempRecordingAssetFilePath(recording.getUuid(), previewURI.toString());
                    recordingThumbnail = mThumbnailCache.fetchBitmap(
                            recording.getUuid(), previewURI, outFilePath, Utils.BITMAP_SMALL);
                }
            }
        }

        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (userThumbnail == null) {
                URI userThumbnailURI = recording.getAttributionAvatarURI(Recording.AttributionType.USER);
                if (userThumbnailURI != null) {
                    String outFilePath = DownloadManager.getInstance().getTempAvatarFilePath(userThumbnailURI.toString());
                    userThumbnail = mThumbnailCache.fetchBitmap(
                            recording.getUuid() + "user", userThumbnailURI, outFilePath, Utils.BITMAP_SMALL);
                }
            }
        }

        listItem.hydrate(recording, recordingThumbnail, userThumbnail);
        return listItem;
    }

    public void onItemClick(View view) {
        FeedListItem li = (FeedListItem) view;
        DetailActivity.spawnActivity(mContext, li.getRecording().getData());
    }

    @Override
    public void onBitmapFetched(BitmapCache fetcher, String uuid) {
        // Any fetched bitmap redraws every visible row; the uuid argument is not used to narrow
        // this.
        notifyDataSetChanged();
    }

    /**
     * Manually recycles the thumbnail bitmaps when the adapter will no longer be used.
     */
    public void recycleThumbnailBitmaps() {
        mThumbnailCache.recycleBitmaps();
    }

    //// SCROLL RELATED METHODS

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Returning to idle redraws the rows so that those drawn while scrolling now request their
        // missing bitmaps.
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            notifyDataSetChanged();
        }
    }
}
