/*
 * Supplies a list view with one row per workout: "n/total", the date, one metric chosen by the
 * current sort mode, and an activity-type icon. The constructor decodes two icon sets keyed by
 * activity type once, so getView only looks them up. The full set is for sent workouts and the
 * blurred set for unsent ones. The caller owns the list. refreshDataSet replaces it and recounts
 * the total, while sortBy swaps in an ordered list and changes the metric shown. Both call
 * notifyDataSetChanged so the view redraws.
 */
package com.weldenor.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.R;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.Workout;

import java.util.HashMap;
import java.util.List;

public class WorkoutsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Workout> workouts;
	/**
	 * The total shown as "n/total". It is set only in the constructor and refreshDataSet, while
	 * getCount reads the live list size.
	 */
	private int size;
	/**
	 * The metric setting read once at construction. It indexes Units.SPEED and Units.PACE and
	 * drives distance and speed formatting, so a later settings change needs a new adapter.
	 */
	private int ms;
	private int sortMode;
	/**
	 * Holds only the row being bound in the current getView call; each call overwrites it.
	 */
	private Workout curWorkout;
	/**
	 * Keyed by mActivityType. Keys run 1 to 10 and 12 to 19, so a type without a key gives null
	 * and setImageBitmap(null) shows no icon.
	 */
	private HashMap<Integer, Bitmap> mMenuIcons;
	private HashMap<Integer, Bitmap> mMenuIconsBlur;
	private Context mContext;

	public WorkoutsListAdapter(Context context, List<Workout> items) {
		this.mInflater = LayoutInflater.from(context);
		this.ms = Settings.getInstance().getMetric(context);
		this.workouts = items;
		this.size = workouts.size();
		this.sortMode = WorkoutsController.BY_DATE;
		
		// Cache icons
		mMenuIcons = new HashMap<Integer, Bitmap>();
		mMenuIconsBlur = new HashMap<Integer, Bitmap>();
		
		// Decoding here costs time once at construction but keeps bitmap decoding out of
		// scrolling.
		mMenuIcons.put(1, 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc1));
		mMenuIcons.put(2,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc2));
		mMenuIcons.put(3,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc3));
		mMenuIcons.put(4,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc4));
		mMenuIcons.put(5,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc5));
		mMenuIcons.put(6,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc6));
		mMenuIcons.put(7,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc7));
		mMenuIcons.put(8,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc8));
		mMenuIcons.put(9,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc9));
		mMenuIcons.put(10,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc10));
		mMenuIcons.put(12,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc12));
		mMenuIcons.put(13,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc13));
		mMenuIcons.put(14,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc14));
		mMenuIcons.put(15,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc15));
		mMenuIcons.put(16,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc16));
		mMenuIcons.put(17,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc17));
		mMenuIcons.put(18,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc18));
		mMenuIcons.put(19,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tc19));

		// Same keys as mMenuIcons; used for workouts whose isSended is false.
		mMenuIconsBlur.put(1, 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb1));
		mMenuIconsBlur.put(2,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb2));
		mMenuIconsBlur.put(3,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb3));
		mMenuIconsBlur.put(4,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb4));
		mMenuIconsBlur.put(5,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb5));
		mMenuIconsBlur.put(6,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb6));
		mMenuIconsBlur.put(7,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb7));
		mMenuIconsBlur.put(8,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb8));
		mMenuIconsBlur.put(9,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb9));
		mMenuIconsBlur.put(10,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb10));
		mMenuIconsBlur.put(12,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb12));
		mMenuIconsBlur.put(13,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb13));
		mMenuIconsBlur.put(14,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb14));
		mMenuIconsBlur.put(15,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb15));
		mMenuIconsBlur.put(16,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb16));
		mMenuIconsBlur.put(17,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb17));
		mMenuIconsBlur.put(18,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb18));
		mMenuIconsBlur.put(19,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.tb19));
		mContext = context;
	}

	/**
	 * Caches a row's four child views, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView number;
		TextView date;
		TextView info;
		ImageView icon;
	}

	@Override
	public int getCount() {
		return workouts.size();
	}

	@Override
	public Object getItem(int pos) {
		return workouts.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return workouts.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A non-null convertView is a recycled row that already carries its ViewHolder tag. Every
		// field below is rebound, since the row may still show another workout's data.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.workouts_list, null);
			holder = new ViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		curWorkout = workouts.get(position);
		// Example: the third row of twelve shows "3/12".
		holder.number.setText(String.valueOf(position + 1) + "/" + String.valueOf(size));
		holder.date.setText(curWorkout.getDateStr());
		// For modes 0 to 6 exactly one branch matches. BY_AVG_SPEED and BY_AVG_PACE share one
		// ordering but show different text.
		if(sortMode == WorkoutsController.BY_DATE) {
			holder.info.setText(workouts.get(position).getTimeStr());
		}
		if(sortMode == WorkoutsController.BY_DISTANCE) {
			holder.info.setText(workouts.get(position).getDistanceStr(ms)
					+ " " + workouts.get(position).getDistanceUnit(ms));
		}
		if(sortMode == WorkoutsController.BY_TIME) {
			holder.info.setText(workouts.get(position).getTotalTimeStr());
		}
		if(sortMode == WorkoutsController.BY_AVG_SPEED) {
			holder.info.setText(workouts.get(position).getAvgSpeedStr(ms) + " " + Units.SPEED[ms]);
		}
		if(sortMode == WorkoutsController.BY_AVG_PACE) {
			holder.info.setText(workouts.get(position).getAvgPaceStr(ms) + " " + Units.PACE[ms]);
		}
		if(sortMode == WorkoutsController.BY_CALLORIES) {
			holder.info.setText(workouts.get(position).getCalloriesStr() + "  kcal");
		}
		if(sortMode == WorkoutsController.BY_TYPE) {
			holder.info.setText(workouts.get(position).getWorkoutTypeStr(mContext));
		}
		
		// A sent workout gets the full icon, and an unsent one the blurred icon.
		if(curWorkout.isSended)
			holder.icon.setImageBitmap(mMenuIcons.get(curWorkout.mActivityType));
		else
			holder.icon.setImageBitmap(mMenuIconsBlur.get(curWorkout.mActivityType));
		return convertView;
	}
	
	public Workout getWorkout(int pos) {
		return workouts.get(pos);
	}
	public void refreshDataSet(Context context, List<Workout> wo){
		workouts = wo;
		// Recounted here because a new list may differ in length from the old one.
		this.size = workouts.size();
		notifyDataSetChanged();
	}
	/**
	 * Does not sort or recount. The caller must pass a list already in the desired order and of
	 * the same length, since size keeps its earlier value.
	 */
	public void sortBy(int sortMode, List<Workout> list){
		this.sortMode = sortMode;
		workouts = list;
		notifyDataSetChanged();
	}

}
