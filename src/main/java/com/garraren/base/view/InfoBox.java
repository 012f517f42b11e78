/*
 * A layout pairing an info text with a button, both found among its inflated children in
 * onFinishInflate. hydrate writes to those found views, so it must run after inflation; it sets
 * both labels from string resource ids and stores the listener.
 */
package com.garraren.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

public class InfoBox extends RelativeLayout implements View.OnClickListener {
    public interface InfoBoxListener {
        void onInfoButtonClick();
    }

    private TextView mText;
    private Button mButton;
    private InfoBoxListener mListener;

    public InfoBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mText = (TextView) findViewById(R.id.info_box_text);
        mButton = (Button) findViewById(R.id.info_box_button);

        mButton.setOnClickListener(this);
    }

    public void hydrate(final int infoTextId, final int buttonTextId, final InfoBoxListener listener) {
        mText.setText(infoTextId);
        mButton.setText(buttonTextId);
        mListener = listener;
    }

    @Override
    public void onClick(final View v) {
        // Taps are dropped while no listener has been set through hydrate.
        if (mListener != null) {
            mListener.onInfoButtonClick();
        }
    }
}
