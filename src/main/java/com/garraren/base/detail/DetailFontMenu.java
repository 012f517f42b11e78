/*
 * Font and brightness controls that report user actions to a single FontMenuListener.
 * onFinishInflate wires the brightness slider and four buttons, and each callback does nothing
 * while no listener has been set through setListener. setBrightness maps a 0..1 fraction onto the
 * slider. User moves of the slider are mapped back to a fraction for onBrightnessChanged, so the
 * two conversions must stay inverses of each other.
 */
package com.garraren.base.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.garraren.base.R;
import com.garraren.core.orm.UserPrefs;

public class DetailFontMenu extends RelativeLayout {

	public static interface FontMenuListener {
		public void onFontSizeChanged(boolean increase);
		public void onFontColorChanged(int whichMode);
		public void onBrightnessChanged(float percent);
	}
	
	/**
	 * Brightness is on a 0..255 scale, and the slider cannot go below 20.
	 */
	public static final int MIN_BRIGHTNESS = 20;
	public static final int MAX_BRIGHTNESS = 255;
	
	protected FontMenuListener mListener;
	
	protected SeekBar mBrightnessSlider;
	
	public DetailFontMenu(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	@Override
	public void onFinishInflate() {
		mBrightnessSlider = (SeekBar)findViewById(R.id.font_menu_brightness);
		// The slider runs 0..235, so progress p stands for brightness p + 20.
		mBrightnessSlider.setMax(MAX_BRIGHTNESS - MIN_BRIGHTNESS);
		mBrightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// The fromUser check keeps the setProgress call in setBrightness from echoing back
				// to the listener as a user change.
				if (fromUser && mListener != null) {
					// Progress 0 reports 20/255 ≈ 0.078, and progress 235 reports 255/255 = 1.0.
					mListener.onBrightnessChanged((progress + MIN_BRIGHTNESS) / (float)MAX_BRIGHTNESS);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
		findViewById(R.id.font_menu_smaller).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onFontSizeChanged(false);
				}
			}
		});
		
		findViewById(R.id.font_menu_larger).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onFontSizeChanged(true);
				}
			}
		});
		
		findViewById(R.id.font_menu_light).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onFontColorChanged(UserPrefs.LAYOUT_COLOR_LIGHT);
				}
			}
		});
		findViewById(R.id.font_menu_dark).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onFontColorChanged(UserPrefs.LAYOUT_COLOR_DARK);
				}
			}
		});
	}
	
	public void setListener(FontMenuListener listener) {
		mListener = listener;
	}
	
	public void setBrightness(float currBrightness) {
		// This is the inverse of the slider callback: 0.5 gives 127.5 − 20 = 107.5, which
		// truncates to progress 107.
		mBrightnessSlider.setProgress((int)((MAX_BRIGHTNESS * currBrightness) - MIN_BRIGHTNESS));
	}
}
