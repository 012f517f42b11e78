package com.garraren.base.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garraren.base.R;

/**
 * A removable tag in a TagLayout, showing the tag's label.
 */
public class TagButton extends LinearLayout {

    public TagButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Object tag) {
        ((TextView) findViewById(R.id.tag_button_text)).setText(tag.toString());
    }
}
