package com.garraren;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets Android's own TabHost run, so the tab bar lays out and draws as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets Android's own TabSpec run beside the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
