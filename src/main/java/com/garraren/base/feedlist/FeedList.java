/*
 * A LinearLayout that connects a ListView to a FeedListAdapter, which starts with the shared
 * Feed's current items, and switches a loading panel between a spinner and an empty-list message.
 * onFinishInflate looks up the child views and wires the adapter as both data source and scroll
 * listener. When items already exist, it restores the scroll position saved in the User singleton
 * and hides the loading panel. setItems queues its work with post. It saves the first visible row,
 * swaps the adapter data, then restores that row or shows the empty message.
 */
package com.garraren.base.feedlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.model.Feed;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;

import java.util.List;

/**
 * View which represents a list of articles you can browse through.
 */

public class FeedList extends LinearLayout implements
        AdapterView.OnItemClickListener {

    protected ListView mListView;
    protected FeedListAdapter mListAdapter;
    protected View mLoadingContainer;
    protected View mLoadingProgress;
    protected TextView mLoadingMessage;

    public FeedList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mListView = (ListView) findViewById(R.id.feed_list);
        mListView.setOnItemClickListener(this);

        mListAdapter = new FeedListAdapter(getContext(), Feed.getInstance().getItems());
        mListView.setAdapter(mListAdapter);
        // The adapter is also the scroll listener, so it sees scroll-state changes and can hold
        // back thumbnail downloads while the list moves.
        mListView.setOnScrollListener(mListAdapter);

        mLoadingContainer = findViewById(R.id.loading_container);
        mLoadingProgress = findViewById(R.id.loading_progress);
        mLoadingMessage = (TextView) findViewById(R.id.loading_message);

        // With no items at inflation the loading panel is left untouched; a later setItems call
        // decides whether to hide it or show the empty message.
        if (mListAdapter.getCount() > 0) {
            restoreLastFeedPosition();
            mLoadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list items, keeping the last scroll position, or shows an empty message if there are none.
     * @param feedItems The items to set.
     */
    public void setItems(final List<Recording> feedItems) {
        // post runs the body from the view's message queue on the UI thread, so the adapter and
        // child views are not changed from the caller's thread.
        post(new Runnable() {
            @Override
            public void run() {
                // The position is saved before the data swap and restored after it. For example,
                // if row 12 was at the top, row 12 is selected again when the new list has at
                // least 13 items.
                storeLastFeedPosition();

                mListAdapter.setItems(feedItems);

                if (mListAdapter.getCount() > 0) {
                    restoreLastFeedPosition();
                    mLoadingContainer.setVisibility(View.GONE);
                } else {
                    mLoadingContainer.setVisibility(View.VISIBLE);
                    mLoadingProgress.setVisibility(View.GONE);
                    mLoadingMessage.setText(R.string.dialog_no_list_items);
                }
            }
        });
    }

    /**
     * The saved value is the index of the first visible row, kept in User so it outlives this view
     * and the fragment's pause.
     */
    public void storeLastFeedPosition() {
        if (mListAdapter != null) {
            User.getInstance().setLastFeedPosition(mListView.getFirstVisiblePosition());
        }
    }

    public void restoreLastFeedPosition() {
        int lastFeedPosition = User.getInstance().getLastFeedPosition();
        // A saved position must be below the item count. For example, a saved 20 with 15 items
        // leaves the scroll where it is.
        if (mListAdapter != null && lastFeedPosition < mListAdapter.getCount()) {
            mListView.setSelection(lastFeedPosition);
        }
    }

    public void recycleThumbnailBitmaps() {
        if (mListAdapter != null) {
            mListAdapter.recycleThumbnailBitmaps();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The adapter gets the clicked row view, not the position, and reads the recording stored
        // on that row.
        mListAdapter.onItemClick(view);
    }
}
