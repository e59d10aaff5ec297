/*
 * Menu list adapter that maps each list position through order to a menu key, whose title string
 * and icon drawable come from titles and icons. getItemId returns that key rather than the
 * position, and getView inflates a fresh row on each call and fills it from both maps.
 */
package com.lorvavik.ibohao;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bohao.zhineng.R;

final class SettingsMenuAdapter extends BaseAdapter
{
	final IbohaoActivity activity;
	SparseIntArray titles = new SparseIntArray();
	SparseIntArray icons;
	/**
	 * Display order of keys: position 2 shows key 3, settings, and key 2, reload, appears at
	 * position 5. getCount uses the size of titles, nine, so order must have as many entries.
	 */
	int[] order = { 0, 1, 3, 4, 5, 2, 6, 7, 8 };

	public SettingsMenuAdapter(IbohaoActivity activity)
	{
		this.activity = activity;
		this.titles.put(0, R.string.menu_add_contacts);
		this.titles.put(1, R.string.menu_search_options);
		this.titles.put(3, R.string.menu_settings);
		this.titles.put(4, R.string.menu_query_location);
		this.titles.put(5, R.string.menu_umeng_feedback);
		this.titles.put(2, R.string.menu_reload);
		this.titles.put(6, R.string.menu_check_update);
		this.titles.put(7, R.string.menu_share);
		this.titles.put(8, R.string.menu_about);
		this.icons = new SparseIntArray();
		this.icons.put(0, R.drawable.ic_add_contact);
		this.icons.put(1, R.drawable.ic_search);
		this.icons.put(3, R.drawable.ic_setting);
		this.icons.put(4, R.drawable.ic_query_location);
		this.icons.put(5, R.drawable.ic_feedback);
		this.icons.put(2, R.drawable.ic_refresh);
		this.icons.put(6, R.drawable.ic_update);
		this.icons.put(7, R.drawable.ic_share);
		this.icons.put(8, R.drawable.ic_about);
	}

	@Override
	public final int getCount()
	{
		return this.titles.size();
	}

	@Override
	public final Object getItem(int position)
	{
		// Items carry no objects; callers identify rows by the key from getItemId.
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return this.order[position];
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View view = this.activity.getLayoutInflater().inflate(R.layout.item_setting_menu, null);
		TextView titleView = (TextView)view.findViewById(R.id.tv_title);
		ImageView iconView = (ImageView)view.findViewById(R.id.iv_icon);
		// SparseIntArray.get yields 0 for a missing key, so every key in order needs both a title
		// and an icon.
		int titleRes = this.titles.get(this.order[position]);
		int iconRes = this.icons.get(this.order[position]);
		titleView.setText(titleRes);
		iconView.setImageResource(iconRes);
		return view;
	}
}
