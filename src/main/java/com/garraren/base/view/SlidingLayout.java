/*
 * Holds at most one main view and shows or hides it by sliding the whole layout vertically.
 * initialize must run first: it stores offsets and durations, builds four translate animations and
 * two default listeners, and resets the state to hidden and idle. A slide in starts only when
 * hidden, a slide out only when showing, and none starts mid-slide. The default listeners flip the
 * mSliding and mShowing flags and add or remove the view.
 */
package com.garraren.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that allows a single "main view" to be inserted via a sliding animation.
 * 
 * NOTE: You must initialize the view by setting the slide parameters before you can use it.
 * 
 */
public class SlidingLayout extends RelativeLayout {
    /**
     * Offsets are fractions of the layout's own height (RELATIVE_TO_SELF); for example, from 1.0
     * to 0.0 slides up from one full height below into place.
     */
    protected float mSlideFromPct;
    protected float mSlideToPct;
    protected int mSlideInDuration;
    protected int mSlideOutDuration;

    /**
     * The Up animations use the offsets as given and the Down ones negate both, so each pair moves
     * the opposite way; the Out animations run from the To offset back to the From offset.
     */
    protected Animation mSlideDownIn;
    protected Animation mSlideDownOut;
    protected Animation mSlideUpIn;
    protected Animation mSlideUpOut;

    protected Animation.AnimationListener mSlideInListener;
    protected Animation.AnimationListener mSlideOutListener;

    /**
     * Read and written only through the synchronized accessors below.
     */
    protected boolean mShowing;
    protected boolean mSliding;

    protected View mMainView;

    public SlidingLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(final float slideFromPct, final float slideToPct, final int slideInDuration, final int slideOutDuration) {
        mSlideFromPct = slideFromPct;
        mSlideToPct = slideToPct;
        mSlideInDuration = slideInDuration;
        mSlideOutDuration = slideOutDuration;

        // setShowing(false) also sets visibility to GONE, so the layout starts hidden.
        setSliding(false);
        setShowing(false);

        mSlideUpIn = new TranslateAnimation(Animation.ABSOLUTE,                             // fromXType
                0,                                              // fromXDelta
                Animation.ABSOLUTE,                             // toXType
                0,                                              // toXDelta
                Animation.RELATIVE_TO_SELF, mSlideFromPct,      // fromYType, fromYDelta
                Animation.RELATIVE_TO_SELF, mSlideToPct);       // toYType, toYDelta
        mSlideUpIn.setDuration(mSlideInDuration);
        // Fill-after holds the end offset once the animation finishes instead of snapping back to
        // the start.
        mSlideUpIn.setFillAfter(true);

        mSlideDownOut = new TranslateAnimation(Animation.ABSOLUTE,                          // fromXType
                0,                                              // fromXDelta
                Animation.ABSOLUTE,                             // toXType
                0,                                              // toXDelta
                Animation.RELATIVE_TO_SELF, mSlideToPct,        // fromYType, fromYDelta
                Animation.RELATIVE_TO_SELF, mSlideFromPct);     // toYType, toYDelta
        mSlideDownOut.setDuration(mSlideOutDuration);
        mSlideDownOut.setFillAfter(true);

        mSlideDownIn = new TranslateAnimation(Animation.ABSOLUTE,                           // fromXType
                0,                                              // fromXDelta
                Animation.ABSOLUTE,                             // toXType
                0,                                              // toXDelta
                Animation.RELATIVE_TO_SELF, -mSlideFromPct,     // fromYType, fromYDelta
                Animation.RELATIVE_TO_SELF, -mSlideToPct);      // toYType, toYDelta
        mSlideDownIn.setDuration(mSlideInDuration);
        mSlideDownIn.setFillAfter(true);

        mSlideUpOut = new TranslateAnimation(Animation.ABSOLUTE,                            // fromXType
                0,                                              // fromXDelta
                Animation.ABSOLUTE,                             // toXType
                0,                                              // toXDelta
                Animation.RELATIVE_TO_SELF, -mSlideToPct,       // fromYType, fromYDelta
                Animation.RELATIVE_TO_SELF, -mSlideFromPct);    // toYType, toYDelta
        mSlideUpOut.setDuration(mSlideOutDuration);
        mSlideUpOut.setFillAfter(true);

        // Default slide-in listener: it adds mMainView at start, so a view must first be stored
        // with setMainView(v, false). With bringToFront true the layout is already showing, and
        // any slide in is refused.
        mSlideInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                addView(mMainView);
                setSliding(true);
                setShowing(true);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                setSliding(false);
            }
        };

        // Default slide-out listener: it removes all children and hides the layout at the end but
        // keeps mMainView, so the same view can slide in again.
        mSlideOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                setSliding(true);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                setSliding(false);
                removeAllViews();
                setShowing(false);
            }
        };
    }

    /**
     * Replaces any current main view. With bringToFront true the view is added and shown at once,
     * with no animation. With false it is only stored for a later slide in. A null view just
     * clears.
     */
    public synchronized void setMainView(final View v, final boolean bringToFront) {
        removeMainView();

        if (v != null) {
            mMainView = v;

            if (bringToFront) {
                addView(v);
                setShowing(true);
            }
        }
    }

    public synchronized View getMainView() {
        return mMainView;
    }

    /**
     * Removes every child, not only the main view, and hides the layout.
     */
    public synchronized void removeMainView() {
        removeAllViews();
        mMainView = null;
        setShowing(false);
    }

    /**
     * Returns whether the slide started. A caller's listener replaces the default one, so the
     * flags and the child view are then left to that listener.
     */
    public boolean slideUpIn(final Animation.AnimationListener listener) {
        if (!isSliding() && !isShowing()) {
            mSlideUpIn.setAnimationListener(listener == null ? mSlideInListener : listener);
            startAnimation(mSlideUpIn);

            return true;
        }

        return false;
    }

    public boolean slideDownOut(final Animation.AnimationListener listener) {
        if (!isSliding() && isShowing()) {
            mSlideDownOut.setAnimationListener(listener == null ? mSlideOutListener : listener);
            startAnimation(mSlideDownOut);

            return true;
        }

        return false;
    }

    public boolean slideDownIn(final Animation.AnimationListener listener) {
        if (!isSliding() && !isShowing()) {
            mSlideDownIn.setAnimationListener(listener == null ? mSlideInListener : listener);
            startAnimation(mSlideDownIn);

            return true;
        }

        return false;
    }

    public boolean slideUpOut(final Animation.AnimationListener listener) {
        if (!isSliding() && isShowing()) {
            mSlideUpOut.setAnimationListener(listener == null ? mSlideOutListener : listener);
            startAnimation(mSlideUpOut);

            return true;
        }

        return false;
    }

    public synchronized boolean isShowing() {
        return mShowing;
    }

    /**
     * Showing maps to VISIBLE and hidden to GONE, applied to both the layout and the main view.
     */
    public synchronized void setShowing(final boolean showing) {
        mShowing = showing;

        setVisibility(mShowing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setVisibility(final int visibility) {
        if (mMainView != null) {
            mMainView.setVisibility(visibility);
        }

        super.setVisibility(visibility);
    }

    public synchronized boolean isSliding() {
        return mSliding;
    }

    public synchronized void setSliding(final boolean sliding) {
        mSliding = sliding;
    }
}
