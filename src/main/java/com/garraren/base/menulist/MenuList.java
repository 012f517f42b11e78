/*
 * Hosts the menu list view and reports which menu entry was tapped. onFinishInflate looks up the
 * ListView, attaches a MenuListAdapter, and installs a click handler. The handler reads the
 * MenuItemType from the tapped MenuListItem row and passes it to the registered MenuListener.
 */
package com.garraren.base.menulist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garraren.base.R;

public class MenuList extends RelativeLayout
{
	public interface MenuListener
	{
		public void onMenuItemSelected(MenuList menuList, MenuListItem.MenuItemType menuItemType);
	}

	protected ListView mListView;
	protected MenuListAdapter mListAdapter;
	protected MenuListener mListener;

	public MenuList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * May be set before or after inflation, since the click handler reads the field at click time.
	 */
	public void setMenuListener(MenuListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onFinishInflate()
	{
		mListView = (ListView)findViewById(R.id.menu_list);
		mListAdapter = new MenuListAdapter(getContext());
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// With no listener, taps are ignored.
				if (mListener != null)
				{
					// The cast assumes every row view the adapter produces is a MenuListItem.
					MenuListItem menuItem = (MenuListItem)view;
					mListener.onMenuItemSelected(MenuList.this, menuItem.getItemType());
				}
			}
		});		
	}
}
