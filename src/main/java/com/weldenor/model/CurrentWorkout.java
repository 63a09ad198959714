/*
 * Tracks the workout in progress. Each accepted fix is appended, distance, moving time, calories
 * and the speed queue are updated from consecutive non-paused fixes, and observers are notified.
 * One shared instance exists, and each getNewInstance call replaces it.
 */
package com.weldenor.model;

import android.content.Context;
import android.location.Location;

import com.weldenor.providers.SPdbAdapter;

import java.util.Observable;
import java.util.Observer;

public class CurrentWorkout extends Observable {

  private Context appContext;

  private SPdbAdapter dbAdapter;
  
  private double distanceTemp;
  private long totalTimeTemp;
  private double calloriesTemp;
  
  private long totalTimeMS;

  public MyLocation myLoc;
  private Location curLoc;
  private Location prevLoc;

  private long date;
  public Workout workout;
  public SpeedQueue curSpeed;

  private static CurrentWorkout instance;

  /**
   * Returns null until getNewInstance has been called at least once.
   */
  public static CurrentWorkout getInstance() {
    return instance;
  }

  public static CurrentWorkout getNewInstance(int activity, double weight, Context c) {
    instance = new CurrentWorkout(activity, weight, c);
    return instance;
  }

  private CurrentWorkout(int activity, double weight, Context c) {
    // The workout stores the activity shifted up by one, while the speed queue gets it unshifted.
    workout = new Workout(activity + 1, weight);
    curSpeed = new SpeedQueue(activity);
    appContext = c;
    
    distanceTemp = 0d;
    totalTimeTemp = 0;
    calloriesTemp = 0d;
    
    totalTimeMS = 0;
  }

  @Override
  public synchronized void addObserver(Observer observer) {
    super.addObserver(observer);
  }

  public double getAltitude(int unitSystem) {
    return curLoc != null ? curLoc.getAltitude() *
        Units.METER_TO_FEET[unitSystem] : 0;
  }

  public String getAltitudeStr(int unitSystem) {
    return String.format("%.2f", getAltitude(unitSystem));
  }

  public void saveWorkout() {
    dbAdapter = new SPdbAdapter(appContext);
    dbAdapter.open();

    workout.date = date;
    
    // The first save inserts the workout and adds its full totals to usage. Later saves update it
    // and add only the growth since the last save; for example, saving at 2000 m and then at 3500
    // m adds 1500 m.
    if (!workout.isSaved) {
      workout.isSaved = true;
      workout.id = dbAdapter.addWorkout(workout);
      TotalUsage.updateUsage(appContext, workout.distance,
          workout.totalTime, workout.callories);
    } else {
      dbAdapter.saveWorkout(workout);
      TotalUsage.updateUsage(appContext, workout.distance - distanceTemp,
          workout.totalTime - totalTimeTemp, workout.callories - calloriesTemp);
    }

    dbAdapter.close();
    
    // Remembers what has already been counted, so the next save adds only the difference.
    distanceTemp = workout.distance;
    totalTimeTemp = workout.totalTime;
    calloriesTemp = workout.callories;
    
    Settings.getInstance().updateRecords(workout, appContext);
  }

  public void updateLocation(Location l,
      boolean isPause, boolean isCheckpoint) {

    // A fix with a latitude or longitude of exactly zero is dropped without notifying observers.
    if (l.getLatitude() == 0 || l.getLongitude() == 0)
      return;

    prevLoc = curLoc;
    curLoc = l;

    if (workout.locations.isEmpty())
      date = System.currentTimeMillis();

    myLoc = new MyLocation(l, isCheckpoint, isPause);
    workout.locations.add(myLoc);

    if (prevLoc != null && !isPause) {
      workout.distance += curLoc.distanceTo(prevLoc);
      long tMS = curLoc.getTime() - prevLoc.getTime();
      if (Settings.IS_SPICA) {
        tMS *= 1000;
      }
      totalTimeMS += tMS;

      workout.totalTime = (int)(totalTimeMS / 1000);
      workout.calculateCalories();
      curSpeed.addSpeedPoint(new SpeedPoint(workout.distance, workout.totalTime));
    }
    else if (isPause) {
      // Clearing curLoc leaves the next fix with no previous location, so the gap across a pause
      // adds no distance or time. Altitude also reads 0 meanwhile.
      curLoc = null;
    }

    setChanged();
    notifyObservers();
  }

}
