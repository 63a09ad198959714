/*
 * Holds one workout's stored figures (distance, seconds, calories, sent and active flags) and its
 * recorded locations, and turns them into display values. Speed, pace and distance conversions
 * scale the raw distance/totalTime figures by Units tables indexed by the unit-system argument.
 * The two-argument constructor starts a new, unsaved workout and fixes a per-activity calorie
 * coefficient from the user's weight, which calculateCalories later combines with the average
 * speed and elapsed time. SPdbAdapter builds instances with the no-argument constructor when
 * reading rows. It uses saveProgress to know how many locations have already been written.
 */
package com.weldenor.model;

import android.content.Context;

import com.weldenor.controllers.MyLocationsController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class Workout {
	public long id;
	public int mActivityType;
	public long date;
	public double distance;
	public int totalTime;
	public double callories;
	public boolean isSended;
	public boolean isActive;
	/**
	 * Count of leading entries of locations already inserted into the locations table;
	 * SPdbAdapter.saveWorkout inserts only from this index onward and then advances it.
	 */
	public int saveProgress;
	/**
	 * Set only by the two-argument constructor and only for activity types below 5; otherwise it
	 * stays 0, and calculateCalories then yields 0.
	 */
	private double caloriesCoefficient;
	/**
	 * Null after the no-argument constructor until loadLocations assigns it.
	 */
	public List<MyLocation> locations;
	
	public boolean isSaved;
	public String email;
	
	public static final int DISTANCE_RECORD = 1;
	public static final int TIME_RECORD = 2;
	public static final int CALLORIES_RECORD = 3;
	
	
	public Workout()        
	{
		
	}
	
	public Workout(int activityType, double weight)
	{
		// -1 is never an autoincrement row id, so it marks a workout with no database row yet.
		this.id = -1;
		this.distance = 0;
		this.totalTime = 0;
		this.callories = 0;
		this.mActivityType = activityType;
		// Types 1 to 4 read table entries 0 to 3, and the entry is scaled by weight.
		if (activityType < 5)
			caloriesCoefficient = Units.CALORIES_COEFICIENT[activityType - 1] * weight;
		locations = new ArrayList<MyLocation>();	
		isActive = true;
		isSaved = false;		
		saveProgress = 0;
	}
	
	/**
	 * Pace is 60 divided by speed in the chosen units, e.g. a speed of 12 gives 5.0. A zero speed
	 * returns 0 instead of dividing by zero.
	 */
	public double getAvgPace(int metric)
	{
		double speed = getAvgSpeed(metric);
		if (speed > 0)
			return  60 / speed;
		else return 0;
	}
	
	public String getAvgPaceStr(int metric)
	{
		return String.format("%.2f", getAvgPace(metric));
	}
	
	/**
	 * Raw ratio of stored distance to stored seconds, with no unit conversion; 0 when no time has
	 * elapsed.
	 */
	public double getAvgSpeed()
	{
		if (totalTime != 0)
			return (distance/totalTime);
		else
			return 0;
	}
	
	/**
	 * Applies MS_KM_RATIO to the raw ratio, then the KM_TO_MILES factor for the given unit system;
	 * 0 when totalTime is 0.
	 */
	public double getAvgSpeed(int metric)
	{
		if (totalTime != 0)		
		return (((distance/totalTime )* Units.MS_KM_RATIO) * Units.KM_TO_MILES[metric]);		
		else
			return 0;
	}
	
	/**
	 * Same as getAvgSpeed(int) without the unit-system factor; calculateCalories relies on this
	 * value.
	 */
	public double getAvgSpeedKMH()
	{
		if (totalTime != 0)		
		return (((distance/totalTime )* Units.MS_KM_RATIO));		
		else
			return 0;
	}
	
	public double getDistanceKM(int metric)
	{
		return (distance*Units.METER_TO_YARD[metric]/Units.MY_TO_KM[metric]);
	}
	
	public String getDistanceStr(int metric)
	{
		return String.format("%.2f", getDistance(metric));
	}
	
	public String getAvgSpeedStr(int metric)
	{
		return String.format("%.2f", getAvgSpeed(metric));
	}
	
	
	/**
	 * Imperial multiplies by the METER_TO_MILES entry. Otherwise distances below the MY_TO_KM
	 * entry come back unchanged, and larger ones are divided by it. With an entry of 1000, 850
	 * stays 850 and 2500 becomes 2.5.
	 */
	public double getDistance(int metric)
	{		
		if (metric == Settings.IMPERIAL)
			return distance *Units.METER_TO_MILES[metric];
		else if  (distance < Units.MY_TO_KM[metric])
			return distance;
		else
			return distance/Units.MY_TO_KM[metric];
	}
	
	/**
	 * Picks the large-unit label for imperial. Otherwise it picks the small-unit label while
	 * distance times the METER_TO_YARD entry is below the MY_TO_KM entry.
	 */
	public String getDistanceUnit(int metric)
	{
		String res;
		if (metric == Settings.IMPERIAL)
			res = Units.DISTANCE_KM[metric];
		else if (distance*Units.METER_TO_YARD[metric] < Units.MY_TO_KM[metric])
			res = Units.DISTANCE[metric];
		else
			res = Units.DISTANCE_KM[metric];
		return res;
	}
	
	public String getCalloriesStr()
	{
		return String.format("%.2f", callories);
	}
	
	public String getDateStr()
	{
		// date holds epoch milliseconds; DateFormat.format accepts the boxed long as a Number and
		// uses the default locale.
		return DateFormat.getDateInstance().format(date);
	}
	
	public String getTimeStr()
	{
		return DateFormat.getTimeInstance().format(date);
	}
	
	public String getWorkoutTypeStr(Context context)
	{
		// Maps mActivityType through ActivityType.INDEX to a position in the localized names
		// array.
		return ActivityType.getType(context)[ActivityType.INDEX[mActivityType]];			
	}
	
	public String getTotalTimeStr()
	{		
		
		// Example: 3725 seconds gives 1 hour, 2 minutes, 5 seconds, printed as 01:02:05. Hours are
		// not wrapped, so long workouts print more than two hour digits.
		int hours = totalTime/3600;
		int minutes = (totalTime / 60) % 60;
		int seconds = totalTime % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}	

	public void calculateCalories()
	{	
		// Coefficient times speed from getAvgSpeedKMH times elapsed minutes. E.g. coefficient 2,
		// speed 10 and 1800 seconds give 2 * 10 * 1800 / 60 = 600.
		callories = caloriesCoefficient * getAvgSpeedKMH() * totalTime/60;		
	}
	
	public void loadLocations(Context context)
	{
		// Replaces the list with the rows stored under id, so id must already be a stored workout
		// row id.
		locations = MyLocationsController.getLocationsByWorkoutId(id, context);
	}

}
