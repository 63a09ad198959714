/*
 * Supplies the main menu rows to a list view: labels come from the menu_items string array, icons
 * from ICONS at the same position, and item ids are the positions themselves. getView inflates a
 * row only when no recycled view is offered, and it caches the row's two child views in a
 * ViewHolder tag.
 */
package com.weldenor.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.R;

/**
 * The four rows of the main menu, in the order WeldeNor.onItemClick reads them: new workout, my
 * workouts, my records, my profile.
 */
public class MainMenuListAdapter extends BaseAdapter {

	/**
	 * Indexed by the same position as menu_items, so the array resource and this table must keep
	 * the same length and order.
	 */
	private static final int[] ICONS = { R.drawable.new_workout, R.drawable.my_workouts,
			R.drawable.my_records, R.drawable.my_profile };

	private LayoutInflater mInflater;
	private String[] mItems;

	public MainMenuListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mItems = context.getResources().getStringArray(R.array.menu_items);
	}

	static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_menu_list, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the findViewById lookups are not
			// repeated.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setImageResource(ICONS[position]);
		holder.text.setText(mItems[position]);
		return convertView;
	}
}
