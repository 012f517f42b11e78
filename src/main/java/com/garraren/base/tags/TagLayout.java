/*
 * A ViewGroup that arranges tag buttons left to right and starts a new row when the next one would
 * not fit in the width. Tags are keyed by id in mTagButtons; clicking a button removes its tag and
 * reports the removal to the OnTagChangeListener. An optional hint from the android:hint attribute
 * is shown until the first tag is added. onMeasure and onLayout walk the same wrapping rules, so
 * the height that is measured matches where the children are placed.
 */
package com.garraren.base.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garraren.base.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TagLayout extends ViewGroup {
	public static final String TAG = "Spool" + TagLayout.class.getSimpleName();
	protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	
	private TextView mHintView;	
	/**
	 * Fixed 4-pixel gap, also used as the inset from the left and top edges.
	 */
	private final int mPaddingX;
	private final int mPaddingY;
	
	OnTagChangeListener mListener;
	/**
	 * Maps each tag id to its button so it can be removed; the on-screen order comes from the
	 * order of addView.
	 */
	LinkedHashMap<String, TagButton> mTagButtons;
	
	public interface OnTagChangeListener {
		public void onTagAdded(String tagId, Object tag);
		public void onTagRemoved(String tagId, Object tag);
	}

	public TagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTagButtons = new LinkedHashMap<String, TagButton>();
		mPaddingX = 4;
		mPaddingY = 4;
		
		// Reads android:hint from the XML attributes; passing null or an empty string leaves the
		// hint view hidden and not added.
		addHint(context, attrs.getAttributeValue(ANDROID_NAMESPACE, "hint"));
	}
	
	public void addHint(Context context, String hint) {
		mHintView = new TextView(context);
		mHintView.setVisibility(View.GONE);

		if (hint == null || hint.equals(""))
			return;
		
		mHintView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mHintView.setTextAppearance(context, R.style.tag_layout_hint);
		mHintView.setText(hint);
		
		addView(mHintView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mHintView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Tags added through this method do not call onTagAdded; only a removal by click notifies the
	 * listener.
	 */
	public void addTag(String tagId, Object tag) {
		final TagButton tagButton = (TagButton) LayoutInflater.from(getContext()).inflate(
				R.layout.tag_button, this, false);
		tagButton.initialize(tag);
		tagButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures tagId, so a click removes whichever button is mapped to that id at that
				// moment.
				removeTag(tagId);
				if (mListener != null) {
					mListener.onTagRemoved(tagId, tag);
				}
			}
		});
		
		// Once hidden here, the hint stays hidden even after every tag is removed.
		if (mHintView.getVisibility() == View.VISIBLE)
			mHintView.setVisibility(View.GONE);
		
		// A tag id added again replaces its old button.
		removeTag(tagId);
		mTagButtons.put(tagId, tagButton);
		addView(tagButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tagButton.setVisibility(View.VISIBLE);
	}
	
	public void removeAllTags() {
		// Iterate over a copy, since removeTag modifies the map
		for (String tag : new ArrayList<String>(mTagButtons.keySet())) {
			removeTag(tag);
		}
	}
	
	/**
	 * An unknown id is ignored.
	 */
	public void removeTag(String tagId) {
		if (mTagButtons.containsKey(tagId)) {
			removeView(mTagButtons.remove(tagId));
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int x = mPaddingX;
		int y = mPaddingY;
		int cw = 0;
		int ch = 0;
		int selfw = getMeasuredWidth();
		int selfh = getMeasuredHeight();
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			
			// Each child may be as wide and as tall as this view but no larger.
			child.measure(MeasureSpec.makeMeasureSpec(selfw, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(selfh, MeasureSpec.AT_MOST));
			cw = child.getMeasuredWidth();
			ch = child.getMeasuredHeight();
			
			// Wraps when the child would pass the right edge, and moves down by this child's
			// height plus the gap. With a width of 100 and three children 40 wide and 20 tall, the
			// third child wraps: x goes back to 4 and y becomes 28.
			if (x + cw > selfw) {
				x = mPaddingX;
				y += ch + mPaddingY;
			}
			
			x += cw + mPaddingX;
		}
		
		// The last row's height is added to the running y; in the example above, 28 + 20 + 4 = 52.
		// With no visible children the height is 8.
		setMeasuredDimension(selfw, y + ch + mPaddingY);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		int x = mPaddingX;
		int y = mPaddingY;
		int selfw = getMeasuredWidth();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			
			// Must apply the same wrap test and increments as onMeasure, or children would be
			// placed outside the measured height.
			if (x + cw > selfw) {
				x = mPaddingX;
				y += ch + mPaddingY;
			}			
			child.layout(x, y, x + cw, y + ch);
			x += cw + mPaddingX;
		}
	}
	
	public void setOnTagChangeListener(OnTagChangeListener listener) {
		mListener = listener;
	}
}
