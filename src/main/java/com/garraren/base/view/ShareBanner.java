/*
 * A RelativeLayout with no behaviour beyond passing context and attributes to its parent.
 */
package com.garraren.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ShareBanner extends RelativeLayout {
    public ShareBanner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
