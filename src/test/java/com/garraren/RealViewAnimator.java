package com.garraren;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own ViewAnimator run, so a ViewFlipper starts its in and out animations (and
 * their listeners) as on a device; Robolectric's stand-in only swaps the shown child.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
