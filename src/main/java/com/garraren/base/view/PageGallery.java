/*
 * A paged image gallery with back and forward buttons and a row of marker images, one per page,
 * where the current page's marker is selected. The child views are found and the listeners wired
 * in onFinishInflate, so setting an adapter, selecting or tapping needs inflation to have
 * finished. Setting an adapter rebuilds the markers. A selection change from setSelection, the
 * buttons or the gallery itself refreshes the markers and button visibility and reports the
 * position to the optional listener.
 */
package com.garraren.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garraren.base.R;

public class PageGallery extends RelativeLayout {
    public interface PageGalleryListener {
        void onItemSelected(PageGallery gallery, final int position);
    }

    /**
     * These fields are null until onFinishInflate runs.
     */
    private Gallery mGallery;
    private TableLayout mMarkers;
    private TableRow mMarkerRow;
    private View mBackButton;
    private View mForwardButton;

    /**
     * May stay null; each report checks for it first.
     */
    private PageGalleryListener mListener;

    public PageGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mGallery = (Gallery) findViewById(R.id.page_gallery);
        mMarkers = (TableLayout) findViewById(R.id.page_markers);
        mMarkerRow = (TableRow) findViewById(R.id.page_marker_row);
        mBackButton = findViewById(R.id.page_back);
        mForwardButton = findViewById(R.id.page_forward);

        setupListeners();
    }

    public void setListener(final PageGalleryListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds the markers to match this adapter's item count, which is read only at this point.
     */
    public void setAdapter(final SpinnerAdapter adapter) {
        mGallery.setAdapter(adapter);
        initMarkers();
    }

    /**
     * One page per drawable id, shown through the private PageGalleryAdapter.
     */
    public void setImageResources(final int[] imageResources) {
        final PageGalleryAdapter adapter = new PageGalleryAdapter(getContext(), imageResources);
        mGallery.setAdapter(adapter);
        initMarkers();
    }

    /**
     * Positions outside 0 to count-1 are ignored: nothing changes and the listener is not called.
     * For example, with 3 pages setSelection(3) does nothing.
     */
    public void setSelection(final int position) {
        if (position >= 0 && position < mGallery.getCount()) {
            mGallery.setSelection(position);
            updateMarkers();
            updateButtons();

            if (mListener != null) {
                mListener.onItemSelected(this, getSelection());
            }
        }
    }

    public int getSelection() {
        return mGallery.getSelectedItemPosition();
    }

    private void setupListeners() {
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int position = getSelection();
                // Back does nothing on the first page.
                if (position > 0) {
                    setSelection(position - 1);
                }
            }
        });

        mForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int position = getSelection();
                // Forward does nothing on the last page; with 4 pages, a tap at position 3 is
                // ignored.
                if (position < mGallery.getCount() - 1) {
                    setSelection(position + 1);
                }
            }
        });

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> gallery, View row, int position, long id) {
                updateMarkers();
                updateButtons();

                if (mListener != null) {
                    mListener.onItemSelected(PageGallery.this, getSelection());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                updateMarkers();
                updateButtons();

                if (mListener != null) {
                    mListener.onItemSelected(PageGallery.this, getSelection());
                }
            }
        });
    }

    /**
     * Marker index i stands for page i, which updateMarkers relies on. The scale type is set
     * twice, and the second call (CENTER_INSIDE) is the one that stays.
     */
    private void initMarkers() {
        mMarkerRow.removeAllViews();

        for (int i = 0; i < mGallery.getCount(); i++) {
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            imageView.setPadding(2, 2, 2, 2);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.page_marker);

            mMarkerRow.addView(imageView);
        }
    }

    /**
     * INVISIBLE keeps the button's layout space. With a single page both buttons hide, because
     * position 0 equals count-1.
     */
    private void updateButtons() {
        mBackButton.setVisibility(getSelection() == 0 ? View.INVISIBLE : View.VISIBLE);
        mForwardButton.setVisibility(getSelection() == mGallery.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Assumes the marker row has at least getCount children, that is, initMarkers has run for the
     * current adapter.
     */
    private void updateMarkers() {
        // Reset
        for (int i = 0; i < mGallery.getCount(); i++) {
            mMarkerRow.getChildAt(i).setSelected(false);
        }

        // Set proper selected state
        if (getSelection() >= 0 && getSelection() < mGallery.getCount()) {
            mMarkerRow.getChildAt(getSelection()).setSelected(true);
        }
    }

    /**
     * Adapter over drawable ids; getItem and getItemId both return the position itself.
     */
    private static class PageGalleryAdapter extends BaseAdapter {
        private final Context mContext;
        private final int[] mImageResources;

        public PageGalleryAdapter(final Context context, final int[] imageResources) {
            mContext = context;
            mImageResources = imageResources;
        }

        @Override
        public int getCount() {
            return mImageResources.length;
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reuses convertView when the gallery passes one and inflates page_gallery_item
            // otherwise. Either way the inner ImageView gets this position's drawable.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.page_gallery_item, parent, false);
            }

            final ImageView image = (ImageView) convertView.findViewById(R.id.page_gallery_item);
            image.setImageResource(mImageResources[position]);

            return convertView;
        }
    }
}
