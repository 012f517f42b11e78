/*
 * A row view showing a recording's title, user attribution name, source domain, preview thumbnail
 * and user avatar. onFinishInflate caches the child views. hydrate, called by the adapter for each
 * getView, fills them and keeps the recording so a click can read it back through getRecording.
 * Each image shows the supplied bitmap if there is one. Otherwise it shows a loading outline when
 * the recording has a remote image, or a default drawable when it has none.
 */
package com.garraren.base.feedlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.view.RoundedCornerImageView;
import com.garraren.core.model.Recording;

/**
 * View which represents a single item on the list of the feed.
 */
public class FeedListItem extends RelativeLayout {

    private TextView mTitle;
    private TextView mUserDisplayName;
    private TextView mSource;
    private ImageView mRecordingThumbnail;
    private RoundedCornerImageView mUserThumbnail;

    /**
     * Null until the first hydrate call. A recycled row overwrites it on each hydrate, so it
     * matches the recording currently shown.
     */
    private Recording mRecording;

    public FeedListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mTitle = (TextView) findViewById(R.id.feed_list_item_title);
        mUserDisplayName = (TextView) findViewById(R.id.feed_list_item_user_name);
        mSource = (TextView) findViewById(R.id.feed_list_item_source);
        mRecordingThumbnail = (ImageView) findViewById(R.id.feed_list_item_thumbnail);
        mUserThumbnail = (RoundedCornerImageView) findViewById(R.id.feed_list_item_user_thumbnail);
    }

    public void hydrate(Recording feedItem, Bitmap recordingThumbnail, Bitmap userThumbnail) {
        mRecording = feedItem;

        mTitle.setText(mRecording.getPageTitle());
        mUserDisplayName.setText(mRecording.getAttributionName(Recording.AttributionType.USER));
        mSource.setText(mRecording.getSourceDomain());

        // For example, a thumbnail not yet in the cache for a recording with a remote preview
        // shows the loading outline, and a recording without one shows the default article image.
        if (recordingThumbnail != null) {
            mRecordingThumbnail.setImageBitmap(recordingThumbnail);
        } else if (feedItem.hasRemotePreview()) {
            mRecordingThumbnail.setImageResource(R.drawable.loading_thumbnail_outline);
        } else {
            mRecordingThumbnail.setImageResource(R.drawable.article_thumb_default);
        }

        // The avatar follows the same three cases but falls back to a different default drawable
        // than the thumbnail.
        if (userThumbnail != null) {
            mUserThumbnail.setImageBitmap(userThumbnail);
        } else if (feedItem.hasAttributionAvatarURI(Recording.AttributionType.USER)) {
            mUserThumbnail.setImageResource(R.drawable.loading_thumbnail_outline);
        } else {
            mUserThumbnail.setImageResource(R.drawable.default_thumbnail);
        }
    }

    public Recording getRecording() {
        return mRecording;
    }
}
