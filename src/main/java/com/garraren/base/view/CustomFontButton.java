/*
 * A button whose text is set to the bold CustomFont typeface at construction, whatever textStyle
 * its layout gives.
 */
package com.garraren.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.garraren.base.font.CustomFont;

public class CustomFontButton extends Button {
    public CustomFontButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
    }
}
