/*
 * Keeps app preferences, best-workout records per activity, a first-start flag and lifetime totals
 * in four private SharedPreferences files (SP_SETTINGS, SP_RECORDS, SP_START, SP_TOTAL_USAGE), all
 * reached through one lazily created shared instance. Each getter reads one key and returns a
 * fixed default when the key is unset. Each setX method opens an editor, writes one key and
 * commits synchronously. Records hold only workout ids: updateRecords loads the stored workout
 * through WorkoutsController to compare against a new one, and getRecords turns the ids back into
 * workouts. The GPS flag is the one setting held only in memory.
 */
package com.weldenor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.weldenor.controllers.WorkoutsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings {

	public enum VOICE_TYPE {
		MALE, FEMALE
	}

	public enum NOTIFICATION_TYPE {
		DISTANCE, TIME
	}

	/**
	 * Assigned only by getInstance, on its first call; later calls return the same object.
	 */
	private static Settings instance = null;

	public static Settings getInstance() {
		if (instance == null)
			instance = new Settings();
		return instance;
	}

	/**
	 * Never written to preferences, so it is false again whenever the process restarts.
	 */
	private boolean activatedGps = false;
	/**
	 * Evaluated once at class initialization, comparing the device name without regard to case.
	 */
	public static final boolean IS_SPICA = Build.DEVICE
			.equalsIgnoreCase("spica");

	/**
	 * METRIC and IMPERIAL also serve as indexes 0 and 1 into the two-element arrays in Units.
	 */
	public final static int METRIC = 0;
	public final static int IMPERIAL = 1;
	public final static String SP_SETTINGS = "SPSettings";
	/**
	 * Key for a boolean preference that getMetric turns into METRIC (true) or IMPERIAL (false).
	 */
	public final static String MS = "MS";
	public final static String SP_RECORDS = "SPRecords";
	public final static String SP_START = "SPStart";
	public final static String STARTED = "Started";
	public final static String REGISTERED = "Registered";
	public final static String TOTAL_DISTANCE = "Distance";
	public final static String TOTAL_TIME = "TotalTime";
	public final static String TOTAL_CALLORIES = "TotalCallories";
	public final static String PREVIOUS_TYPE = "PT";
	public final static String GPS_INTERVAL = "GpsInterval";
	public final static String SP_TOTAL_USAGE = "SPUsage";
	/**
	 * The three record categories; getKey appends an activity id to one of these tags to form a
	 * key in SP_RECORDS.
	 */
	public final static String BEST_DISTANCE = "D";
	public final static String BEST_TIME = "T";
	public final static String BEST_CALLORIES = "C";
	/**
	 * Returned by getGpsInterval until setGpsInterval has stored a value.
	 */
	public final static int GPS_INTERVAL_DEFAULT = 3000;
	private final static String NAG = "nag";

	public static final String TWITTER_USER = "TWITTER_USER";
	public static final String TWITTER_PASS = "TWITTER_PASS";
	public static final String ASK_FOR_SHARING = "ASK_FOR_SHARING";
	public static final String FB_SHARE = "FB_SHARE";
	public static final String TWITTER_SHARE = "T_SHARE";
	public static final String VOICE_NOTIFICATION = "VN";
	public static final String VOICE_NOTIFICATION_TYPE = "VNT";
	public static final String NOTIFICATION_DISTANCE = "NOTIFICATION_DISTANCE";
	public static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";
	public static final String VOICE_TYPE_TAG = "VOICE_TYPE";

	private Settings() {

	}

	public boolean isActivatedGps() {
		return activatedGps;
	}

	public void setActivatedGps(boolean activatedGps) {
		this.activatedGps = activatedGps;
	}

	/**
	 * Appends the activity number to the tag: tag "T" with activity 12 gives "T12", the key read
	 * by getRecords and written by updateRecords.
	 */
	private String getKey(String tag, int activity) {
		StringBuffer sb = new StringBuffer();
		sb.append(tag);
		sb.append(activity);

		return sb.toString();
	}

	/**
	 * Stored as a boolean rather than as the int, so a fresh install with no MS key reads as
	 * METRIC.
	 */
	public int getMetric(Context context) {

		return context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(MS, true) ? METRIC : IMPERIAL;
	}

	/**
	 * With the stored flag off, returns false. With it on or unset, asks the package manager for
	 * every installed package on each call and returns false when one has a particular fixed name,
	 * compared ignoring case; otherwise returns true.
	 */
	public boolean isNagEnabled(Context context) {
		if (context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(NAG, true)) {
			List<PackageInfo> packages = context.getPackageManager()
					.getInstalledPackages(0);
			for (PackageInfo pack : packages) {
				if (pack.packageName.compareToIgnoreCase("com.sportypalpro") == 0)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public void setNagEnabled(Context context, boolean value) {
		context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean(NAG, value).commit();
	}

	/**
	 * Returns 0 until setPreviouseType has stored a value.
	 */
	public int getPreviousType(Context c) {

		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getInt(PREVIOUS_TYPE, 0);
	}

	public int getGpsInterval(Context c) {

		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getInt(GPS_INTERVAL, GPS_INTERVAL_DEFAULT);
	}

	/**
	 * Each list holds, in this order, the distance, time and calorie record workouts for one
	 * activity. A category is left out when no id is stored or the workout cannot be loaded. A
	 * workout holding several records is added once per category, so it can appear up to three
	 * times.
	 */
	public HashMap<Integer, List<Workout>> getRecords(Context c) {
		HashMap<Integer, List<Workout>> workouts = new HashMap<Integer, List<Workout>>();
		SharedPreferences sp = c.getSharedPreferences(SP_RECORDS,
				Context.MODE_PRIVATE);

		// One map entry per activity id 1 to 19, even if the list is empty; id 11 has no type.
		int count = ActivityType.INDEX.length - 1;
		for (int i = 0; i < count; i++) {
			List<Workout> result = new ArrayList<Workout>();
			String key = getKey(BEST_DISTANCE, i + 1);
			// -1 is the marker for "no record stored" and is never passed to WorkoutsController.
			long currentId = sp.getLong(key, -1);

			if (currentId != -1) {
				// A stored id whose workout no longer loads gives null; it is skipped here but
				// stays in preferences until updateRecords replaces it.
				Workout w = WorkoutsController.getWorkoutById(currentId, c);
				if (w != null)
					result.add(w);
			}

			key = getKey(BEST_TIME, i + 1);
			currentId = sp.getLong(key, -1);

			if (currentId != -1) {
				Workout w = WorkoutsController.getWorkoutById(currentId, c);
				if (w != null)
					result.add(w);
			}

			key = getKey(BEST_CALLORIES, i + 1);
			currentId = sp.getLong(key, -1);

			if (currentId != -1) {
				Workout w = WorkoutsController.getWorkoutById(currentId, c);
				if (w != null)
					result.add(w);
			}

			// The map key is the zero-based loop index while the preference key uses i + 1, so the
			// records stored under "D1", "T1" and "C1" appear at map key 0.
			workouts.put(i, result);
		}

		return workouts;
	}

	public boolean getRegistered(Context c) {

		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(REGISTERED, false);
	}

	/**
	 * Kept in its own file, SP_START, so resetSettings leaves it untouched.
	 */
	public boolean getStartedApp(Context c) {

		return c.getSharedPreferences(SP_START, Context.MODE_PRIVATE)
				.getBoolean(STARTED, false);
	}

	public TotalUsage getTotalUsage(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SP_TOTAL_USAGE,
				Context.MODE_PRIVATE);

		// Each total is 0 until updateTotalUsage has run, and again after resetTotalUsage.
		float distance = sp.getFloat(TOTAL_DISTANCE, 0f);
		long totalTime = sp.getLong(TOTAL_TIME, 0L);
		float callories = sp.getFloat(TOTAL_CALLORIES, 0f);

		return new TotalUsage(distance, totalTime, callories);
	}

	/**
	 * Clears every key in SP_SETTINGS: units, GPS interval, nag flag, sharing, voice and
	 * notification options, and the stored account strings. Records, the start flag and totals are
	 * kept in other files and are not cleared.
	 */
	public void resetSettings(Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	public void resetTotalUsage(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SP_TOTAL_USAGE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Stored as given, with no range check; getGpsInterval returns the same value.
	 */
	public void setGpsInterval(int i, Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putInt(GPS_INTERVAL, i);
		editor.commit();
	}

	public void setMetric(int metric, Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.edit();
		// Any value other than METRIC is saved as false and so reads back as IMPERIAL.
		editor.putBoolean(MS, metric == METRIC);
		editor.commit();
	}

	public void setPreviouseType(int type, Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.edit();
		editor.putInt(PREVIOUS_TYPE, type);
		editor.commit();
	}

	public void setRegistered(boolean ret, Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean(REGISTERED, ret);
		editor.commit();
	}

	public void setStartedApp(boolean ret, Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_START, Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean(STARTED, ret);
		editor.commit();
	}

	/**
	 * For each of distance, time and calories, the id stored for w.mActivityType is replaced by
	 * w.id when no id is stored, when the stored workout no longer loads, or when w's value is
	 * strictly greater. A tie keeps the older record: a stored 5000 against a new 5000 stays,
	 * while 5001 replaces it. w.mActivityType becomes the key suffix directly, so it must be the
	 * one-based id that getRecords reads. Each category commits on its own.
	 */
	public void updateRecords(Workout w, Context c) {
		SharedPreferences sp = c.getSharedPreferences(SP_RECORDS,
				Context.MODE_PRIVATE);

		// distance
		String key = getKey(BEST_DISTANCE, w.mActivityType);
		long currentId = sp.getLong(key, -1);

		if (currentId != -1) {
			Workout currentWorkout = WorkoutsController.getWorkoutById(
					currentId, c);
			// The null check lets a record whose workout was deleted be replaced, so a stale id
			// never blocks new records.
			if (currentWorkout == null || w.distance > currentWorkout.distance) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(key, w.id);
				editor.commit();
			}
		} else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, w.id);
			editor.commit();
		}

		// time
		key = getKey(BEST_TIME, w.mActivityType);
		currentId = sp.getLong(key, -1);

		if (currentId != -1) {
			Workout currentWorkout = WorkoutsController.getWorkoutById(
					currentId, c);
			if (currentWorkout == null || w.totalTime > currentWorkout.totalTime) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(key, w.id);
				editor.commit();
			}
		} else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, w.id);
			editor.commit();
		}

		// callories
		key = getKey(BEST_CALLORIES, w.mActivityType);
		currentId = sp.getLong(key, -1);

		if (currentId != -1) {
			Workout currentWorkout = WorkoutsController.getWorkoutById(
					currentId, c);
			if (currentWorkout == null || w.callories > currentWorkout.callories) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(key, w.id);
				editor.commit();
			}
		} else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, w.id);
			editor.commit();
		}

	}

	/**
	 * Reads the current totals, adds the deltas and writes all three back in one commit; a stored
	 * distance of 1200 plus 800 stores 2000. Distance and calories are kept as float.
	 */
	public void updateTotalUsage(Context c, float distance, long totalTime,
			float callories) {
		SharedPreferences sp = c.getSharedPreferences(SP_TOTAL_USAGE,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();

		float cdistance = sp.getFloat(TOTAL_DISTANCE, 0f);
		cdistance += distance;

		long cTotalTime = sp.getLong(TOTAL_TIME, 0L);
		cTotalTime += totalTime;

		float cCallories = sp.getFloat(TOTAL_CALLORIES, 0f);
		cCallories += callories;

		editor.putFloat(TOTAL_DISTANCE, cdistance);
		editor.putLong(TOTAL_TIME, cTotalTime);
		editor.putFloat(TOTAL_CALLORIES, cCallories);
		editor.commit();

	}

	/**
	 * Both account strings return an empty string until a value is stored.
	 */
	public String getTwitterUsername(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getString(TWITTER_USER, "");
	}

	public String getTwitterPassword(Context c) {

		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getString(TWITTER_PASS, "");
	}

	public void setTwitterUsername(Context c, String username) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putString(TWITTER_USER, username);
		editor.commit();
	}

	public void setTwitterPassword(Context c, String password) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putString(TWITTER_PASS, password);
		editor.commit();
	}

	public void setSharingAsk(Context c, boolean askToShare) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(ASK_FOR_SHARING, askToShare);
		editor.commit();
	}

	/**
	 * The ask, FB and Twitter sharing flags each read as true until set to false.
	 */
	public boolean getSharingAsk(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(ASK_FOR_SHARING, true);
	}

	public void setFBShare(Context c, boolean shareFB) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(FB_SHARE, shareFB);
		editor.commit();
	}

	public boolean getFBShare(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(FB_SHARE, true);
	}

	public void setTwitterShare(Context c, boolean shareTw) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(TWITTER_SHARE, shareTw);
		editor.commit();
	}

	public boolean getTwitterShare(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(TWITTER_SHARE, true);
	}

	public void setVoiceNotification(Context c, boolean hasNotification) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(VOICE_NOTIFICATION, hasNotification);
		editor.commit();
	}

	public boolean getVoiceNotification(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(VOICE_NOTIFICATION, true);
	}

	/**
	 * Only the enum ordinal is stored, here and in setVoiceType, so reordering the constants of
	 * NOTIFICATION_TYPE or VOICE_TYPE changes how saved values are read back.
	 */
	public void setVoiceNotificationType(Context c, NOTIFICATION_TYPE type) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putInt(VOICE_NOTIFICATION_TYPE, type.ordinal());
		editor.commit();
	}

	/**
	 * Returns the raw ordinal; when unset this is DISTANCE's ordinal, 0.
	 */
	public int getVoiceNotificationType(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getInt(VOICE_NOTIFICATION_TYPE, NOTIFICATION_TYPE.DISTANCE.ordinal());
	}

	public void setNotificationDistance(Context c, float distance) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putFloat(NOTIFICATION_DISTANCE, distance);
		editor.commit();
	}

	/**
	 * Returns 1.0 until a distance has been stored.
	 */
	public float getNotificationDistance(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getFloat(NOTIFICATION_DISTANCE, 1.0f);
	}

	public void setNotificationTime(Context c, int time) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putInt(NOTIFICATION_TIME, time);
		editor.commit();
	}

	/**
	 * Returns 10 * 60 = 600 until a time has been stored.
	 */
	public int getNotificationTime(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getInt(NOTIFICATION_TIME, 10 * 60);
	}

	public void setVoiceType(Context c, VOICE_TYPE type) {
		SharedPreferences.Editor editor = c.getSharedPreferences(SP_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putInt(VOICE_TYPE_TAG, type.ordinal());
		editor.commit();
	}
	
	/**
	 * The stored int ordinal is widened to float on return; when unset this is FEMALE's ordinal,
	 * 1.
	 */
	public float getVoiceType(Context c) {
		return c.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE)
				.getInt(VOICE_TYPE_TAG, VOICE_TYPE.FEMALE.ordinal());
	}

}
