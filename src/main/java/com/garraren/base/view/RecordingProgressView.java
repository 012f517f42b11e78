/*
 * Draws a horizontal row of square markers: a track of mNumMarkers small light squares, overdrawn
 * by large dark squares for the mProgress percent share. Marker size and spacing are fixed at
 * construction from layout_height. Each row is a straight path, turned into squares by a
 * PathDashPathEffect that stamps one square per spacing step. onDraw ends with invalidate, so it
 * redraws every frame, and values from setNumMarkers and setProgress show on the next frame.
 */
package com.garraren.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RecordingProgressView extends View {
    protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * The small marker is 0.75 of the large one, and the spacing is 3 large marker sizes.
     */
    private static final float MARKER_SIZE_RATIO = 0.75f;
    private static final int MARKER_SPACING_RATIO = 3;
    private static final int DEFAULT_MARKER_SIZE = 4;

    private static final int SMALL_MARKER_TYPE = 0;
    private static final int LARGE_MARKER_TYPE = 1;
    private static final int SMALL_MARKER_COLOR = 0xFFCCCCCC;
    private static final int LARGE_MARKER_COLOR = 0xFF888888;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int mLargeMarkerSize;
    private final int mSmallMarkerSize;
    private final int mMarkerSpacing;

    private int mNumMarkers;
    private int mProgress;

    public RecordingProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);

        // The layout_height in pixels; falls back to DEFAULT_MARKER_SIZE when the layout gives no
        // height, or match_parent or wrap_content.
        final TypedArray layout = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
        final int height = layout.getLayoutDimension(0, DEFAULT_MARKER_SIZE);
        layout.recycle();
        mLargeMarkerSize = height > 0 ? height : DEFAULT_MARKER_SIZE;
        // For example, a layout_height of 20 px gives large 20, small (int)(0.75*20) = 15 and
        // spacing 60. The default of 4 gives 4, 3 and 12.
        mSmallMarkerSize = (int) (MARKER_SIZE_RATIO * mLargeMarkerSize);
        mMarkerSpacing = MARKER_SPACING_RATIO * mLargeMarkerSize;

        mNumMarkers = 10;
        mProgress = 60;
    }

    public void setNumMarkers(final int numMarkers) {
        mNumMarkers = numMarkers;
    }

    public void setProgress(final int progress) {
        mProgress = progress;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        drawPath(SMALL_MARKER_TYPE, canvas);
        drawPath(LARGE_MARKER_TYPE, canvas);

        invalidate();
    }

    private void drawPath(final int type, final Canvas canvas) {
        final int size = type == SMALL_MARKER_TYPE ? mSmallMarkerSize : mLargeMarkerSize;
        final int color = type == SMALL_MARKER_TYPE ? SMALL_MARKER_COLOR : LARGE_MARKER_COLOR;
        // The small track always draws every marker, while the large count rounds up. For example,
        // with 10 markers, progress 60 gives ceil(6.0) = 6 and progress 55 gives ceil(5.5) = 6.
        final int numMarkers = (int) (type == SMALL_MARKER_TYPE ? mNumMarkers : Math.ceil(mProgress / 100.0 * mNumMarkers));
        final Path path = makePath(numMarkers);

        // Only the first pass shifts the canvas. The path starts at the origin, so its bounds
        // begin at (0,0) and the shift is (5,5). The large pass reuses this shift without a reset,
        // so both rows line up.
        if (type == SMALL_MARKER_TYPE) {
            final RectF bounds = new RectF();
            path.computeBounds(bounds, false);
            canvas.translate(5 - bounds.left, 5 - bounds.top);
        }

        mPaint.setPathEffect(getPathDashPathEffect(size));
        mPaint.setColor(color);
        canvas.drawPath(path, mPaint);
    }

    /**
     * One segment per marker, each mMarkerSpacing long; for example, 3 markers at spacing 12 end
     * at x = 36.
     */
    private Path makePath(final int numMarkers) {
        final Path path = new Path();

        path.moveTo(0, 0);
        for (int i = 0; i < numMarkers; i++) {
            path.lineTo((i + 1) * mMarkerSpacing, 0);
        }

        return path;
    }

    /**
     * The advance equals the marker spacing and the phase is 0, so a square lands at every spacing
     * step; TRANSLATE stamps it without rotating.
     */
    private PathEffect getPathDashPathEffect(final int size) {
        final Path pathMarker = drawPathMarker(size);

        return new PathDashPathEffect(pathMarker, mMarkerSpacing, 0, PathDashPathEffect.Style.TRANSLATE);
    }

    /**
     * A square 2*size wide, centred on the stamp point; for example, size 4 gives an 8 by 8
     * square.
     */
    private Path drawPathMarker(final int size) {
        final Path shape = new Path();

        shape.moveTo(-size, -size);
        shape.lineTo(size, -size);
        shape.lineTo(size, size);
        shape.lineTo(-size, size);

        return shape;
    }
}
