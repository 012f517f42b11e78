/*
 * Draws a vertical progress bar that fills upward from the bottom: a solid fill from 0 to
 * mProgress percent, moving diagonal stripes over it, and a background-coloured cap from mProgress
 * to 100. All geometry comes from getLayoutParams().width and height, so the layout must give
 * fixed pixel sizes rather than match_parent or wrap_content. onDraw steps the stripe phase and
 * calls invalidate, redrawing every frame so the stripes crawl.
 */
package com.garraren.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.garraren.base.R;

public class VerticalProgressBar extends View {
    protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * The stripe phase drops by one every 6 frames; mPhase keeps decreasing with no bound.
     */
    private static final int PHASE_UPDATE_FREQUENCY = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int mBackgroundColor;
    private final int mProgressColor;
    private final int mStripeColor;

    private int mPhase;
    private int mPhaseUpdateCount;
    private int mProgress;

    public VerticalProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStyle(Paint.Style.STROKE);

        mPhase = 0;
        mPhaseUpdateCount = 0;
        mProgress = 0;

        mBackgroundColor = context.getResources().getColor(R.color.recording_uncached_light_gray);
        mProgressColor = context.getResources().getColor(R.color.recording_cached_light_green);
        mStripeColor = context.getResources().getColor(R.color.recording_cached_dark_green);
    }

    public void setProgress(final int progress) {
        mProgress = progress;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Shift the stripe phase by one unit every PHASE_UPDATE_FREQUENCY frames
        if (++mPhaseUpdateCount % PHASE_UPDATE_FREQUENCY == 0) {
            --mPhase;
            mPhaseUpdateCount = 0;
        }

        drawPath(canvas);

        invalidate();
    }

    private void drawPath(final Canvas canvas) {
        // Moves the origin to the bottom edge, so the paths run up along negative Y.
        canvas.translate(0, getLayoutParams().height);

        // Draw the pure color overlay (completely "cached" segments)
        final Path progressPath = makePath(0, mProgress);
        mPaint.setPathEffect(null);
        // The stroke is centred on x = 0, so its right half, one width wide, covers the view; the
        // left half falls outside.
        mPaint.setStrokeWidth(2f * getLayoutParams().width);
        mPaint.setColor(mProgressColor);
        canvas.drawPath(progressPath, mPaint);

        // Draw the striped overlay
        final Path stripePath = makePath(0, mProgress);
        mPaint.setPathEffect(getPathDashPathEffect());
        // Stripes use a thin outline stroke over the solid fill.
        mPaint.setStrokeWidth(2);
        mPaint.setColor(mStripeColor);
        canvas.drawPath(stripePath, mPaint);

        // "Mask" the top of the progress bar to indicate uncached segments
        final Path capPath = makePath(mProgress, 100);
        mPaint.setPathEffect(null);
        mPaint.setStrokeWidth(2f * getLayoutParams().width);
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(capPath, mPaint);
    }

    private Path makePath(final int startPct, final int endPct) {
        final Path path = new Path();

        // NOTE: inverting rendering path (moving along negative Y axis)
        final float y1 = -1f * getPixelHeightForPercentage(startPct);
        // Account for width of the multi-stripe cap
        final float y2 = -1f * getPixelHeightForPercentage(endPct) - getCapHeight();

        path.moveTo(0, y1);
        path.lineTo(0, y2);

        return path;
    }

    private float getPixelHeightForPercentage(final int percent) {
        return ((float) percent / 100) * getLayoutParams().height;
    }

    private float getCapHeight() {
        return 3 * getStripeSlope();
    }

    private float getStripeSlope() {
        return getLayoutParams().width / 4f;
    }

    private PathEffect getPathDashPathEffect() {
        final Path pathMarker = drawPathMarker();

        // One stripe per width of path length; the phase offset of mPhase shifts where the stamps
        // fall, which animates them.
        return new PathDashPathEffect(pathMarker, getLayoutParams().width, mPhase, PathDashPathEffect.Style.TRANSLATE);
    }

    /**
     * A slanted band with s = width/4; for example, width 20 gives points (0,0), (0,10), (20,15)
     * and (20,5).
     */
    private Path drawPathMarker() {
        final Path shape = new Path();

        final int progressWidth = getLayoutParams().width;

        shape.moveTo(0, 0);
        shape.lineTo(0, 2 * getStripeSlope());
        shape.lineTo(progressWidth, 3 * getStripeSlope());
        shape.lineTo(progressWidth, 1 * getStripeSlope());

        return shape;
    }
}
