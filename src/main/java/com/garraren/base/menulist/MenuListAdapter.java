/*
 * Adapts the MenuListItem.MenuItemType enum to a list with one row per constant, in declaration
 * order. Each row is a MenuListItem view, reused when the list hands back a recycled one and
 * otherwise inflated from menu_list_item, then filled by hydrate with that row's constant.
 */
package com.garraren.base.menulist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garraren.base.R;

/**
 * One row a MenuListItem type.
 */
public class MenuListAdapter extends BaseAdapter
{
	private final LayoutInflater mInflater;

	public MenuListAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		// values() builds a fresh array on each call, so the count and getItem always agree with
		// the enum's declaration order.
		return MenuListItem.MenuItemType.values().length;
	}

	@Override
	public Object getItem(int position)
	{
		return MenuListItem.MenuItemType.values()[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MenuListItem item = (MenuListItem)convertView;
		if (item == null)
		{
			// Passing parent with false takes the layout params from the list without attaching
			// the row, which the list does itself.
			item = (MenuListItem)mInflater.inflate(R.layout.menu_list_item, parent, false);
		}
		item.hydrate((MenuListItem.MenuItemType)getItem(position));
		return item;
	}
}
