/*
 * Shows a set of remote images one at a time full screen, with a thumbnail gallery in a sliding
 * panel and pinch zoom, drag, double-tap zoom and swipe paging on the large image. The intent
 * extras name the image list and start index; onResume and every page change run
 * LoadSelectionTask, which decodes the bitmap off the UI thread and then resets the view matrix on
 * the UI thread. Touch handling rebuilds mCurrTransform from the snapshot mPrevTransform on each
 * move, clamps it with clipScale and then clipTranslation, and pushes it to the ImageView.
 * mSelectionIndex is shared by the paging logic, the gallery captions and the result returned from
 * finish.
 */
package com.garraren.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.font.CustomFont;
import com.garraren.base.util.BitmapCache;
import com.garraren.base.view.SlidingLayout;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.ArrayList;

public class ViewImageSetActivity extends SpoolActivity implements View.OnTouchListener,
        BitmapCache.BitmapCacheListener {
    private static final String TAG = "Spool" + ViewImageSetActivity.class.getSimpleName();

    public static final String EXTRAS_RECORDING_UUID = "recordingUuid";
    public static final String EXTRAS_CONTENT_ID = "contentId";
    public static final String EXTRAS_REMOTE_LOCATIONS = "remoteLocations";
    public static final String EXTRAS_SELECTION_INDEX = "selectionIndex";
    public static final String EXTRAS_WRITE_TO_CACHE = "writeToCache";

    /**
     * Finger spacings at or below this many pixels are ignored, so a pinch never divides by a
     * near-zero baseline; it is also the starting baseline.
     */
    private static final float MIN_FINGER_SPACING = 10f;
    /**
     * An image within 10% above its minimum size counts as fully zoomed out: clipScale snaps it
     * back to the minimum and swipe paging is allowed.
     */
    private static final float MIN_SCALE_THRESH = 1.1f;
    /**
     * The zoom cap, as a multiple of the minimum size on the favored axis.
     */
    private static final float MAX_SCALE_LIMIT = 10f;
    // Fraction of the smaller display dimension a drag must overshoot to change pages
    private static final float PAGE_CHANGE_THRESH = 0.333f;

    /**
     * The large image is decoded with this size bound, while gallery thumbnails use
     * Utils.BITMAP_SMALL.
     */
    private static final int DES_MAX_DIMENSION = Utils.BITMAP_HUGE;

    public enum GestureType {
        NONE, DRAG, ZOOM, SINGLE_TAP, DOUBLE_TAP
    }

    private ImageView mSelection;
    private Gallery mGallery;
    private ImageSetGalleryAdapter mGalleryAdapter;

    private SlidingLayout mMenu;
    private GestureDetector mGestureDetector;

    /**
     * Each gesture state decides how ACTION_MOVE is read; NONE makes moves do nothing until the
     * next down event.
     */
    private GestureType mCurrGesture;
    private Matrix mCurrTransform;
    /**
     * A snapshot taken when a drag or pinch starts; every move rebuilds mCurrTransform from it, so
     * offsets and scales are measured from the gesture start and don't pile up.
     */
    private Matrix mPrevTransform;

    private PointF mZoomCenter;
    private float mZoomBaseline;

    /**
     * The finger position at ACTION_DOWN, the origin for drag offsets.
     */
    private PointF mClutchPoint;

    /**
     * The image size at minimum zoom, set per image in LoadSelectionTask; the clip methods treat
     * it as the lower limit and as the band the image must cover.
     */
    private float mMinWidth;
    private float mMinHeight;
    private float mDisplayWidth;
    private float mDisplayHeight;
    private float mPageChangeThresh;
    /**
     * Both arrays hold left, top, right, bottom: native in image pixels, transformed after mapping
     * through mCurrTransform. They are shared scratch space, so each method remaps before reading
     * them.
     */
    private float mNativeBounds[];
    private float mTransformedBounds[];

    private String mRecordingUuid;
    private String mContentId;
    private int mSelectionIndex;
    private ArrayList<String> mRemoteLocations;
    private boolean mWriteToCache;

    private Bitmap mSelectionBitmap;
    private BitmapCache mThumbnailCache;

    /**
     * Starts the viewer with no result expected; the result set in finish is then unused.
     */
    public static void spawnActivity(Context context, String recordingUuid, String contentId,
            ArrayList<String> remoteLocations, int selectionIndex, boolean writeToCache) {
        Intent intent = getActivityIntent(context, recordingUuid, contentId, remoteLocations, selectionIndex, writeToCache);
        context.startActivity(intent);
    }

    public static void spawnActivityForResult(Activity activity, String recordingUuid, String contentId,
            ArrayList<String> remoteLocations, int selectionIndex, boolean writeToCache, int activityRequestCode) {
        Intent intent = getActivityIntent(activity, recordingUuid, contentId, remoteLocations, selectionIndex, writeToCache);
        activity.startActivityForResult(intent, activityRequestCode);
    }

    /**
     * The same extras keys are read in onCreate and written back in finish, so the keys must stay
     * in step.
     */
    public static Intent getActivityIntent(Context context, String recordingUuid, String contentId,
            ArrayList<String> remoteLocations, int selectionIndex, boolean writeToCache) {
        Intent intent = new Intent(context, ViewImageSetActivity.class);
        intent.putExtra(EXTRAS_RECORDING_UUID, recordingUuid);
        intent.putExtra(EXTRAS_CONTENT_ID, contentId);
        intent.putStringArrayListExtra(EXTRAS_REMOTE_LOCATIONS, remoteLocations);
        intent.putExtra(EXTRAS_SELECTION_INDEX, selectionIndex);
        intent.putExtra(EXTRAS_WRITE_TO_CACHE, writeToCache);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRecordingUuid = getIntent().getStringExtra(EXTRAS_RECORDING_UUID);
        mContentId = getIntent().getStringExtra(EXTRAS_CONTENT_ID);
        // The list is required: the adapter count, paging limits and loads all index into it.
        mRemoteLocations = getIntent().getStringArrayListExtra(EXTRAS_REMOTE_LOCATIONS);
        mWriteToCache = getIntent().getBooleanExtra(EXTRAS_WRITE_TO_CACHE, false);
        mSelectionIndex = getIntent().getIntExtra(EXTRAS_SELECTION_INDEX, 0);

        mCurrGesture = GestureType.NONE;
        mCurrTransform = new Matrix();
        mPrevTransform = new Matrix();
        mClutchPoint = new PointF();
        mZoomCenter = new PointF();
        mZoomBaseline = MIN_FINGER_SPACING;

        // Orientation is fixed from these creation-time sizes; every portrait/landscape choice
        // below compares them.
        mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
        mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
        // For example, on a 480 by 800 display a drag must be clipped by more than 0.333 times
        // 480, about 160 pixels, to change pages.
        mPageChangeThresh = PAGE_CHANGE_THRESH * Math.min(mDisplayWidth, mDisplayHeight);

        mNativeBounds = new float[4];
        mTransformedBounds = new float[4];

        // Set up the thumbnail cache for the gallery.
        mThumbnailCache = new BitmapCache(this);

        setupViews();
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the image shown matches mSelectionIndex after a restore.
        new LoadSelectionTask(mSelectionIndex).execute();
    }

    @Override
    public void finish() {
        // Returns the last shown index along with the identifying extras, so the caller can follow
        // the user's position. Set before finishing, because the result is taken at finish.
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRAS_RECORDING_UUID, mRecordingUuid);
        bundle.putString(EXTRAS_CONTENT_ID, mContentId);
        bundle.putInt(EXTRAS_SELECTION_INDEX, mSelectionIndex);
        data.putExtras(bundle);
        // An embedded activity has a parent, and the result must be set on that parent for it to
        // reach the caller.
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Free the cache every time this activity ends.
        if (mThumbnailCache != null) {
            mThumbnailCache.recycleBitmaps();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRAS_SELECTION_INDEX, mSelectionIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // Only the index is restored; onResume then loads that image.
        mSelectionIndex = inState.getInt(EXTRAS_SELECTION_INDEX, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sliding menu; only when slideDownOut returns false does the
        // activity handle back normally.
        boolean menuWasShowing = mMenu.slideDownOut(null);
        if (!menuWasShowing) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key toggles the sliding panel instead of showing an options menu.
        if (!mMenu.isShowing()) {
            mMenu.slideUpIn(null);
        } else {
            mMenu.slideDownOut(null);
        }
        return true;
    }

    private void setupViews() {
        setContentView(R.layout.image_set);

        mSelection = (ImageView) findViewById(R.id.image_set_selection);

        // The gallery is built in code and handed to the sliding layout as its main view, so the
        // thumbnails live in the panel.
        mGallery = new Gallery(ViewImageSetActivity.this);
        mGallery.setSpacing(4);
        mGallery.setFadingEdgeLength(0);
        mGallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // Full alpha keeps unselected thumbnails as bright as the selected one; the bold caption
        // marks the selection instead.
        mGallery.setUnselectedAlpha(1f);

        mGalleryAdapter = new ImageSetGalleryAdapter(this);
        mGallery.setAdapter(mGalleryAdapter);

        mMenu = (SlidingLayout) findViewById(R.id.image_set_menu);
        mMenu.initialize(1f, 0f, 200, 200);
        mMenu.setMainView(mGallery, true);
    }

    private void setupListeners() {
        mSelection.setOnTouchListener(this);

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                // Tapping a thumbnail loads that position; the index changes only if the load
                // succeeds.
                new LoadSelectionTask(pos).execute();
            }
        });

        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mCurrGesture = GestureType.SINGLE_TAP;
                if (!mMenu.isShowing()) {
                    mMenu.slideUpIn(null);
                } else {
                    mMenu.slideDownOut(null);
                }
                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                mCurrGesture = GestureType.DOUBLE_TAP;
                // Double tap toggles between native size and minimum size around the tap point,
                // and hides the menu.
                resetZoom(e.getX(), e.getY());
                mMenu.slideDownOut(null);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events the detector consumes skip the manual drag and zoom handling below.
        boolean gestureDetected = mGestureDetector.onTouchEvent(event);
        if (!gestureDetected) {
            // Masking off the pointer index lets a second finger going down or up be seen as
            // POINTER_DOWN or POINTER_UP whichever pointer it is.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mPrevTransform.set(mCurrTransform);
                    mClutchPoint.set(event.getX(), event.getY());
                    mCurrGesture = GestureType.DRAG;
                    break;
                }
                case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture, so a pinch does not turn into a drag with
                // one finger left; a new drag needs a new down event.
                case MotionEvent.ACTION_POINTER_UP: {
                    mCurrGesture = GestureType.NONE;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A pinch starts only if the fingers are more than MIN_FINGER_SPACING apart,
                    // which also gives the scale formula a safe divisor.
                    mZoomBaseline = getFingerSpacing(event);
                    if (mZoomBaseline > MIN_FINGER_SPACING) {
                        mPrevTransform.set(mCurrTransform);
                        setFingerSpacingCenter(mZoomCenter, event);
                        mCurrGesture = GestureType.ZOOM;
                        // The menu is hidden so it does not cover the image being zoomed.
                        mMenu.slideDownOut(null);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mCurrGesture == GestureType.DRAG) {
                        mCurrTransform.set(mPrevTransform);
                        // The total finger movement since ACTION_DOWN is applied to the snapshot,
                        // never added step by step.
                        mCurrTransform.postTranslate(event.getX() - mClutchPoint.x, event.getY()
                                - mClutchPoint.y);
                        // clipTranslation pulls the image back inside the allowed band and returns
                        // how far it moved it. A large clip means the user dragged well past the
                        // image edge.
                        PointF clipping = clipTranslation();

                        // Dragging right past the left edge gives a negative clip and goes to the
                        // previous image; dragging left past the right edge gives a positive clip
                        // and goes to the next.
                        if (Math.abs(clipping.x) > mPageChangeThresh) {
                            // We slid far enough left or right to change pages.
                            mCurrTransform.mapPoints(mTransformedBounds, mNativeBounds);
                            float currWidth = mTransformedBounds[2] - mTransformedBounds[0];
                            float currHeight = mTransformedBounds[3] - mTransformedBounds[1];
                            boolean canChangePage = false;
                            // Paging is allowed only when zoomed near the minimum on the favored
                            // axis (width in portrait, height in landscape), so panning a zoomed
                            // image is not taken as a swipe.
                            if (mDisplayWidth < mDisplayHeight
                                    && currWidth < MIN_SCALE_THRESH * mMinWidth) {
                                canChangePage = true;
                            } else if (mDisplayHeight < mDisplayWidth
                                    && currHeight <= MIN_SCALE_THRESH * mMinHeight) {
                                canChangePage = true;
                            }

                            if (canChangePage) {
                                // The bounds checks keep the new index inside the list; at either
                                // end the image just stays clamped.
                                if (clipping.x > 0 && mSelectionIndex < mRemoteLocations.size() - 1) {
                                    new LoadSelectionTask(mSelectionIndex + 1).execute();
                                    mCurrGesture = GestureType.NONE;
                                } else if (clipping.x < 0 && mSelectionIndex > 0) {
                                    new LoadSelectionTask(mSelectionIndex - 1).execute();
                                    mCurrGesture = GestureType.NONE;
                                }
                            }
                            // Once the threshold is passed the drag ends whether or not a page
                            // changed, so one swipe moves at most one page.
                            mCurrGesture = GestureType.NONE;
                        }

                    } else if (mCurrGesture == GestureType.ZOOM) {
                        float newSpacing = getFingerSpacing(event);
                        if (newSpacing > MIN_FINGER_SPACING) {
                            mCurrTransform.set(mPrevTransform);
                            // For example, fingers that start 200 pixels apart and move to 300
                            // give a scale of 1.5 about the pinch midpoint, applied to the
                            // snapshot.
                            float scale = newSpacing / mZoomBaseline;
                            mCurrTransform.postScale(scale, scale, mZoomCenter.x, mZoomCenter.y);
                            // Scale is clamped before translation, because the translation limits
                            // depend on the clamped size.
                            clipScale();
                            clipTranslation();
                        }
                    }
                    break;
                }
            }
            // Applied after every handled event, including clipped moves, so the view always shows
            // the clamped matrix.
            mSelection.setImageMatrix(mCurrTransform);
        }

        // Returning true keeps the touch stream coming to this listener, so later MOVE and UP
        // events arrive.
        return true;
    }

    /**
     * Scales the image around a given center point to its native size if it
     * is currently smaller than that, otherwise down to its minimum size
     * (minWidth in portrait, minHeight in landscape).
     */
    private void resetZoom(float centerX, float centerY) {
        mCurrTransform.mapPoints(mTransformedBounds, mNativeBounds);

        float nativeWidth = mNativeBounds[2] - mNativeBounds[0];
        float nativeHeight = mNativeBounds[3] - mNativeBounds[1];
        float currWidth = mTransformedBounds[2] - mTransformedBounds[0];
        float currHeight = mTransformedBounds[3] - mTransformedBounds[1];
        float scaling;

        // With identity transform on a 1000-pixel-wide image and mMinWidth 480 in portrait,
        // currWidth 1000 is not below native, so scaling is 480 / 1000 = 0.48.
        if (mDisplayWidth < mDisplayHeight) {
            if (currWidth < nativeWidth) {
                scaling = nativeWidth / currWidth;
            } else {
                scaling = mMinWidth / currWidth;
            }
        } else {
            if (currHeight < nativeHeight) {
                scaling = nativeHeight / currHeight;
            } else {
                scaling = mMinHeight / currHeight;
            }
        }
        // Scales about the given point here, but clipScale then scales about mZoomCenter, the last
        // pinch midpoint, or the origin before any pinch.
        mCurrTransform.postScale(scaling, scaling, centerX, centerY);
        clipScale();
        clipTranslation();
    }

    /**
     * Resets the center of the image; matches the midpoint of the center with
     * the midpoint of the viewport.
     */
    private void resetCenter() {
        // Reset the center
        mCurrTransform.mapPoints(mTransformedBounds, mNativeBounds);

        float currWidth = mTransformedBounds[2] - mTransformedBounds[0];
        float currHeight = mTransformedBounds[3] - mTransformedBounds[1];

        // This margin centers the image only when its top-left sits at the origin, as it does
        // after the reset and zoom about (0, 0) in onPostExecute.
        float newXOffset = (mDisplayWidth - currWidth) / 2f;
        float newYOffset = (mDisplayHeight - currHeight) / 2f;

        mCurrTransform.postTranslate(newXOffset, newYOffset);
        clipTranslation();
    }

    /**
     * Enforces scale clipping to the image: minimum scale in the smaller
     * dimension and 10x zoom.
     * 
     * @return The effective scale (can be used to compute new boundaries).
     */
    private float clipScale() {
        // Perform scale clipping here
        mCurrTransform.mapPoints(mTransformedBounds, mNativeBounds);

        // A factor of 1 leaves the matrix unchanged when the size is already in range.
        float scaling = 1f;
        float currWidth = mTransformedBounds[2] - mTransformedBounds[0];
        float currHeight = mTransformedBounds[3] - mTransformedBounds[1];

        if (mDisplayWidth < mDisplayHeight) {
            // Favor minWidth; snap to minWidth below MIN_SCALE_THRESH and
            // allow no more than 10x.
            if (currWidth < MIN_SCALE_THRESH * mMinWidth) {
                // For example, with mMinWidth 480 a width of 500 is below 528, so scaling is 480 /
                // 500 = 0.96 and the image snaps to exactly 480.
                scaling = mMinWidth / currWidth;
            } else if (currWidth > MAX_SCALE_LIMIT * mMinWidth) {
                scaling = (MAX_SCALE_LIMIT * mMinWidth) / currWidth;
            }
        } else {
            // Favor minHeight; snap to minHeight below MIN_SCALE_THRESH and
            // allow no more than 10x.
            if (currHeight < MIN_SCALE_THRESH * mMinHeight) {
                scaling = mMinHeight / currHeight;
            } else if (currHeight > MAX_SCALE_LIMIT * mMinHeight) {
                scaling = (MAX_SCALE_LIMIT * mMinHeight) / currHeight;
            }
        }
        // The clamp is applied right away, so the caller needs the returned factor only for its
        // own bookkeeping.
        mCurrTransform.postScale(scaling, scaling, mZoomCenter.x, mZoomCenter.y);

        return scaling;
    }

    /**
     * Enforces that the given image always occupies some part of the viewport.
     * 
     * @return A vector that details how far the image was corrected in order
     *         to fit in the viewport.
     */
    private PointF clipTranslation() {
        // Clip the translation here
        mCurrTransform.mapPoints(mTransformedBounds, mNativeBounds);
        // A zero vector means no correction was needed; its x is what the drag code compares
        // against the page threshold.
        PointF translation = new PointF(0f, 0f);
        // The band is the centered area of minimum size. On a 480-wide display with mMinWidth 480
        // it is 0 to 480, so the image must cover it fully.
        float minWidthBound = (mDisplayWidth - mMinWidth) / 2f;
        float maxWidthBound = minWidthBound + mMinWidth;
        float minHeightBound = (mDisplayHeight - mMinHeight) / 2f;
        float maxHeightBound = minHeightBound + mMinHeight;
        if (mTransformedBounds[0] > minWidthBound) {
            // For example, a left edge dragged to 100 gives x = 0 - 100 = -100, moving the image
            // back left.
            translation.x = minWidthBound - mTransformedBounds[0];
        }
        if (mTransformedBounds[1] > minHeightBound) {
            translation.y = minHeightBound - mTransformedBounds[1];
        }
        if (mTransformedBounds[2] < maxWidthBound) {
            // Checked after the left edge, so if both edges are inside the band the right-edge
            // correction wins.
            translation.x = maxWidthBound - mTransformedBounds[2];
        }
        if (mTransformedBounds[3] < maxHeightBound) {
            translation.y = maxHeightBound - mTransformedBounds[3];
        }
        mCurrTransform.postTranslate(translation.x, translation.y);

        return translation;
    }

    /**
     * Calculates the spacing between two fingers.
     */
    private float getFingerSpacing(MotionEvent event) {
        // Needs at least two pointers, which POINTER_DOWN and the ZOOM state ensure; only pointers
        // 0 and 1 are measured.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculates and sets the midpoint between two fingers.
     */
    private void setFingerSpacingCenter(PointF center, MotionEvent event) {
        // The midpoint of pointers 0 and 1 is used as the fixed point for pinch scaling.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        center.set(x / 2f, y / 2f);
    }

    private class ImageSetGalleryAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ImageSetGalleryAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One thumbnail for each remote location, in list order.
            return mRemoteLocations.size();
        }

        @Override
        public Object getItem(int pos) {
            // The position doubles as item and id, since the data is the list itself.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadManager mgr = DownloadManager.getInstance();
            View view = convertView;
            if (view == null) {
                // Views are reused when possible; the holder kept in the tag avoids repeated
                // findViewById calls.
                view = inflateView(parent);
            }
            ImageSetGalleryItemHolder holder = (ImageSetGalleryItemHolder) view.getTag();

            String remoteLocation = mRemoteLocations.get(position);
            URI remoteURI = Utils.removeSecureScheme(URI.create(remoteLocation));
            // The local path follows the same mWriteToCache rule as LoadSelectionTask, so a
            // thumbnail and its full image come from the same file.
            String localFilePath = mWriteToCache ? mgr.getAbsoluteFilePath(remoteLocation) : mgr.getTempRecordingAssetFilePath(mRecordingUuid, remoteLocation);
            // The cache key is the position string. The cache was built with this activity as
            // listener, and onBitmapFetched refreshes the adapter so getView asks the cache again.
            holder.hydrate(position, mThumbnailCache.fetchBitmap(String.valueOf(position), remoteURI, localFilePath, Utils.BITMAP_SMALL));
            return view;
        }

        private View inflateView(ViewGroup parent) {
            View galleryItemView = mInflater.inflate(R.layout.image_set_gallery_item, parent, false);
            ImageSetGalleryItemHolder galleryItemHolder = new ImageSetGalleryItemHolder(galleryItemView);
            galleryItemView.setTag(galleryItemHolder);
            return galleryItemView;
        }
    }

    private class ImageSetGalleryItemHolder {
        private final ImageView mThumbnail;
        private final TextView mCaption;

        public ImageSetGalleryItemHolder(View view) {
            mThumbnail = (ImageView) view.findViewById(R.id.image_set_gallery_item_thumbnail);
            mCaption = (TextView) view.findViewById(R.id.image_set_gallery_item_caption);
        }

        public void hydrate(int position, Bitmap thumbnail) {
            mThumbnail.setImageBitmap(thumbnail);

            // Captions are 1-based, so position 0 of 5 reads "1 / 5".
            String caption = (position + 1) + " / " + mRemoteLocations.size();
            mCaption.setText(caption);
            // Only the current selection is bold; onPostExecute refreshes the adapter after
            // changing the index, so the bold moves with it.
            if (position == mSelectionIndex) {
                mCaption.setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
            } else {
                mCaption.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    private class LoadSelectionTask extends AsyncTask<Void, Void, Void> {
        /**
         * The target index is kept apart from mSelectionIndex until the load succeeds, so a failed
         * load leaves the current page as it is.
         */
        int mNextSelectionIndex;
        Bitmap mNextBitmap;
        URI mRemoteURI;
        String mLocalFilepath;

        public LoadSelectionTask(int selectionIndex) {
            mNextSelectionIndex = selectionIndex;
            mNextBitmap = null;
            mRemoteURI = null;
            mLocalFilepath = null;
        }

        @Override
        protected Void doInBackground(Void... args) {
            DownloadManager mgr = DownloadManager.getInstance();
            // Runs off the UI thread; the index must be valid for the list, which the paging
            // bounds checks and the gallery positions ensure.
            String remoteLocation = mRemoteLocations.get(mNextSelectionIndex);
            mRemoteURI = Utils.removeSecureScheme(URI.create(remoteLocation));
            mLocalFilepath = mWriteToCache ? mgr.getAbsoluteFilePath(remoteLocation) : mgr.getTempRecordingAssetFilePath(mRecordingUuid, remoteLocation);
            // The decode is the slow step, done here so the UI thread only swaps in the result.
            mNextBitmap = Utils.bitmapFromURI(mRemoteURI, mLocalFilepath, DES_MAX_DIMENSION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null bitmap means the load failed, and nothing on screen or in state changes.
            if (mNextBitmap != null) {
                mSelectionIndex = mNextSelectionIndex;
                // Native bounds come from the file's stated dimensions, not from the decoded
                // bitmap.
                Utils.ImageDimensions dims = Utils.getImageDimensions(mLocalFilepath);

                // Set the native bounds
                mNativeBounds[0] = 0;
                mNativeBounds[2] = dims.width;
                mNativeBounds[1] = 0;
                mNativeBounds[3] = dims.height;

                if (mDisplayWidth < mDisplayHeight) {
                    // Maximize minimum width.
                    mMinWidth = Math.min(mDisplayWidth, dims.width);
                    mMinHeight = Math.min(mDisplayHeight, (((float) dims.height / dims.width)
                            * mMinWidth));
                } else {
                    // Maximize minimum height
                    mMinHeight = Math.min(mDisplayHeight, dims.height);
                    mMinWidth = Math.min(mDisplayWidth, (((float) dims.width / dims.height)
                            * mMinHeight));
                }

                // The order matters: start from identity, scale to the minimum about the origin,
                // then center, which needs the top-left still at the origin.
                mCurrTransform.reset();
                resetZoom(0f, 0f);
                resetCenter();

                if (mSelectionBitmap != null) {
                    // The old bitmap is recycled before the new one is set, and only when a
                    // replacement exists.
                    mSelectionBitmap.recycle();
                }
                mSelectionBitmap = mNextBitmap;
                mSelection.setImageBitmap(mSelectionBitmap);
                mSelection.setImageMatrix(mCurrTransform);

                // Moves the gallery to the new image, and the data change redraws the captions
                // with the new bold one.
                mGallery.setSelection(mNextSelectionIndex);
                mGalleryAdapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	public void onBitmapFetched(BitmapCache fetcher, String key) {
		// The refresh goes through mUIUpdateHandler rather than running directly in the cache
		// callback.
		mUIUpdateHandler.post(new Runnable() {
			public void run() {
				mGalleryAdapter.notifyDataSetChanged();
			}
		});
	}
}
