/*
 * Shows one row of the profile list, an icon and a title picked by a ProfileItemType. The views
 * are looked up in onFinishInflate, so hydrate works only after inflation has finished.
 */
package com.garraren.base.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

public class ProfileListItem extends RelativeLayout {

	public static enum ProfileItemType {
		SETTINGS,
		MEMOS
	}

	private TextView mTitle;
	private ImageView mIcon;
	private ProfileItemType mItemType;

	public ProfileListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		mTitle = (TextView) findViewById(R.id.profile_list_item_title);
		mIcon = (ImageView) findViewById(R.id.profile_list_item_icon);
	}

	/**
	 * The type is stored so getItemType can tell callers which row was tapped. Each of the two
	 * enum values sets its own drawable and string.
	 */
	public void hydrate(ProfileItemType itemType) {
		mItemType = itemType;

		switch (mItemType) {
			case SETTINGS:
				mIcon.setImageResource(R.drawable.profile_settings);
				mTitle.setText(R.string.title_settings);
				break;
			case MEMOS:
				mIcon.setImageResource(R.drawable.profile_memos);
				mTitle.setText(R.string.title_memos);
				break;
		}
	}

	public ProfileItemType getItemType() {
		return mItemType;
	}

}
