/*
 * Fills one row of the recording list from a Recording and an optional preview bitmap.
 * onFinishInflate looks up the child views once, and hydrate then stores the recording and runs
 * the title, source, preview and cache-status steps in that order, each reading the stored
 * recording. The cache-status step switches one area among three display modes: a reading-progress
 * bar with duration markers, a "scheduled" label, or a download bar with a stats text. The three
 * public getters still work on a row that has not been hydrated.
 */
package com.garraren.base.recordinglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.font.CustomFont;
import com.garraren.base.view.RecordingProgressView;
import com.garraren.base.view.VerticalProgressBar;
import com.garraren.core.collection.TupleInt;
import com.garraren.core.model.Recording;
import com.garraren.core.util.Utils;

public class RecordingListItem extends RelativeLayout {

    private static int MIN_NUM_MARKERS = 3;
    private static int MAX_NUM_MARKERS = MIN_NUM_MARKERS + 18;
    private static float MAX_TIME_TO_CONSUME_SEC = 90 * 60; // 90 minutes
    /**
     * The int 18 is divided by a float, so this is float division, not integer division: 18 / 5400
     * s (90 minutes) gives about 0.00333 markers per second. The marker count therefore climbs
     * linearly from 3 at zero time to 21 at the cap.
     */
    private static float MARKERS_PER_SEC = (MAX_NUM_MARKERS - MIN_NUM_MARKERS) / MAX_TIME_TO_CONSUME_SEC;

    private View mLayout;
    private TextView mTitleView;
    private TextView mSourceView;

    private View mThumbnailLayout;
    private View mThumbnailPlay;
    private ImageView mThumbnail;

    private View mCacheStatusView;
    private RecordingProgressView mProgressView;
    private VerticalProgressBar mCachingProgress;
    private TextView mCachingStats;

    private Recording mRecording;

    public RecordingListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mLayout = findViewById(R.id.recording_list_item);
        mTitleView = findViewById(R.id.recording_list_item_title);
        mSourceView = findViewById(R.id.recording_list_item_source);
        mThumbnailLayout = findViewById(R.id.recording_list_item_thumbnail_layout);
        mThumbnailPlay = findViewById(R.id.recording_list_item_thumbnail_play);
        mThumbnail = findViewById(R.id.recording_list_item_thumbnail);
        mProgressView = findViewById(R.id.recording_list_item_progress);
        mCacheStatusView = findViewById(R.id.recording_list_item_cache_indicator);
        mCachingProgress = findViewById(R.id.recording_list_item_caching_progress);
        mCachingStats = findViewById(R.id.recording_list_item_caching_stats);
    }

    /**
     * Must run after inflation, since every step writes into views found in onFinishInflate. The
     * recording is stored first because each step reads the field rather than taking a parameter.
     */
    public void hydrate(Recording recording, Bitmap preview) {
        mRecording = recording;

        hydrateTitle();
        hydrateSource();
        hydratePreview(preview);
        hydrateCacheStatus();
    }

    private void hydrateTitle() {
        mTitleView.setText(mRecording.getPageTitle());
        // A recording whose last-viewed value is zero or less is treated as unread and shown in
        // bold.
        if (mRecording.getLastViewedAt() > 0) {
            mTitleView.setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
        } else {
            mTitleView.setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
        }
    }

    private void hydrateSource() {
        mSourceView.setText(mRecording.getSourceDomain());
    }

    private void hydratePreview(Bitmap preview) {
        // A loaded bitmap takes priority. Without one, a recording with a remote preview shows a
        // placeholder drawable and no play badge, and with neither the whole thumbnail area is
        // removed from layout. The play badge appears only over a real bitmap whose video duration
        // is positive.
        if (preview != null) {
            mThumbnailLayout.setVisibility(VISIBLE);
            mThumbnail.setVisibility(VISIBLE);
            mThumbnail.setImageBitmap(preview);
            if (mRecording.getVideoDuration() > 0) {
                mThumbnailPlay.setVisibility(VISIBLE);
            } else {
                mThumbnailPlay.setVisibility(GONE);
            }
        } else if (mRecording.hasRemotePreview()) {
            mThumbnailLayout.setVisibility(VISIBLE);
            mThumbnail.setVisibility(VISIBLE);
            mThumbnail.setImageResource(R.drawable.loading_thumbnail_outline);
            mThumbnailPlay.setVisibility(GONE);
        } else {
            mThumbnailLayout.setVisibility(GONE);
        }
    }

    private void hydrateCacheStatus() {
        // The background and the visibilities in each branch are set on every call, so a row
        // hydrated again with another recording does not keep the previous state.
        mLayout.setBackgroundResource(R.drawable.light_list_item_background);

        switch(mRecording.getCacheStatus()) {
            case NOT_CACHED:
            case EXPIRED:
                mCacheStatusView.setBackgroundResource(R.drawable.recording_uncached);
                hydrateViewProgress();
                break;
            case QUEUED:
                mCacheStatusView.setBackgroundResource(R.drawable.recording_uncached);
                hydrateQueued();
                break;
            case CACHING:
                mCacheStatusView.setBackgroundResource(R.color.recording_uncached_light_gray);
                hydrateCaching();
                break;
            case CACHED:
                mCacheStatusView.setBackgroundResource(R.drawable.recording_cached);
                hydrateViewProgress();
                break;
        }
    }

    private void hydrateQueued() {
        mCacheStatusView.setBackgroundResource(R.drawable.recording_uncached);
        mProgressView.setVisibility(INVISIBLE);
        mCachingProgress.setVisibility(INVISIBLE);
        mCachingStats.setVisibility(VISIBLE);
        mCachingStats.setText(R.string.recording_scheduled_for_download);
    }

    private void hydrateViewProgress() {
        mProgressView.setVisibility(VISIBLE);
        mCachingProgress.setVisibility(INVISIBLE);
        mCachingStats.setVisibility(INVISIBLE);

        mProgressView.setNumMarkers(computeNumDurationMarkers());
        mProgressView.setProgress(mRecording.getViewProgress());
    }

    private void hydrateCaching() {
        mProgressView.setVisibility(INVISIBLE);
        mCachingStats.setVisibility(VISIBLE);

        TupleInt downloadStats = new TupleInt((int) mRecording.getTotalDownloadedLength(), (int) mRecording.getTotalContentLength());

        // The tuple's ratio is scaled to a percent, floored and capped at 100. For example, a
        // ratio of 0.456 gives 45 and anything above 1 gives 100. At 0 the bar is hidden rather
        // than drawn empty.
        final int downloadPct = (int) Math.min(100, Math.floor(downloadStats.getXYRatio() * 100));

        if (downloadPct > 0) {
            mCachingProgress.setVisibility(VISIBLE);
            mCachingProgress.setProgress(downloadPct);
        } else {
            mCachingProgress.setVisibility(INVISIBLE);
        }

        mCachingStats.setText(Utils.getDownloadProgressText(mRecording.getCacheStatus(), downloadStats));
    }

    private int computeNumDurationMarkers() {
        // Reading time and image-viewing time are summed, clamped at 90 minutes, then mapped
        // linearly. A capped sum gives 0.00333 × 5400 + 3 = 21 markers, about 2700 s gives 12, and
        // zero gives 3. The cast to int truncates the fraction.
        float timeToRead = Utils.getTimeToReadTextOfSize(mRecording.getTextLength());
        float timeToViewImages = Utils.getTimeToViewImages(mRecording.getNumImages());
        final float timeToConsume = Math.min(timeToRead + timeToViewImages, MAX_TIME_TO_CONSUME_SEC);

        return (int) (MARKERS_PER_SEC * timeToConsume + MIN_NUM_MARKERS);
    }

    /**
     * This getter and the next two return an empty string or false before hydrate has stored a
     * recording. hasContent also requires a positive total content length.
     */
    public String getRecordingUuid() {
        return mRecording != null ? mRecording.getUuid() : "";
    }

    public boolean hasContent() {
        return mRecording != null && mRecording.getTotalContentLength() > 0;
    }

    public String getSourceUrl() {
        return mRecording != null ? mRecording.getSourceUrl() : "";
    }
}
