/*
 * Builds an expandable list with one group per activity type that has records and one row per
 * record workout, each row showing distance, total time and calories over its date and time.
 * onCreate fills three parallel lists in step: group labels, row texts, and the Workout lists in
 * mRecords. Because they stay in step, a tapped child's group and child positions index straight
 * into mRecords. The total-usage header is drawn on create and drawn again after the reset menu
 * item clears the totals.
 */
package com.weldenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.weldenor.model.ActivityType;
import com.weldenor.model.Settings;
import com.weldenor.model.TotalUsage;
import com.weldenor.model.Units;
import com.weldenor.model.Workout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Best distance, time and calories workouts per activity type, under a header with the total
 * usage. A tap opens the workout's details in record mode.
 */
public class RecordsList extends Activity implements ExpandableListView.OnChildClickListener {

	/**
	 * The adapter looks each of these keys up in the group and row maps, so the strings used in
	 * put and in the from-arrays must match.
	 */
	private static final String GROUP_NAME = "group_name";
	private static final String TYPE = "type";
	private static final String DATE = "date";

	private TextView mHeader;

	/** The record workouts of each shown group, in the adapter's order. */
	private List<List<Workout>> mRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_records);
		mHeader = (TextView) findViewById(R.id.lbl_header);
		showTotalUsage();

		// The unit setting is read once and passed to every distance formatter, so all rows use
		// the same units.
		int ms = Settings.getInstance().getMetric(this);
		String[] types = ActivityType.getType(this);
		HashMap<Integer, List<Workout>> records = Settings.getInstance().getRecords(this);

		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		mRecords = new ArrayList<List<Workout>>();
		// Key i holds the records of activity id i + 1; types without records are left out.
		for (int i = 0; i < records.size(); i++) {
			List<Workout> typeRecords = records.get(i);
			if (typeRecords.isEmpty())
				continue;
			Map<String, String> group = new HashMap<String, String>();
			group.put(GROUP_NAME, types[ActivityType.INDEX[i + 1]]);
			groups.add(group);
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Workout w : typeRecords) {
				Map<String, String> row = new HashMap<String, String>();
				row.put(TYPE, w.getDistanceStr(ms) + " " + w.getDistanceUnit(ms) + ", "
						+ w.getTotalTimeStr() + ", " + w.getCalloriesStr() + Units.CALORIES);
				row.put(DATE, w.getDateStr() + " " + w.getTimeStr());
				rows.add(row);
			}
			children.add(rows);
			// Added only when a group is added, keeping mRecords aligned index for index with
			// groups, which onChildClick relies on.
			mRecords.add(typeRecords);
		}

		ExpandableListView list = (ExpandableListView) findViewById(R.id.recordsList);
		list.setAdapter(new SimpleExpandableListAdapter(this,
				groups, R.layout.records_group_list, new String[] { GROUP_NAME }, new int[] { R.id.group_name },
				children, R.layout.records_list, new String[] { TYPE, DATE }, new int[] { R.id.type, R.id.date }));
		list.setOnChildClickListener(this);
		// Every group starts expanded, so all records are visible without a tap.
		for (int i = 0; i < groups.size(); i++)
			list.expandGroup(i);
	}

	/**
	 * Rebuilds the whole header text from a fresh TotalUsage read; it runs on create and again
	 * after a reset so the cleared totals show.
	 */
	private void showTotalUsage() {
		int ms = Settings.getInstance().getMetric(this);
		TotalUsage usage = TotalUsage.getUsage(this);
		mHeader.setText(getString(R.string.distance) + ": " + usage.getDistanceStr(ms) + " "
				+ usage.getDistanceUnit(ms) + "\n" + getString(R.string.totalTime) + ": "
				+ usage.getTotalTimeStr() + "\n" + getString(R.string.callories) + ": "
				+ usage.getCalloriesStr() + Units.CALORIES);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.records_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the reset item is handled here; every item still goes to the superclass, whose
		// result is returned.
		if (item.getItemId() == R.id.resetTotalUsage) {
			TotalUsage.resetUsage(this);
			showTotalUsage();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Intent i = new Intent(this, WorkoutTabs.class);
		// groupPosition and childPosition index mRecords as built in onCreate; isRecord opens the
		// details in record mode.
		i.putExtra("workoutId", mRecords.get(groupPosition).get(childPosition).id);
		i.putExtra("isRecord", true);
		startActivity(i);
		return true;
	}
}
