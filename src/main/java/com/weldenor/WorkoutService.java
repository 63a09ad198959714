/*
 * Records a workout from GPS fixes inside a bound service. A client binds, gets the service from
 * WorkoutBinder, calls registerCallback, and then calls initializeGPS, which requests updates and
 * creates the CurrentWorkout. The first fix moves the state to READY through the callback, and the
 * client then calls startWorkout. pauseWorkout and continueWorkout only flip a flag that the
 * location listener reads on the next fix, and endWorkout stops the updates. Saves run on worker
 * threads, and a Handler hands the results back to the listeners on the thread that created the
 * service.
 */
package com.weldenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.DistanceVoiceNotifications;
import com.weldenor.model.Settings;
import com.weldenor.model.TimeVoiceNotification;
import com.weldenor.model.VoiceNotification;
import com.weldenor.util.TextToSpeechVoicePlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WorkoutService extends Service {

	/**
	 * Found by reflection in onCreate. They stay null below SDK level 5 or when the lookup fails,
	 * and then startWorkout and stopForeground() fall back to setForeground.
	 */
	private Method startForeground;
	private Method stopForeground;
	
	private final IBinder mWorkoutBinder = new WorkoutBinder();
	private LocationManager mLocationManager;

	private CurrentWorkout mCurrentWorkout;
	private WorkoutState mWorkoutState;

	/**
	 * mIsPause is set by the client. mPauseFlag records that the listener has already stored a
	 * point for the current pause, so each pause stores at most one fix.
	 */
	private boolean mIsPause;
	private boolean mPauseFlag;

	private Notification notification;
	private PendingIntent contentIntent;

	private VoiceNotification mVoiceNotification;
	private TextToSpeechVoicePlayer mTtsVoicePlayer;

	private static final int AUTO_SAVE_POINTS = 100;

	/**
	 * Counts stored points since the service was created and is never reset. Autosave triggers
	 * when it crosses a multiple of AUTO_SAVE_POINTS.
	 */
	private int mAutosavePoints;

	/**
	 * GPS updates arrive at most every 3000 ms, and a distance of 0 means no movement is required.
	 */
	private static final long MIN_TIME = 3000;
	private static final float MIN_DISTANCE = 0;

	private int mActivity;

	private ArrayList<IWorkoutListener> mWorkoutListeners = new ArrayList<IWorkoutListener>();

	/**
	 * Values for Message.what, which tell mSaveHandler which listener callback to run.
	 */
	private static final int AUTO_SAVE = 1;
	private static final int END_SAVE = 0;

	/**
	 * run is synchronized on this Runnable instance, so overlapping autosave threads save one
	 * after another. mSaveTask locks its own instance, not this one.
	 */
	private Runnable mAutoSaveTask = new Runnable() {

		public synchronized void run() {
			mCurrentWorkout.saveWorkout();

			// Posting to the handler moves the onAutoSaved calls off the save thread.
			mSaveHandler.sendEmptyMessage(AUTO_SAVE);
		}
	};

	private Runnable mSaveTask = new Runnable() {

		public synchronized void run() {
			mCurrentWorkout.saveWorkout();

			mSaveHandler.sendEmptyMessage(END_SAVE);
		}

	};

	public enum WorkoutState {
		INITIALIZING_GPS, // the workout was created, the service is
		// still obtaining GPS signal.
		READY, // workout is ready to be started
		ACTIVE, // the workout has started
		ENDED; // the workout has ended
	}

	public class WorkoutBinder extends Binder {
		WorkoutService getService() {
			return WorkoutService.this;
		}
	}

	public interface ICallback {
		public void stateChanged(WorkoutState state);
	}

	private ICallback mWorkoutServiceCallback;

	private LocationListener mGPSLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			// The first fix is used only to signal READY and is not stored, whatever its accuracy.
			// The callback must already be registered, because it is called without a check.
			if (mWorkoutState == WorkoutState.INITIALIZING_GPS) {
				mWorkoutState = WorkoutState.READY;
				mWorkoutServiceCallback.stateChanged(mWorkoutState);
			} else {
				// ignore inaccurate fixes
				if (location.getAccuracy() > 50)
					return;
				

				if (mWorkoutState == WorkoutState.ACTIVE) {
					int pointsBefore = mAutosavePoints;
					// While paused, only the first accepted fix is stored, marked as paused.
					// Current speed is reset so it does not keep the last moving value.
					if (mIsPause) {
						if (!mPauseFlag) {
							mCurrentWorkout.updateLocation(location, mIsPause, false);
							mAutosavePoints++;
							mCurrentWorkout.curSpeed.reset();

							mPauseFlag = true;
						}
					} else {
						
						// if returning from pause add pause start location 
						if (mPauseFlag) {
							// On resume the same location is stored twice, once marked paused and
							// once normally below.
							mCurrentWorkout.updateLocation(location, true, false);
							mAutosavePoints++;
							mPauseFlag = false;
						}
												
						mCurrentWorkout.updateLocation(location, mIsPause, false);
						mAutosavePoints++;
						
						// Listeners hear only about unpaused fixes.
						for(IWorkoutListener workoutListener : mWorkoutListeners){
							workoutListener.onStateChanged(mCurrentWorkout);
						}
					}

					// Saves when the count reaches or passes a multiple, as a resume counts two points;
					// pause fixes that recorded nothing save nothing.
					if (mAutosavePoints / AUTO_SAVE_POINTS > pointsBefore / AUTO_SAVE_POINTS) {
						Thread saveThread = new Thread(mAutoSaveTask);
						saveThread.start();

					}
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
	
	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the service, and
	 * listener callbacks run there.
	 */
	private Handler mSaveHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == END_SAVE){
                for(IWorkoutListener workoutListener : mWorkoutListeners){
                    workoutListener.onSaved(mCurrentWorkout);
                }
            }
            if(msg.what == AUTO_SAVE){
                for(IWorkoutListener workoutListener : mWorkoutListeners){
                    workoutListener.onAutoSaved(mCurrentWorkout);
                }
                
            }
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		return mWorkoutBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mAutosavePoints = 0;
		
		// Built once and reused. The ongoing and no-clear flags keep it in the status bar until it
		// is cancelled.
		notification = new Notification(R.drawable.icon, null,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		CharSequence contentTitle = getText(R.string.app_name);
		
        Intent intent = new Intent("android.intent.action.GOAL_START");
		// onCreate runs before initializeGPS, so mActivity still holds its default 0 here.
		intent.putExtra("wt", mActivity);

 		contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		notification.setLatestEventInfo(this, contentTitle,
				getText(R.string.notification_message), contentIntent);
		
		// The foreground methods are looked up by name only when the platform level is 5 or
		// higher.
		if (android.os.Build.VERSION.SDK_INT >= 5) {
		    try {
				startForeground = getClass().getMethod("startForeground",
				        int.class, Notification.class);
		        stopForeground = getClass().getMethod("stopForeground",
		                boolean.class);
		    } catch (NoSuchMethodException ex) {
		    	ex.printStackTrace();
		    }
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("Service: ", "Service start");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown stops GPS, cancels every notification this app posted, releases speech and
		// leaves the foreground.
		mLocationManager.removeUpdates(mGPSLocationListener);
		
		NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NM.cancelAll();
		mTtsVoicePlayer.release();
		stopForeground();
		
	}

	public void initializeGPS(int activity,
			double weight, Context ctx) {
		Log.i("Service: ", "Initialize gps");
		// The state is set before updates are requested, so the first fix is seen as
		// INITIALIZING_GPS.
		mWorkoutState = WorkoutState.INITIALIZING_GPS;
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				MIN_TIME, MIN_DISTANCE, mGPSLocationListener);
		// Each call replaces the current workout with a fresh instance.
		mCurrentWorkout = CurrentWorkout.getNewInstance(activity, weight,
				ctx);
		mActivity = activity;
		// The notification's tap now carries this workout's type.
		PendingIntent.getActivity(this, 0, new Intent("android.intent.action.GOAL_START").putExtra("wt", mActivity),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Runs after mCurrentWorkout exists, because the voice notification observes it.
		initVoiceNotifications();
	}

	/**
	 * Always releases any earlier player and creates a new one, even when voice is off. A stored
	 * type equal to the DISTANCE ordinal picks distance announcements, and any other value picks
	 * time announcements.
	 */
	private void initVoiceNotifications() {
		Settings settings = Settings.getInstance();

		if (mTtsVoicePlayer != null)
			mTtsVoicePlayer.release();
		mTtsVoicePlayer = new TextToSpeechVoicePlayer(this);
		if (settings.getVoiceNotification(this)) {
			if (settings.getVoiceNotificationType(this) == Settings.NOTIFICATION_TYPE.DISTANCE.ordinal()) {
				mVoiceNotification = new DistanceVoiceNotifications(
						mTtsVoicePlayer, mCurrentWorkout,
						settings.getNotificationDistance(this), settings
								.getMetric(this));
			} else {
				mVoiceNotification = new TimeVoiceNotification(
						mTtsVoicePlayer, mCurrentWorkout,
						settings.getNotificationTime(this), settings
								.getMetric(this));
			}

			mCurrentWorkout.addObserver(mVoiceNotification);
		}

	}

	/**
	 * Invocation errors are only logged, and the method goes on to post the notification, set
	 * ACTIVE, notify the callback and clear the pause flag.
	 */
	public void startWorkout() {
	//on android 2.x and above
	    if (startForeground != null) {
	        try {
	        	startForeground.invoke(this, R.string.app_name,
	                    notification);
	        } catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        } catch (IllegalAccessException e) {
	        	e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            Log.e("Workout service", "Error starting foreground (SDK 5+)",
	                    e);
	        }
	    } else {
		//on pre android 2.x
	        setForeground(true);
	    }

		showNotification();
		mWorkoutState = WorkoutState.ACTIVE;
		mWorkoutServiceCallback.stateChanged(mWorkoutState);
		mIsPause = false;
	}
	
	private void stopForeground() {
	    if (stopForeground != null) {
	        try {
	            // true also removes the foreground notification.
	            stopForeground.invoke(this, true);
	        } catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        } catch (IllegalAccessException e) {
	        	e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            Log.e("Workout service",
	                    "Error stopping foreground (SDK 5+)", e);
	        }
	    } else {
	        setForeground(false);
	    }
	}

	/**
	 * Takes effect only when the next accepted fix arrives.
	 */
	public void continueWorkout() {
		mIsPause = false;
	}

	public void pauseWorkout() {
		mIsPause = true;
	}

	/**
	 * Returns true only when at least two locations were stored, telling the caller whether the
	 * track has a usable shape.
	 */
	public boolean endWorkout() {
		mWorkoutState = WorkoutState.ENDED;
		mLocationManager.removeUpdates(mGPSLocationListener);
		stopForeground();
		return mCurrentWorkout.workout.locations.size() > 1;
	}

	public void saveWorkout() {
		// Completion reaches listeners as onSaved through mSaveHandler.
		Thread t = new Thread(mSaveTask);
		t.start();

	}
	
	/**
	 * Holds a single callback, and a later call replaces the earlier one.
	 */
	public void registerCallback(ICallback cb) {
		mWorkoutServiceCallback = cb;
	}
	
	/**
	 * Duplicates are not checked, so adding the same listener twice calls it twice.
	 */
	public void addWorkoutListener(IWorkoutListener workoutListener){
		mWorkoutListeners.add(workoutListener);
	}

	public void showNotification() {
		NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// contentIntent is assigned in onCreate, so the notification is posted whenever the
		// service has been created.
		if (contentIntent != null) {
			NM.notify(R.string.app_name, notification);
		}
	}
	
	public boolean isGpsEnabled(){
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
}
