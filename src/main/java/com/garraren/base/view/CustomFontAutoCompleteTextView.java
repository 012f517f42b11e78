/*
 * An autocomplete text field that swaps in a CustomFont typeface at construction, chosen from the
 * android:textStyle value in its layout XML. Plain, bold and italic each map to the matching
 * CustomFont style; any other value, such as bold plus italic (3), falls back to the normal style.
 */
package com.garraren.base.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.garraren.base.font.CustomFont;

public class CustomFontAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Namespace URI used to read android: attributes straight from the raw AttributeSet.
     */
    protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public CustomFontAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Apply any custom styles
        int textStyle = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "textStyle", Typeface.NORMAL);
        switch (textStyle) {
            case Typeface.NORMAL:
                setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
                break;
            case Typeface.BOLD:
                setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
                break;
            case Typeface.ITALIC:
                setTypeface(CustomFont.get(CustomFont.TextStyle.ITALIC));
                break;
            default:
                setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
                break;
        }
    }
}
