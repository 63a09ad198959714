/*
 * Shows one saved workout in three tabs: details, map and graph, each an activity started from its
 * own intent. onCreate reads workoutId, isRecord, workoutsList and position from the launching
 * intent's extras and forwards all four only to the details tab. The map and graph intents carry
 * no extras. The launching intent must carry extras, because getExtras() is dereferenced directly.
 */
package com.weldenor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class WorkoutTabs extends TabActivity {
 
	private long workoutId;
	private boolean isRecord;
	private long[] workoutsList;
	private int position;
	
	/**
	 * Reused in turn for each tab's intent.
	 */
	private Intent i;
	
	
	/**
	 * Tags given to newTabSpec, usable with TabHost's by-tag selection.
	 */
	public static final String DETAILS_TAB = "DetailsTab";
    public static final String MAP_TAB = "MapTab";
    public static final String GRAPH_TAB = "GraphTab";
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost mTabHost = getTabHost();
		
		//get parameters from intent
        workoutId = getIntent().getExtras().getLong("workoutId");
        isRecord = getIntent().getExtras().getBoolean("isRecord");
        workoutsList = getIntent().getExtras().getLongArray("workoutsList");
        position = getIntent().getExtras().getInt("position");
        
        
        i = new Intent(this, WorkoutDetails.class);
		i.putExtra("workoutId",workoutId);
        i.putExtra("workoutsList",workoutsList);
        i.putExtra("isRecord",isRecord);
        i.putExtra("position", position);
		mTabHost.addTab(mTabHost.newTabSpec(DETAILS_TAB).setIndicator(getResources().getString(R.string.Details), getResources().getDrawable(R.drawable.details)).setContent(i));
		
		
		i = new Intent(this, WorkoutMap.class);
		mTabHost.addTab(mTabHost.newTabSpec(MAP_TAB).setIndicator(getResources().getString(R.string.Map), getResources().getDrawable(R.drawable.map)).setContent(i));
		
		i = new Intent(this, WorkoutGraph.class);
		mTabHost.addTab(mTabHost.newTabSpec(GRAPH_TAB).setIndicator(getResources().getString(R.string.Graph), getResources().getDrawable(R.drawable.graph)).setContent(i));
		
		
	}

}
