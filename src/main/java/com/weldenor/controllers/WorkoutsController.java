/*
 * Reads, updates, deletes and uploads workouts held in the local database, and supplies a
 * comparator for ordering them. Each database method opens a new adapter in the static dbAdapter
 * field, makes one call and closes it. Before deleting, a workout is checked against the records
 * kept in Settings. A record holder is only marked inactive so it stays stored, while any other
 * workout is removed. uploadWorkout adds the user's email and stored locations, sends the workout
 * gzip-compressed, marks it sent and saves it, then shows a NagDialog on the UI thread.
 */
package com.weldenor.controllers;

import android.app.Activity;
import android.content.Context;

import com.weldenor.model.Settings;
import com.weldenor.model.Workout;
import com.weldenor.model.WorkoutUploadResponse;
import com.weldenor.providers.SPdbAdapter;
import com.weldenor.view.NagDialog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WorkoutsController {

	/**
	 * Sort keys shared with WorkoutsListAdapter, which uses the same value to choose the metric
	 * each row displays.
	 */
	public static final int BY_DATE = 0;
	public static final int BY_DISTANCE = 1;
	public static final int BY_TIME = 2;
	public static final int BY_AVG_SPEED = 3;
	public static final int BY_AVG_PACE = 4;
	public static final int BY_CALLORIES = 5;
	public static final int BY_TYPE = 6;
	
	private static SPdbAdapter dbAdapter;

	/**
	 * Orders workouts largest first for every key, so the newest, longest or highest-calorie
	 * workout comes first.
	 */
	public static class WorkoutsComparator implements Comparator<Workout> {
		
		int sortType;
		
		public WorkoutsComparator(int sortType) {
			this.sortType = sortType;
		}
		
		@Override
		public int compare(Workout w1, Workout w2) {
			// Example for BY_DISTANCE: w1 is 5 and w2 is 8, so the result is 1 and w2 sorts ahead.
			// BY_AVG_SPEED and BY_AVG_PACE both order by getAvgSpeed.
			int res = -1;
			if(sortType == BY_DATE) {
				if(w1.date < w2.date)
					res = 1;
				else
				if(w1.date == w2.date)
					res = 0;
				else
					res = -1;
			}
			else
			if(sortType == BY_DISTANCE) {
				if(w1.distance < w2.distance)
					res = 1;
				else
				if(w1.distance > w2.distance)
					res = -1;
				else
					res = 0;
			}
			else
			if(sortType == BY_TIME) {
				if(w1.totalTime < w2.totalTime)
					res = 1;
				else
				if(w1.totalTime == w2.totalTime)
					res = 0;
				else
					res = -1;
			}
			else
			if(sortType == BY_AVG_SPEED || sortType == BY_AVG_PACE) {
				if(w1.getAvgSpeed() < w2.getAvgSpeed())
					res = 1;
				else
				if(w1.getAvgSpeed() > w2.getAvgSpeed())
					res = -1;
				else
					res = 0;
			}
			else
			if(sortType == BY_CALLORIES) {
				if(w1.callories < w2.callories)
					res = 1;
				else
				if(w1.callories > w2.callories)
					res = -1;
				else
					res = 0;
			}
			else
			if(sortType == BY_TYPE) {
				if(w1.mActivityType < w2.mActivityType)
					res = 1;
				else
				if(w1.mActivityType == w2.mActivityType)
					res = 0;
				else
					res = -1;
			}
			return res;
		}
	}
	
	public static void deleteWorkout(Workout w, Context context) {
		// Checked before the adapter is opened because it reads from Settings, not from this
		// adapter.
		boolean isRecord = isRecord(w, context);
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		if(isRecord) {
			// A record keeps its row with isActive false, so the records in Settings still point
			// at stored data.
			w.isActive = false;
			dbAdapter.updateWorkout(w);
		}
		else
			dbAdapter.deleteWorkout(w);
		dbAdapter.close();
	}

	public static void deleteWorkout(int workoutId, Context context) {
		Workout w = getWorkoutById(workoutId, context);
		deleteWorkout(w, context);
	}

	public static Workout getWorkoutById(long id, Context context) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		Workout w = dbAdapter.fetchWorkoutById(id);
		dbAdapter.close();
		return w;
	}

	public static List<Workout> getWorkouts(Context context) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		List<Workout> res = dbAdapter.fetchWorkouts();
		dbAdapter.close();
		return res;
	}
	
	public static List<Workout> getRides(Context context) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		List<Workout> res = dbAdapter.fetchRides();
		dbAdapter.close();
		return res;
	}

	
	/**
	 * Walks record lists under keys 0 to size-1, so the map's keys must be contiguous from 0. A
	 * match is by id, not by object identity, and the method returns on the first one.
	 */
	public static boolean isRecord(Workout w, Context context) {
		boolean res = false;
		Settings settings = Settings.getInstance();
		HashMap<Integer, List<Workout>> records = settings.getRecords(context);
		int typesCount = records.size();
		for(int i = 0; i < typesCount; i++) {
			List<Workout> typeRecords = records.get(i);
				Iterator<Workout> it = typeRecords.iterator();
				while(it.hasNext()) {
					Workout cur = it.next();
					if(cur.id == w.id) {
						res = true;
						return res;
					}
				}
		}
		return res;
	}
	public static void updateWorkout(Workout w, Context context){
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		dbAdapter.updateWorkout(w);
		dbAdapter.close();
	}
	
	public static WorkoutUploadResponse uploadWorkout(Workout w, final Activity activity) throws UploadController.UploadException {
		// Needs a stored user profile. Locations are loaded fresh from storage, not taken from the
		// passed object.
		w.email = UserInfoController.getUserInfo(activity).email;
		w.locations = MyLocationsController.getLocationsByWorkoutId(w.id, activity);
		String workoutXml = XMLController.workoutDataXML(w, activity.getPackageManager());
		UploadController uploader = new UploadController(UploadController.WORKOUT_UPLOAD);
		// Only an UploadException skips the marking below. A null response for a non-200 status
		// still reaches it.
		WorkoutUploadResponse resp = uploader.sendDataGZIP(workoutXml);
		w.isSended = true;
		updateWorkout(w, activity);
		// Runs on an upload thread, which has no Looper: the nag is built and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				NagDialog nag = new NagDialog(activity);
				nag.show();
			}
		});
		return resp;
	}
	
}
