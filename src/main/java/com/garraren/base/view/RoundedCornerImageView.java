/*
 * Draws the image through a rounded-rectangle clip sized to the view on every draw, so the corners
 * follow any size change.
 */
package com.garraren.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its picture to a rounded rectangle.
 */
public class RoundedCornerImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 6;

    private final Path mClip = new Path();

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fixed dp radius is converted to pixels for the screen, e.g. 6 dp at density 2.0
        // gives 12 px.
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        // The path is cleared first, or each draw would add another rectangle to it.
        mClip.reset();
        mClip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw makes the image itself draw inside the rounded shape.
        canvas.clipPath(mClip);
        super.onDraw(canvas);
    }
}
