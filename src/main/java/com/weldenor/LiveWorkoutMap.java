/*
 * Full-screen map for a workout in progress that follows the shared CurrentWorkout singleton as an
 * Observer. On each update it rebuilds the track overlay from the workout's locations, centres the
 * map on the current location and shows one statistic in a rotating readout. The options menu
 * switches between map and satellite view, and between a three-stat cycle (distance, time, speed)
 * and a four-stat cycle (distance, time, pace, altitude). The observer is registered in onCreate
 * and removed in onDestroy.
 */
package com.weldenor;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;

import java.util.Observable;
import java.util.Observer;

public class LiveWorkoutMap extends MapActivity implements Observer {

	
	private MapView map;
	private WorkoutOvarlay track;
	private MapController mapController;
    private CurrentWorkout currentWorkout;
    private boolean showPace;
    private TextView mValue;
    private TextView mInfoType;
    private TextView mUnit;
    /**
     * Index of the statistic to show, taken modulo 3 or 4 depending on showPace.
     */
    private int currentInfo;
    /**
     * Unit-system index from Settings, used to index the Units arrays and passed to the workout
     * formatters.
     */
    private int ms;
    /**
     * Counts calls to displayStatsInfo so that currentInfo advances only on every second update.
     */
    private int changeRate;

    private final static int DISTANCE = 0;
    private final static int TOTAL_TIME = 1;
    private final static int AVG_SPEED = 2;
    /**
     * Shares slot 2 with AVG_SPEED, so pace takes the place of current speed in the four-stat
     * cycle.
     */
    private final static int PACE = 2;
    private final static int ALTITUDE = 3;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.active_workout_map);
		// Read only here, so a later change to the unit setting shows only after the activity is
		// created again.
		ms = Settings.getInstance().getMetric(this);
		this.map = (MapView) findViewById(R.id.live_map);
		map.setSatellite(false);
		mapController = map.getController();
		mapController.setZoom(16);
		map.setBuiltInZoomControls(true);
        currentWorkout = CurrentWorkout.getInstance();
        currentWorkout.addObserver(this);
        mValue = (TextView)findViewById(R.id.value);
        mInfoType = (TextView)findViewById(R.id.lblInfo);
        mUnit = (TextView)findViewById(R.id.unit);
	}

    /**
     * Picks the statistic from currentInfo modulo the cycle length. For example, currentInfo 5
     * shows current speed when showPace is false (5 % 3 = 2) and total time when it is true (5 % 4
     * = 1).
     */
    private void displayStatsInfo()
    {
    	if (!showPace) {
    		if (currentInfo % 3 ==  DISTANCE) {
    			mInfoType.setText(R.string.distance);
    			mValue.setText(currentWorkout.workout.getDistanceStr(ms));
    			mUnit.setText(currentWorkout.workout.getDistanceUnit(ms));
    		}
    		if (currentInfo % 3 == TOTAL_TIME) {
    			mInfoType.setText(R.string.totalTime);
    			mValue.setText(currentWorkout.workout.getTotalTimeStr());
    			mUnit.setText("");
    		}
    		if (currentInfo % 3 == AVG_SPEED) {
    			mInfoType.setText(R.string.curSpeed);
    			mValue.setText(currentWorkout.curSpeed.getCurrSpeedStr(ms));
    			mUnit.setText(Units.SPEED[ms]);
    		}
    	} else {
    		if (currentInfo % 4 == DISTANCE) {
    			mInfoType.setText(R.string.distance);
    			mValue.setText(currentWorkout.workout.getDistanceStr(ms));
    			mUnit.setText(currentWorkout.workout.getDistanceUnit(ms));
    		}
    		if (currentInfo % 4 == TOTAL_TIME) {
    			mInfoType.setText(R.string.totalTime);
    			mValue.setText(currentWorkout.workout.getTotalTimeStr());
    			mUnit.setText("");
    		}
    		if (currentInfo % 4 == PACE) {
    			mInfoType.setText(R.string.curPace);
    			mValue.setText(currentWorkout.curSpeed.getCurrPaceStr(ms));
    			mUnit.setText(Units.PACE[ms]);
    		}
    		if (currentInfo % 4 == ALTITUDE) {
    			mInfoType.setText(R.string.altitude);
    			mValue.setText(currentWorkout.getAltitudeStr(ms));
    			mUnit.setText(Units.ALTITUDE[ms]);
    		}
    	}
		// changeRate goes 1, 2, 3, 4 and currentInfo advances at 2 and 4, so each statistic stays
		// for two consecutive updates.
		changeRate++;
		if (changeRate % 2 == 0) {
			currentInfo++;
		}
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_map_menu, menu);
        return true;
    }
    
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        boolean flag;
	          flag = false;
        return flag;
    }
    
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Each menu title names the mode the next tap switches to, not the mode now shown.
        if(item.getItemId()==R.id.change_map_view)  {
        	if (map.isSatellite()) { 
        		item.setTitle(R.string.satelite_view);
        		item.setIcon(R.drawable.satelite);
        		map.setSatellite(false);
        	} else {
        		item.setTitle(R.string.map_view);
        		item.setIcon(R.drawable.map_view);
        		map.setSatellite(true);
        	} 
        }
        if(item.getItemId()==R.id.change_stat_view)  {
        	// currentInfo is kept when the cycle length changes, so the statistic shown may jump
        	// to a different one.
        	if (showPace) {
        		item.setTitle(R.string.altitude_view);
        		showPace = false;
        	} else {
        		item.setTitle(R.string.distance_view);
        		showPace = true;
        	}
        }

        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the singleton would go on calling update on a destroyed activity and its
		// views.
		currentWorkout.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		  // The overlay is rebuilt from the whole location list on every update, and the list is
		  // cleared first so only one track is drawn.
		  track = new WorkoutOvarlay(currentWorkout.workout.locations);
	      map.getOverlays().clear();
	      map.getOverlays().add(track);
	      mapController.animateTo(currentWorkout.myLoc.getPoint());
	      displayStatsInfo();
	}
	
}
