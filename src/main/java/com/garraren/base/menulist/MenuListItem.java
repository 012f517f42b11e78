/*
 * A menu row that maps one MenuItemType to its icon and title. onFinishInflate must look up the
 * child views before hydrate can set them. The type given to hydrate is stored so that MenuList's
 * click handler can read it back through getItemType.
 */
package com.garraren.base.menulist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

public class MenuListItem extends RelativeLayout
{
	/**
	 * Each value has its own icon and title branch in hydrate.
	 */
	public enum MenuItemType
	{
		MY_SPOOL, FAVORITES, ARCHIVE;
	}

	private TextView mTitle;
	private ImageView mIcon;
	private MenuItemType mItemType;

	public MenuListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		mTitle = (TextView)findViewById(R.id.menu_list_item_title);
		mIcon = (ImageView)findViewById(R.id.menu_list_item_icon);
	}

	public void hydrate(MenuItemType menuItemType)
	{
		// Stored before the switch, so getItemType reflects the latest hydrate; before any hydrate
		// it returns null.
		mItemType = menuItemType;

		switch(mItemType)
		{
			case MY_SPOOL:
				mIcon.setImageResource(R.drawable.menu_list_my_spools);
				mTitle.setText(R.string.collection_myspools);
				break;

			case FAVORITES:
				mIcon.setImageResource(R.drawable.menu_list_favorites);
				mTitle.setText(R.string.collection_favorites);
				break;

			case ARCHIVE:
				mIcon.setImageResource(R.drawable.menu_list_archive);
				mTitle.setText(R.string.collection_archive);
				break;

			default:
				break;
		}
	}

	public MenuItemType getItemType()
	{
		return mItemType;
	}
}
