/*
 * Runs one live workout screen from GPS start-up to the end of sharing. onCreate builds the tabs
 * and starts and binds WorkoutService. The connection callback registers listeners and shows
 * either a GPS wait dialog or a no-GPS prompt. The Start button then toggles start, pause and
 * continue, and End leads through save, an optional upload and optional Facebook and Twitter posts
 * before finish. Slow steps run on worker threads and report back through Handlers created on the
 * UI thread. Shared fields carry results between steps: mWorkout is set on save, and
 * mWorkoutUploadResponse on upload, for the share runnables.
 */
package com.weldenor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldenor.controllers.FacebookShare;
import com.weldenor.controllers.TwitterShare;
import com.weldenor.controllers.UploadController;
import com.weldenor.controllers.UserInfoController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.ActivityType;
import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.Workout;
import com.weldenor.model.WorkoutUploadResponse;

/**
 * Acts as its own TabContentFactory, so the details tab gets its view from createTabContent while
 * the map tab is filled from an Intent.
 */
public class ActiveWorkout extends TabActivity implements TabHost.TabContentFactory {
	
	/**
	 * Tab tags: DETAILS_TAB is matched in createTabContent and used to switch back from the map,
	 * and MAP_TAB is checked by the tab-change listener.
	 */
	public static final String DETAILS_TAB = "DetailsTab";
	public static final String MAP_TAB = "MapTab";
	
	/**
	 * Null until onServiceConnected runs, which is why finish and onDestroy test it before
	 * unbinding.
	 */
	private WorkoutService mWorkoutService;
	
	/**
	 * Dialog ids for showDialog and dismissDialog, resolved in onCreateDialog; each id must stay
	 * distinct or the wrong dialog is built or reused.
	 */
	private static final int END_WORKOUT = 0;
	private static final int SAVE_WORKOUT = 1;
	private static final int INITIALIZE_GPS = 2;
	private static final int UPLOAD_WORKOUT = 3;
	private static final int PROGRESS_DIALOG = 4;
	private static final int ENABLE_GPS = 5;
	private static final int SHARE_DIALOG = 6;
	private static final int USER_PASS_DIALOG = 7;
	private static final int TWITTER_PROGRESS_DIALOG = 9;
	private static final int CANT_DISPLAY_MAP_DIALOG = 10;
	private static final int NO_GPS = 11;
	
	/**
	 * Set on the first Start press; it tells start from continue and gates the back key and the
	 * map tab.
	 */
	private boolean mWorkoutStarted;
	
	/**
	 * Read from the launching Intent's "wt" extra and handed to initializeGPS.
	 */
	private int mActivityType;
	
	/**
	 * Clock bookkeeping in elapsedRealtime milliseconds: start at 10,000, pause at 70,000 and
	 * continue at 100,000 give mPauseTotal 30,000, so at 130,000 mRunningTotal is 130,000 - 10,000
	 * - 30,000 = 90,000.
	 */
	private long mStartTime;
	private long mPauseTime;
	private long mRunningTotal;
	private long mPauseTotal;
	
	private TextSwitcher distanceText;
	private TextSwitcher curSpeedText;
	private TextSwitcher avgSpeedText;
	private TextSwitcher calloriesText;
	private TextSwitcher altitudeText;
	private TextSwitcher curPaceText;
	private TextSwitcher avgPaceText;
	
	private TextView tvTime;
	private TextView tvDistanceUnit;
	private TextView tvAvgSpeedUnit;
	private TextView tvCurSpeedUnit;
	private TextView tvAltitudeUnit;
	private TextView tvAvgPaceUnit;
	private TextView tvCurPaceUnit;

	
	/**
	 * Written by the upload thread on failure and shown in a toast by mEndUploadTask.
	 */
	protected String errorMessage;
	
	private String timeString;
	
	/**
	 * True while the ViewFlipper shows its first child; onMenuItemSelected flips it together with
	 * the view.
	 */
	private boolean distanceView;
	
	private View detailsView;
	
	private Button btnStart;
	private Button btnEnd;
	
	private Workout mWorkout;

	/**
	 * Filled by the upload thread; the share runnables read its workout id and URL. The share
	 * dialog is only reached after a successful upload.
	 */
	private WorkoutUploadResponse mWorkoutUploadResponse;
	
	private ViewFlipper statViews;
	
	/**
	 * Both Handlers are created in onCreate, so they post to the UI thread; uploadHandler carries
	 * the upload result back there.
	 */
	private Handler timerHandler;
	
	private Handler uploadHandler;
	
	/**
	 * Written on the upload thread just before mEndUploadTask is posted, which then reads it.
	 */
	private boolean uploadOK;
	
	/**
	 * Start from Settings when the share dialog is built, follow the checkboxes, and are saved
	 * back on OK; the result flags are set by the worker threads.
	 */
	private boolean mFacebookShare;
	
	private boolean mFacebookResult;

	private boolean mTwitterShare;
	
	private boolean mTwitterResult;
	
	/**
	 * Filled from Settings or typed into USER_PASS_DIALOG; mTwitterRunnable reads them.
	 */
	private String mTwitterUsername;
	
	private String mTwitterPassword;
	
	private Intent i;
	
	/**
	 * Starts true, so the first press of Start begins the workout rather than pausing it.
	 */
	private boolean mIsPause;
	
	/**
	 * Weight from the user info, passed to initializeGPS when the service connects.
	 */
	private double mWeight;
	
	/**
	 * Units-system index from Settings; it indexes the Units arrays and is passed to every
	 * formatting call.
	 */
	private int ms;
	
	private String mTwitterStatus;
	 
	private ProgressDialog mSaveProgress;
	
	private ProgressDialog mUploadProgress;
	
	private ProgressDialog initializeGpsDialog;
	
	private ProgressDialog mTwitterProgress;
	
	private String mFacebookMessage;
	
	/**
	 * Stays true until GPS reports READY; finish opens the workouts list only when it is false,
	 * and declining NO_GPS sets it back to true.
	 */
	private boolean cutShort = true;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback and the listener are attached around initializeGPS, so the service's
			// state and data reports reach this screen once GPS starts.
			mWorkoutService = ((WorkoutService.WorkoutBinder) service).getService();
			mWorkoutService.registerCallback(mWorkoutCallback);
			mWorkoutService.initializeGPS(mActivityType, mWeight, ActiveWorkout.this);
			mWorkoutService.addWorkoutListener(mWorkoutListener);
			// With GPS on, a progress dialog waits for READY; otherwise the user is asked to open
			// the location settings.
			if (mWorkoutService.isGpsEnabled())
				showDialog(INITIALIZE_GPS);
			else
				showDialog(NO_GPS);
				
		}
	};
	
	private IWorkoutListener mWorkoutListener = new IWorkoutListener() {
		
		@Override
		public void onStateChanged(CurrentWorkout currentWorkout) {
			// Each data update from the service redraws every stat.
			updateScreen(currentWorkout);
		}
		
		@Override
		public void onSaved(CurrentWorkout currentWorkout) {
			Log.i("Workout", "Saved");
			// Keeps the saved workout for the upload and the tweet text, then closes the save
			// progress dialog that END_WORKOUT opened. Registered users are offered an upload;
			// everyone else leaves the screen.
			mWorkout = currentWorkout.workout;
			dismissDialog(SAVE_WORKOUT);
			if (Settings.getInstance().getRegistered(ActiveWorkout.this))
				showDialog(UPLOAD_WORKOUT);
			else
				finish();
		}
		
		@Override
		public void onAutoSaved(CurrentWorkout currentWorkout) {
		
		}
		
	};
	
	/**
	 * Cancelling the GPS wait closes the screen; cutShort is still true then, so no workouts list
	 * opens.
	 */
	DialogInterface.OnCancelListener mGpsCanceled = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};
	
	private WorkoutService.ICallback mWorkoutCallback = new WorkoutService.ICallback() {
		
		@Override
		public void stateChanged(WorkoutService.WorkoutState workoutState) {
			
			// READY closes the GPS wait dialog and clears cutShort, so from then on finish also
			// opens the workouts list.
			if (workoutState == WorkoutService.WorkoutState.READY) {
				Log.i("Service: ", "Ready GPS");
				dismissDialog(INITIALIZE_GPS);
				
				cutShort = false;
				
				Toast.makeText(ActiveWorkout.this, R.string.GPS_initilized, Toast.LENGTH_SHORT).show();
			}
				
			
			if (workoutState == WorkoutService.WorkoutState.ACTIVE) 
				Log.i("Service: ", "Active");
		}
	};
	
	/**
	 * One button both starts and pauses; mIsPause selects the branch, and the button label shows
	 * what the next press does.
	 */
	View.OnClickListener mStartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// End is hidden in onCreate and becomes usable after the first press.
			btnEnd.setVisibility(View.VISIBLE);
			
			if (mIsPause) {
				// The service is started only once; every later resume calls continueWorkout.
				if (!mWorkoutStarted) {
					mWorkoutService.startWorkout();
					mWorkoutStarted = true;
				} else mWorkoutService.continueWorkout();
				
				// mPauseTime is still zero only before the first pause, so the first press stamps
				// the start time and every later press adds the length of the pause just ended.
				if (mPauseTime != 0) {
					mPauseTotal += SystemClock.elapsedRealtime() - mPauseTime;
				} else mStartTime = SystemClock.elapsedRealtime();
				
				// Removes any pending tick before posting, so only one chain of mUpdateTimeTask
				// runs.
				stopTimer();
				
				// The first tick comes after 100 ms; the task then reposts itself every 10 ms.
				timerHandler.postDelayed(mUpdateTimeTask, 100);
				btnStart.setText(R.string.pause);
				mIsPause = false;
				
			} else { 
				// While paused the speed and pace fields read zero, and the clock stops until the
				// pause time is folded into mPauseTotal on resume.
				mWorkoutService.pauseWorkout();
				curSpeedText.setText("0.00");
				curPaceText.setText("0.00");
				mPauseTime = SystemClock.elapsedRealtime();
				btnStart.setText(R.string.continue_lbl);
				stopTimer();
				mIsPause = true;	
			}
		}
	};
	
	View.OnClickListener mStopListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ending always goes through a confirmation dialog.
			showDialog(END_WORKOUT);	
		}
	};
	
	/**
	 * Runs on its own thread so the network upload stays off the UI thread; success or failure is
	 * recorded in fields, not thrown.
	 */
	private Runnable mUploadTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				mWorkoutUploadResponse = WorkoutsController.uploadWorkout(mWorkout, ActiveWorkout.this);
				uploadOK = true;
			} catch (UploadController.UploadException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			// Dialogs and toasts must be handled on the UI thread, so the outcome is posted
			// through uploadHandler.
			uploadHandler.post(mEndUploadTask);
		}
	};
	
	private Runnable mEndUploadTask = new Runnable() {
		
		@Override
		public void run() {
			// Runs on the UI thread and closes the upload progress dialog whatever the outcome.
			dismissDialog(PROGRESS_DIALOG);
			
			if (uploadOK) {
				Toast.makeText(ActiveWorkout.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
				// Sharing is offered only when the setting asks for it; a failed upload always
				// ends the screen after its error toast.
				if (Settings.getInstance().getSharingAsk(ActiveWorkout.this))
					showDialog(SHARE_DIALOG);
				else 
					finish();
			} else {
				Toast.makeText(ActiveWorkout.this, errorMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
				
		}
	};
	
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Recomputed from the clock on each tick instead of being accumulated, so tick timing
			// never adds drift.
			mRunningTotal = SystemClock.elapsedRealtime() - mStartTime - mPauseTotal;
			
			// Example: 3,723,450 ms gives 3723 s, tenths 4, 62 min and 1 h; after the modulo steps
			// this becomes "01:02:03:4".
			int seconds = (int) (mRunningTotal / 1000);
			// Tenths of a second; this local ms hides the units-index field inside run.
			int ms = ((int) (mRunningTotal % 1000)) / 100;
			int minutes = seconds / 60;
			int hours = minutes / 60 ;
			 
			seconds = seconds % 60;
			minutes = minutes % 60;
			
			timeString = String.format("%02d:%02d:%02d:%1d", hours, minutes, seconds, ms);
			tvTime.setText(timeString);

			// Keeps ticking every 10 ms until stopTimer removes the callback.
			timerHandler.postDelayed(this, 10);
		}
		
	};
    
    
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The details tab is added first with this class as its factory; the views looked up below
		// come from the layout createTabContent inflates.
		final TabHost tabHost = getTabHost();
        
        tabHost.addTab(tabHost.newTabSpec(DETAILS_TAB)
        		.setIndicator(getResources().getString(R.string.Details),
        				getResources().getDrawable(R.drawable.details))
        		.setContent(this));
        
        // Must be a valid index into the Units arrays used just below.
        ms = Settings.getInstance().getMetric(ActiveWorkout.this);
        
        statViews = (ViewFlipper) findViewById(R.id.statViews);
        
        tvTime = (TextView) findViewById(R.id.totalTime);
        tvDistanceUnit = (TextView) findViewById(R.id.distanceUnit);
        tvAvgSpeedUnit = (TextView) findViewById(R.id.speedUnit);
        
        tvCurSpeedUnit = (TextView) findViewById(R.id.curSpeedUnit);
        tvDistanceUnit = (TextView) findViewById(R.id.distanceUnit);
        tvAltitudeUnit = (TextView) findViewById(R.id.altitudeUnit);
        tvAvgPaceUnit = (TextView) findViewById(R.id.avgPaceUnit);
        tvCurPaceUnit = (TextView) findViewById(R.id.paceUnit);
        
        tvAvgSpeedUnit.setText(Units.SPEED[ms]);
        tvCurSpeedUnit.setText(Units.SPEED[ms]);
        tvAltitudeUnit.setText(Units.ALTITUDE[ms]);
        tvAvgPaceUnit.setText(Units.PACE[ms]);
        tvCurPaceUnit.setText(Units.PACE[ms]);
        
        btnStart = (Button) findViewById(R.id.start); 
        btnEnd = (Button) findViewById(R.id.end); 
        // Kept hidden until Start is pressed.
        btnEnd.setVisibility(View.INVISIBLE);
        
        btnStart.setOnClickListener(mStartListener);
        btnEnd.setOnClickListener(mStopListener);
        
        
        // Created here on the UI thread, so posted runnables run where views may be touched.
        timerHandler = new Handler();
        uploadHandler = new Handler();
        
        mRunningTotal = 0;
        mPauseTotal = 0;
        
        // The launching Intent must carry extras holding an int "wt", or this line throws.
        mActivityType = getIntent().getExtras().getInt("wt");
        
        // If the map activity class fails to load with NoClassDefFoundError, the map tab is
        // skipped and the screen runs with the details tab alone.
        try {
        	i = new Intent(this, LiveWorkoutMap.class);
            tabHost.addTab(tabHost.newTabSpec(MAP_TAB)
            		.setIndicator(getResources().getString(R.string.Map),
            				getResources().getDrawable(R.drawable.map))
            		.setContent(i));
        } catch (NoClassDefFoundError e) {
        	
        }
        
        distanceText = (TextSwitcher) findViewById(R.id.distanceSwitcher);
        curSpeedText = (TextSwitcher) findViewById(R.id.curSpeedSwitcher);
        avgSpeedText = (TextSwitcher) findViewById(R.id.avgSpeedSwitcher);
        calloriesText = (TextSwitcher) findViewById(R.id.calloriesSwitcher);
        altitudeText = (TextSwitcher) findViewById(R.id.altitudeSwitcher);
        curPaceText = (TextSwitcher) findViewById(R.id.curPaceSwitcher);
        avgPaceText = (TextSwitcher) findViewById(R.id.avgPaceSwitcher);
        
        
        // Starting in the paused state makes the first Start press begin the workout.
        mIsPause = true;
        
        distanceView = true;
        
        // The service is started as well as bound, so unbinding alone does not stop it; finish
        // stops it with stopService.
        startService(new Intent(this, WorkoutService.class));
        bindService(new Intent(this, WorkoutService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            
        // onServiceConnected arrives later on the main thread, after onCreate returns, so mWeight
        // is set before initializeGPS uses it.
        mWeight = UserInfoController.getUserInfo(this).weight;
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// The map cannot be shown before the workout starts; the dialog's OK switches back
				// to the details tab.
				if (tabId.equals(MAP_TAB)) {
					if (!mWorkoutStarted)
						showDialog(CANT_DISPLAY_MAP_DIALOG);
				}
			}
		});
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holds the entry that flips between the two stat views.
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.active_workout_menu, menu);
		return true;
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

   
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each tap flips the stat view, and the item title names the view the next tap will show.
		if(item.getItemId() == R.id.change_stat_view) {
			if (distanceView) {
				item.setTitle(R.string.distance_view);
				distanceView = false;
				statViews.showNext();
			} else { 
				item.setTitle(R.string.altitude_view);
				distanceView = true;
				statViews.showPrevious();
			}
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void stopTimer() {
		// Drops any queued tick, so the clock text freezes on its last value.
		timerHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	private void updateScreen(CurrentWorkout currentWorkout) {
		// Every stat is pushed through its TextSwitcher, formatted with the units index ms.
		distanceText.setText(currentWorkout.workout.getDistanceStr(ms));
		tvDistanceUnit.setText(currentWorkout.workout.getDistanceUnit(ms));
		curSpeedText.setText(currentWorkout.curSpeed.getCurrSpeedStr(ms));
		avgSpeedText.setText(currentWorkout.workout.getAvgSpeedStr(ms));
		calloriesText.setText(currentWorkout.workout.getCalloriesStr());
		altitudeText.setText(currentWorkout.getAltitudeStr(ms));
		curPaceText.setText(currentWorkout.curSpeed.getCurrPaceStr(ms));
		avgPaceText.setText(currentWorkout.workout.getAvgPaceStr(ms));
	}
	
	/**
	 * showDialog calls this only the first time an id is used, so each dialog below is built once
	 * and reused afterwards.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog.Builder builder;
		
		switch (id) {
		case END_WORKOUT:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.end_workout);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The clock stops first. endWorkout reports whether any points were recorded,
					// and only then is the workout saved; an empty workout simply closes the
					// screen.
					stopTimer();
					boolean hasPoints = mWorkoutService.endWorkout();
					if (hasPoints){
						// The progress dialog is shown before saving starts, so onSaved has a
						// dialog to dismiss when the save finishes.
						showDialog(SAVE_WORKOUT);
						mWorkoutService.saveWorkout();
					} else finish();
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			d = builder.create();
			break;
		case SAVE_WORKOUT:
			mSaveProgress = new ProgressDialog(this);
			
			mSaveProgress.setTitle(R.string.saving_workout_title);
			mSaveProgress.setMessage(getResources().getString(R.string.saving_workout_message));
			mSaveProgress.setIndeterminate(true);
			// Not cancelable, so the user cannot leave while a save is in progress.
			mSaveProgress.setCancelable(false);
			d = mSaveProgress;
			break;
		case INITIALIZE_GPS:
			initializeGpsDialog = new ProgressDialog(this);
			
			initializeGpsDialog.setTitle(R.string.initializingGPS_title);
			initializeGpsDialog.setMessage(getResources().getString(R.string.initializingGPS_message));
			initializeGpsDialog.setIndeterminate(true);
			// Back cancels this dialog, which runs mGpsCanceled and closes the screen.
			initializeGpsDialog.setCancelable(true);
			initializeGpsDialog.setOnCancelListener(mGpsCanceled);
			d = initializeGpsDialog;
			break;
			
		case UPLOAD_WORKOUT:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.upload_workout_q);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Progress is shown before the worker starts; mEndUploadTask dismisses it.
					showDialog(PROGRESS_DIALOG);
					Thread uploadThread = new Thread(mUploadTask);
					uploadThread.start();
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			});
			
			d = builder.create();
			break;
		case PROGRESS_DIALOG:
			mUploadProgress = new ProgressDialog(this);
			
			mUploadProgress.setTitle(R.string.upload_progress_title);
			mUploadProgress.setMessage(getResources().getText(R.string.upload_progress_message));
			mUploadProgress.setIndeterminate(true);
			mUploadProgress.setCancelable(false);
			d = mUploadProgress;
			break;
		case ENABLE_GPS:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.gps_disabled);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Opens the system location settings and records the choice in Settings; a
						// device without that screen gets a toast instead.
						startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
						Settings.getInstance().setActivatedGps(true);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(ActiveWorkout.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			});
			
			d = builder.create();
			break;
		case SHARE_DIALOG:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			
			// The initial checkbox states come from Settings; item 0 is Facebook and item 1 is
			// Twitter, matching the listener below.
			mFacebookShare = Settings.getInstance().getFBShare(ActiveWorkout.this);
			mTwitterShare = Settings.getInstance().getTwitterShare(ActiveWorkout.this);
			builder.setTitle(R.string.share);
				
			builder.setMultiChoiceItems(R.array.share_items, new boolean[]{mFacebookShare, mTwitterShare}, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton,
						boolean isChecked) {
					if (whichButton == 0) {		
						mFacebookShare = isChecked;//facebook
					}
					if (whichButton == 1) {
						mTwitterShare = isChecked;//twitter
					}
				}
			});
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The Facebook post runs without a progress dialog; its result arrives through
					// mFacebookHandler.
					if (mFacebookShare) {
						Thread fbThread = new Thread(mFacebookRunnable);
						fbThread.start();
					}
					if(mTwitterShare) {
						// Without stored Twitter credentials the user is asked for them first.
						if (Settings.getInstance().getTwitterUsername(ActiveWorkout.this).length() == 0) {
							showDialog(USER_PASS_DIALOG);
						} else {
							mTwitterUsername = Settings.getInstance().getTwitterUsername(ActiveWorkout.this);
							mTwitterPassword = Settings.getInstance().getTwitterPassword(ActiveWorkout.this);
							showDialog(TWITTER_PROGRESS_DIALOG);
							Thread twitterThread = new Thread(mTwitterRunnable);
							twitterThread.start();
						}
					}
				
					// The choices are saved even when both are unchecked.
					Settings s = Settings.getInstance();
					s.setFBShare(ActiveWorkout.this, mFacebookShare);
					s.setTwitterShare(ActiveWorkout.this, mTwitterShare);
				
					
					// With nothing chosen the screen closes now; otherwise the share handlers call
					// finish.
					if (!mFacebookShare && !mTwitterShare)
						finish();
				}
			});
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			});
			
			d = builder.create();
			break;
		case USER_PASS_DIALOG:
			final LayoutInflater factory = LayoutInflater.from(this);
            // The form is prefilled with any stored credentials.
            final View userPassView = factory.inflate(R.layout.user_pass_view, null);
            TextView tvUsername = (TextView) userPassView.findViewById(R.id.username);
            tvUsername.setText(Settings.getInstance().getTwitterUsername(ActiveWorkout.this));
            TextView tvPassword = (TextView) userPassView.findViewById(R.id.password);
            tvPassword.setText(Settings.getInstance().getTwitterPassword(ActiveWorkout.this));
            
            
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.twitter_auth);
			builder.setView(userPassView);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					TextView tvUsername = (TextView) userPassView.findViewById(R.id.username);
					mTwitterUsername = tvUsername.getText().toString();
					TextView tvPassword = (TextView) userPassView.findViewById(R.id.password);
					mTwitterPassword = tvPassword.getText().toString();
					
					CheckBox cbRemeber = (CheckBox) userPassView.findViewById(R.id.cbRemeberMe);
					// Remember-me stores the credentials; otherwise both stored values are
					// cleared.
					if (cbRemeber.isChecked()) {
						Settings.getInstance().setTwitterUsername(ActiveWorkout.this, mTwitterUsername);
						Settings.getInstance().setTwitterPassword(ActiveWorkout.this, mTwitterPassword);
					} else {
						Settings.getInstance().setTwitterUsername(ActiveWorkout.this, "");
						Settings.getInstance().setTwitterPassword(ActiveWorkout.this, "");
					}
					
					
					
					showDialog(TWITTER_PROGRESS_DIALOG);
					Thread twitterThread = new Thread(mTwitterRunnable);
					twitterThread.start();
				}
			});
			
			
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			});
			
			d = builder.create();
			break;
		case TWITTER_PROGRESS_DIALOG:
			// The existing progress instance is reused if there is one.
			if (mTwitterProgress == null)			{
				mTwitterProgress = new ProgressDialog(this);
			}
			
			mTwitterProgress.setTitle(R.string.twitter_progress_title);
			mTwitterProgress.setMessage(getResources().getText(R.string.twitter_progress_message));
			mTwitterProgress.setIndeterminate(true);
			mTwitterProgress.setCancelable(false);
			d = mTwitterProgress;
			break;
		case CANT_DISPLAY_MAP_DIALOG:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.cant_show_map);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK returns to the details tab.
					getTabHost().setCurrentTabByTag(DETAILS_TAB);
				}
			});
			
			d = builder.create();
			break;
		case NO_GPS:
			builder = new AlertDialog.Builder(ActiveWorkout.this);
			builder.setTitle(R.string.no_gps_title)
					.setMessage(R.string.no_gps_warning);
			
			// Yes opens the location settings and shows the GPS wait dialog, which closes when the
			// service reports READY.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
						showDialog(INITIALIZE_GPS);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(ActiveWorkout.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Declining keeps cutShort true, so finish does not open the workouts list.
					cutShort = true;
					finish();
				}
			});
			
			
			d = builder.create(); 
			break;
		}
		return d;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// finish unbinds; a screen destroyed without finishing releases its binding here.
		super.onDestroy();
		// finish unbinds; a screen destroyed without finishing releases its binding here.
		if (mWorkoutService != null && !isFinishing())
			unbindService(mServiceConnection);
	}
	
	@Override
	public void finish() {
		
		// Unbinding and stopService both run only when the service has connected.
		if (mWorkoutService != null) {
			unbindService(mServiceConnection);
			
			if (stopService(new Intent(this, WorkoutService.class)))
				Log.i("Service: ", "Stopped");
		}
		
		// The workouts list opens only if GPS had become ready.
		if (!cutShort) {
			Intent i = new Intent(this, WorkoutsList.class);
			startActivity(i);
		}
	
		super.finish();
	}
	
	private Handler mTwitterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Runs on the UI thread after mTwitterRunnable finishes. It closes the progress
			// dialog, toasts the outcome and always closes the screen.
			dismissDialog(TWITTER_PROGRESS_DIALOG);
			
			if (mTwitterResult)
				Toast.makeText(ActiveWorkout.this, R.string.twitter_update_success, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(ActiveWorkout.this, R.string.twitter_update_failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private Runnable mTwitterRunnable = new Runnable() {
		@Override
		public void run() {
			
			// Fills the [type], [d], [t] and [link] placeholders from the saved workout. The link
			// is the upload response URL passed through TwitterShare.bitLy.
			mTwitterStatus = getResources().getString(R.string.twitter_status_init);
			mTwitterStatus = mTwitterStatus.replace("[type]", ActivityType.getType(ActiveWorkout.this)[ActivityType.INDEX[mWorkout.mActivityType]]);
			mTwitterStatus = mTwitterStatus.replace("[d]", mWorkout.getDistanceStr(ms) + " " + mWorkout.getDistanceUnit(ms));
			mTwitterStatus = mTwitterStatus.replace("[t]", mWorkout.getTotalTimeStr());
			mTwitterStatus = mTwitterStatus.replace("[link]", TwitterShare.bitLy(mWorkoutUploadResponse.workoutUrl));

			mTwitterResult = TwitterShare.share(mTwitterStatus, mTwitterUsername, mTwitterPassword);
			
			// Hands control back to the UI thread for the dialog and the toast.
			mTwitterHandler.sendEmptyMessage(0);
	
		};
	};
	
	private Handler mFacebookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mFacebookResult)
				Toast.makeText(ActiveWorkout.this, R.string.facebook_share_success, Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(ActiveWorkout.this, mFacebookMessage, Toast.LENGTH_SHORT).show();
			// When Twitter is also chosen, the Twitter handler closes the screen instead, so
			// finish is not called twice from here.
			if (!mTwitterShare)
				finish();
		}
	};
	
	private Runnable mFacebookRunnable = new Runnable() {

		@Override
		public void run() {
			
			try {
				// Posts the uploaded workout's id; a thrown FacebookException becomes a false
				// result with its message kept for the toast.
				mFacebookResult = FacebookShare.share(mWorkoutUploadResponse.workoutId);
			} catch (FacebookShare.FacebookException e) {
				mFacebookResult = false;
				mFacebookMessage = e.getMessage();
			}
			
			mFacebookHandler.sendEmptyMessage(0);
		}
	};
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a started workout, Back asks to end it instead of leaving.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWorkoutStarted == true) {
			showDialog(END_WORKOUT);
			return true;
		} else return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {	
		// mActivityType is read only in onCreate, so a new Intent does not change the running
		// workout.
		setIntent(intent);

	}
	
	@Override
	public View createTabContent(String tag) {
		View view = null;
		// The details layout is inflated once and cached. Any other tag gets null, since the map
		// tab's content comes from its Intent.
		if (tag.equals(DETAILS_TAB)) { 
			if (detailsView == null)				
				detailsView = LayoutInflater.from(ActiveWorkout.this)
					.inflate(R.layout.active_workout, null);
			view = detailsView;
		} 
		return view;
	}
}
