/*
 * Shows the stored figures of one workout, chosen by id, and lets the user move through a list of
 * ids, upload, delete or share the workout. loadWorkout fetches the workout through
 * WorkoutsController, publishes it through the SelectedWorkout singleton and fills the text and
 * image switchers. When isRecord is false, the up and down keys and taps on the upper or lower
 * half of the screen step through the ids passed in the intent. Network work runs on background
 * threads that report back by sending messages to Handlers. The Handlers are created with the
 * activity, so they run on the UI thread, where they dismiss the progress dialogs and show toasts.
 * Sharing runs in a fixed order: a start-share request first, then the share dialog, then
 * Facebook, and Twitter last.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageSwitcher;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenor.controllers.FacebookShare;
import com.weldenor.controllers.StartShare;
import com.weldenor.controllers.TwitterShare;
import com.weldenor.controllers.UploadController;
import com.weldenor.controllers.UserInfoController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.ActivityType;
import com.weldenor.model.SelectedWorkout;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.Workout;
import com.weldenor.model.WorkoutUploadResponse;

/**
 * This activity is for viewing workout details. It could be shown when
 * workout is saved or when workout is viewed from the workout history. 
 */
public class WorkoutDetails extends Activity implements Runnable {

	/**
	 * Id of the workout on screen; nextWorkout and previousWorkout change it before calling
	 * loadWorkout.
	 */
	private long workoutId;
	private Workout mWorkout;
	/**
	 * Result code given to the calling activity after a delete, just before finish.
	 */
	public final static int DELETE_CODE = 1;
	private ImageSwitcher imgTypeSwitcher;
	private TextSwitcher calloriesText, dateText, timeText, workoutTypeText, distanceText, totalTimeText, avgSpeedText, 
		avgPaceText, currentText;
	private TextView tvDistanceUnit, tvAvgSpeedUnit, tvPaceUnit, tvTotal;
	private Thread uploadThread;
	/**
	 * Keys passed to showDialog and switched on in onCreateDialog.
	 */
	private final static int UPLOAD_PROGRESS_DIALOG = 0, DELETE_DIALOG = 1, REUPLOAD_DIALOG = 2, SHARE_DIALOG = 3;
	private final static int USER_PASS_DIALOG = 4;
	private final static int TWITTER_PROGRESS_DIALOG = 6;
	/**
	 * Created lazily and then reused each time their dialog is built.
	 */
	private ProgressDialog mUploadProgress, mTwitterProgress;
	/**
	 * Written by the upload thread before it sends its message, and read by uploadHandler once
	 * that message arrives.
	 */
	private boolean uploadOK;
	/**
	 * Metric setting read once in onCreate; it picks the speed and pace unit labels and the units
	 * in the tweet, while loadWorkout reads its own copy on each load.
	 */
	private int ms;
	private View detailsView;
	/**
	 * Activity type shown last. It starts at 0, so the first load sets the type text and image for
	 * any nonzero type.
	 */
	private int prevType;
	/**
	 * True when the screen is opened for a single workout; this hides the counter and the menu and
	 * turns off key and touch stepping.
	 */
	private boolean isRecord;
	/**
	 * Workout ids in list order; selectedIndex points into this array, and totalWorkouts holds its
	 * length only when isRecord is false.
	 */
	private long[] workoutsList;
	private int selectedIndex;
	private int totalWorkouts;
	
	/**
	 * Receives the upload thread's message; it always dismisses the progress dialog and then
	 * reports the uploadOK result.
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dismissDialog(UPLOAD_PROGRESS_DIALOG);
			if (uploadOK) {
				Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WorkoutDetails.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
			}			
		}
	};	
	
	/**
	 * Share choices, seeded from Settings when the share dialog is first built, changed by its
	 * checkboxes and saved on OK.
	 */
	private boolean mFacebookShare;
	private boolean mTwitterShare;
	
	/**
	 * Reloads the workout for workoutId, then refills every field with the current metric setting.
	 */
	private void loadWorkout() {
		int ms = Settings.getInstance().getMetric(this);
		mWorkout = WorkoutsController.getWorkoutById(workoutId, this);
		// Published so that other screens reading SelectedWorkout, such as WorkoutGraph, get this
		// workout.
		SelectedWorkout.getInstance().setSelectedWorkout(mWorkout);
		dateText.setText(mWorkout.getDateStr());
		timeText.setText(mWorkout.getTimeStr());
		distanceText.setText(mWorkout.getDistanceStr(ms));
		tvDistanceUnit.setText(mWorkout.getDistanceUnit(ms));
		totalTimeText.setText(mWorkout.getTotalTimeStr());
		avgSpeedText.setText(mWorkout.getAvgSpeedStr(ms));
		avgPaceText.setText(mWorkout.getAvgPaceStr(ms));
		calloriesText.setText(mWorkout.getCalloriesStr());
		// The type text and image are set only when the type differs from the last one shown, so
		// stepping between two workouts of the same type keeps them as they are.
		if (prevType != mWorkout.mActivityType) {
			workoutTypeText.setText(mWorkout.getWorkoutTypeStr(this));
			// Each type number N picks drawable tbN; a type with no branch below, such as 11,
			// leaves the image as it was.
			if (mWorkout.mActivityType == 1) {
				imgTypeSwitcher.setImageResource(R.drawable.tb1);
			}
			if (mWorkout.mActivityType == 2) {
				imgTypeSwitcher.setImageResource(R.drawable.tb2);
			}
			if (mWorkout.mActivityType == 3) {
				imgTypeSwitcher.setImageResource(R.drawable.tb3);
			}
			if (mWorkout.mActivityType == 4) {
				imgTypeSwitcher.setImageResource(R.drawable.tb4);
			}
			if (mWorkout.mActivityType == 5) {
				imgTypeSwitcher.setImageResource(R.drawable.tb5);
			}
			if (mWorkout.mActivityType == 6) {
				imgTypeSwitcher.setImageResource(R.drawable.tb6);
			}
			if (mWorkout.mActivityType == 7) {
				imgTypeSwitcher.setImageResource(R.drawable.tb7);
			}
			if (mWorkout.mActivityType == 8) {
				imgTypeSwitcher.setImageResource(R.drawable.tb8);
			}
			if (mWorkout.mActivityType == 9) {
				imgTypeSwitcher.setImageResource(R.drawable.tb9);
			}
			if (mWorkout.mActivityType == 10) {
				imgTypeSwitcher.setImageResource(R.drawable.tb10);
			}
			if (mWorkout.mActivityType == 12) {
				imgTypeSwitcher.setImageResource(R.drawable.tb12);
			}
			if (mWorkout.mActivityType == 13) {
				imgTypeSwitcher.setImageResource(R.drawable.tb13);
			}
			if (mWorkout.mActivityType == 14) {
				imgTypeSwitcher.setImageResource(R.drawable.tb14);
			}
			if (mWorkout.mActivityType == 15) {
				imgTypeSwitcher.setImageResource(R.drawable.tb15);
			}
			if (mWorkout.mActivityType == 16) {
				imgTypeSwitcher.setImageResource(R.drawable.tb16);
			}
			if (mWorkout.mActivityType == 17) {
				imgTypeSwitcher.setImageResource(R.drawable.tb17);
			}
			if (mWorkout.mActivityType == 18) {
				imgTypeSwitcher.setImageResource(R.drawable.tb18);
			}
			if (mWorkout.mActivityType == 19) {
				imgTypeSwitcher.setImageResource(R.drawable.tb19);
			}
			
		}
		// Remembered for the comparison on the next load.
		prevType = mWorkout.mActivityType;
		setCurrent();
	}	
	
	/**
	 * Does nothing at the last index: with 5 workouts and selectedIndex 4, the test 4 < 4 fails.
	 */
	private void nextWorkout() {
		if (selectedIndex < totalWorkouts - 1) {
			selectedIndex++;
			workoutId = workoutsList[selectedIndex];
			loadWorkout();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ms = Settings.getInstance().getMetric(this);		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated view is kept so that onTouchEvent can use its height to split the screen
		// into halves.
		detailsView = inflater.inflate(R.layout.workout_details, null);
		setContentView(detailsView);

		dateText = (TextSwitcher)findViewById(R.id.dateSwitcher);
		
		timeText = (TextSwitcher)findViewById(R.id.timeSwitcher);
		
		workoutTypeText = (TextSwitcher)findViewById(R.id.typeSwitcher);
		
		distanceText = (TextSwitcher)findViewById(R.id.distanceSwitcher);
		
		totalTimeText = (TextSwitcher)findViewById(R.id.totalTimeSwitcher);
		
		avgSpeedText = (TextSwitcher)findViewById(R.id.avgSpeedSwitcher);
		
		avgPaceText = (TextSwitcher)findViewById(R.id.paceSwitcher);
		
		calloriesText = (TextSwitcher)findViewById(R.id.calloriesSwitcher);
		
		currentText = (TextSwitcher)findViewById(R.id.currentSwitcher);
		
		tvDistanceUnit = (TextView)findViewById(R.id.distanceUnit);
		tvAvgSpeedUnit = (TextView)findViewById(R.id.speedUnit);
		tvPaceUnit = (TextView)findViewById(R.id.paceUnit);
		
		imgTypeSwitcher = (ImageSwitcher)findViewById(R.id.imgTypeSwitcher);
		
		tvTotal = (TextView)findViewById(R.id.total);
		
		// Units.SPEED and Units.PACE are indexed by the metric setting.
		tvAvgSpeedUnit.setText(Units.SPEED[ms]);
		tvPaceUnit.setText(Units.PACE[ms]);
		
		// The intent must carry extras; the list and position are read in both modes but used only
		// when isRecord is false.
		workoutId = getIntent().getExtras().getLong("workoutId");
		isRecord = getIntent().getExtras().getBoolean("isRecord");
		workoutsList = getIntent().getExtras().getLongArray("workoutsList");
		selectedIndex = getIntent().getExtras().getInt("position");
		if (!isRecord) {
			// In record mode totalWorkouts stays 0, so nextWorkout could never advance.
			totalWorkouts = workoutsList.length;
			// Shown next to currentText, so the third of seven workouts reads "3" and "/7".
			tvTotal.setText(String.format("/%d", totalWorkouts));
		} else {
			tvTotal.setVisibility(View.INVISIBLE);
			currentText.setVisibility(View.INVISIBLE);
		}
		
		loadWorkout();
	}	
	
	/**
	 * Android calls this only the first time each id is shown and then keeps the dialog, so the
	 * share checkboxes and the credential fields are filled only once for each activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UPLOAD_PROGRESS_DIALOG:
			if (mUploadProgress == null) {
				mUploadProgress = new ProgressDialog(this);
			}
			mUploadProgress.setTitle(R.string.upload_progress_title);
			mUploadProgress.setMessage(getResources().getText(
					R.string.upload_progress_message));
			mUploadProgress.setIndeterminate(true);
			// The progress dialog cannot be cancelled; only the matching handler dismisses it.
			mUploadProgress.setCancelable(false);
			dialog = mUploadProgress;
			break;
		case DELETE_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.deleteWorkout)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The workout is deleted, DELETE_CODE tells the caller, and finish
							// closes this screen.
							WorkoutsController.deleteWorkout(mWorkout, WorkoutDetails.this);
							setResult(DELETE_CODE, null);
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case REUPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.reuploadWorkout)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startUpload();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case SHARE_DIALOG:
			
			// Fields seeded from Settings; the boolean array below uses them as the initial
			// checkbox states.
			mFacebookShare = Settings.getInstance().getFBShare(this);
			mTwitterShare = Settings.getInstance().getTwitterShare(this);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.share)
					.setMultiChoiceItems(R.array.share_items, new boolean[] {mFacebookShare, mTwitterShare}, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
							// The positions follow the order of the array: 0 is Facebook and 1 is
							// Twitter.
							if (whichButton == 0) mFacebookShare = isChecked;
							if (whichButton == 1) mTwitterShare = isChecked;
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Facebook runs first on its own thread, and mFacebookHandler starts
							// Twitter when it finishes, so Twitter starts directly here only when
							// Facebook is not checked.
							if (mFacebookShare) {
								Thread fbThread = new Thread(mFacebookRunnable);
								fbThread.start();								
							}
							if (!mFacebookShare && mTwitterShare) {
								startTwitterShare();
							}
							// The choices are saved as soon as OK is pressed, whatever the outcome
							// of the share.
							Settings s = Settings.getInstance();
							s.setFBShare(WorkoutDetails.this, mFacebookShare);
							s.setTwitterShare(WorkoutDetails.this, mTwitterShare);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case USER_PASS_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Declared final so that the OK listener can read the fields the user typed.
			final View userPassView = inflater.inflate(R.layout.user_pass_view, null);			
			TextView tvUsername = (TextView)userPassView.findViewById(R.id.username);
			tvUsername.setText(Settings.getInstance().getTwitterUsername(this));
			TextView tvPassword = (TextView)userPassView.findViewById(R.id.password);
			tvPassword.setText(Settings.getInstance().getTwitterPassword(this));
			dialog = new AlertDialog.Builder(this).setTitle(R.string.twitter_auth)
					.setView(userPassView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// The username and password typed here go into the fields that
							// mTwitterRunnable reads.
							TextView tvUsername = (TextView)userPassView.findViewById(R.id.username);
							mTwitterUsername = tvUsername.getText().toString();
							TextView tvPassword = (TextView)userPassView.findViewById(R.id.password);
							mTwitterPassword = tvPassword.getText().toString();
							
							CheckBox cbRemeber = (CheckBox)userPassView.findViewById(R.id.cbRemeberMe);
							// Without the checkbox the typed credentials are used for this share
							// only and are not stored.
							if (cbRemeber.isChecked()) {
								Settings.getInstance().setTwitterUsername(WorkoutDetails.this, mTwitterUsername);
								Settings.getInstance().setTwitterPassword(WorkoutDetails.this, mTwitterPassword);								
							}
							
							// The progress dialog is shown before the thread starts;
							// mTwitterHandler dismisses it.
							showDialog(TWITTER_PROGRESS_DIALOG);
							Thread twitterThread = new Thread(mTwitterRunnable);
							twitterThread.start();
							
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case TWITTER_PROGRESS_DIALOG:
			if (mTwitterProgress == null) {
				mTwitterProgress = new ProgressDialog(this);
			}
			mTwitterProgress.setTitle(R.string.twitter_progress_title);
			mTwitterProgress.setMessage(getResources().getText(
					R.string.twitter_progress_message));
			mTwitterProgress.setIndeterminate(true);
			mTwitterProgress.setCancelable(false);
			dialog = mTwitterProgress;
			break;
		}
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// The menu is inflated only for list browsing; in record mode the options menu stays
    	// empty.
    	if (!isRecord) getMenuInflater().inflate(R.menu.details_menu, menu);
    	return true;
    }
    
	/**
	 * In list mode, D-pad down and up step to the next and previous workout and return true; any
	 * other key, and every key in record mode, goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (isRecord) {
			result = super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				nextWorkout();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				previousWorkout();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}		
		return result;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (isRecord) {
			result = super.onTouchEvent(event);
		} else {
			// One tap steps once, on its down: in a tab the rest of the gesture goes to the tab host.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Compares the tap with half the view height: with a height of 800, y = 300 goes
				// back and y = 500 goes forward.
				if (event.getY() < (detailsView.getHeight() / 2)) {
					previousWorkout();
				} else {
					nextWorkout();
				}
			}
			result = super.onTouchEvent(event);
		}
		return result;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Uploading needs a registered account; a workout with isSended set asks for confirmation
		// before it is sent again.
		if (item.getItemId() == R.id.upload) {
			if (!Settings.getInstance().getRegistered(this)) {
				Toast.makeText(this, R.string.not_registered, Toast.LENGTH_SHORT).show();
			} else {
				if (mWorkout.isSended) {
					showDialog(REUPLOAD_DIALOG);
				} else {
					startUpload();
				}
			}			
		}
		if (item.getItemId() == R.id.delete) {
			showDialog(DELETE_DIALOG);
		}
		if (item.getItemId() == R.id.share) {
			// Sharing starts by requesting share data on a background thread; mShareStartHandler
			// opens the dialog only after that request succeeds.
			Thread threadStartShare = new Thread(mLoadWorkoutShareData);
			threadStartShare.start();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Does nothing at index 0.
	 */
	private void previousWorkout() {
		if (selectedIndex > 0) {
			selectedIndex--;
			workoutId = workoutsList[selectedIndex];
			loadWorkout();
		}
	}

	/**
	 * The thread started by startUpload runs this.
	 */
	@Override
	public void run() {
		uploadWorkout();			
	}

	/**
	 * Results and inputs of the share threads, written on one thread and read on the UI thread
	 * after a Handler message.
	 */
	private String mFacebookMessage;
	private boolean mFacebookResult;
	private boolean mTwitterResult;
	private WorkoutUploadResponse mShareUploadResponse;
	private String mTwitterStatus;
	private String mTwitterUsername;
	private String mTwitterPassword;
	/**
	 * Shows the position as a 1-based number: index 0 displays "1".
	 */
	private void setCurrent() {
		currentText.setText(String.valueOf(selectedIndex + 1));
	}
	
	/**
	 * The progress dialog is shown before the thread starts, so uploadHandler always has a dialog
	 * to dismiss.
	 */
	private void startUpload() {
		showDialog(UPLOAD_PROGRESS_DIALOG);
		uploadThread = new Thread(this);
		uploadThread.start();		
	}
	
	/**
	 * Runs off the UI thread. Both paths send the message, so the progress dialog is dismissed on
	 * success and on UploadException.
	 */
	private void uploadWorkout() {
		try {
			WorkoutsController.uploadWorkout(mWorkout, this);
			uploadOK = true;
		} catch (UploadController.UploadException e) {
			e.printStackTrace();
			uploadOK = false;
		}
		uploadHandler.sendEmptyMessage(0);
		
	}
	
	/**
	 * Looks up the user's email and asks StartShare for share data on this workout's date. The
	 * stored response supplies workoutId for Facebook and workoutUrl for Twitter. It reports what
	 * 1 on failure and what 0 on success.
	 */
	private Runnable mLoadWorkoutShareData = new Runnable() {
		public void run() {
			String username = UserInfoController.getUserInfo(WorkoutDetails.this).email;
			try {
				mShareUploadResponse = StartShare.share(username, mWorkout.date);
			} catch (StartShare.StartShareException e) {
				mShareStartHandler.sendEmptyMessage(1);
				return;
			}
			mShareStartHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * what 0 opens the share dialog; any other value shows the error toast.
	 */
	private Handler mShareStartHandler = new Handler() {		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				showDialog(SHARE_DIALOG);
			} else {
				Toast.makeText(WorkoutDetails.this, R.string.share_error, Toast.LENGTH_LONG).show();
			}			
		}; 
	};
	
	/**
	 * Builds the tweet from a template by replacing [type], [d], [t] and [link]. A distance string
	 * "5.2" with unit "km" turns [d] into "5.2 km". The link is shortened with TwitterShare.bitLy
	 * before posting with the chosen credentials.
	 */
	private Runnable mTwitterRunnable = new Runnable() {
		public void run() {
			mTwitterStatus = getResources().getString(R.string.twitter_status_init);
			// ActivityType.INDEX maps the type number to its position in the localized list of
			// type names.
			mTwitterStatus = mTwitterStatus.replace("[type]", ActivityType.getType(WorkoutDetails.this)[ActivityType.INDEX[mWorkout.mActivityType]]);
			mTwitterStatus = mTwitterStatus.replace("[d]", mWorkout.getDistanceStr(ms) + " " + mWorkout.getDistanceUnit(ms));
			mTwitterStatus = mTwitterStatus.replace("[t]", mWorkout.getTotalTimeStr());
			mTwitterStatus = mTwitterStatus.replace("[link]", TwitterShare.bitLy(mShareUploadResponse.workoutUrl));
			mTwitterResult = TwitterShare.share(mTwitterStatus, mTwitterUsername, mTwitterPassword);
			mTwitterHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Ends the Twitter step: it dismisses the progress dialog and reports mTwitterResult.
	 */
	private Handler mTwitterHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismissDialog(TWITTER_PROGRESS_DIALOG);
			if (mTwitterResult) {
				Toast.makeText(WorkoutDetails.this, R.string.twitter_update_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WorkoutDetails.this, R.string.twitter_update_failed, Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	/**
	 * On FacebookException the result is false and the exception message is kept for the toast.
	 */
	private Runnable mFacebookRunnable = new Runnable() {		
		public void run() {
			try {
				mFacebookResult = FacebookShare.share(mShareUploadResponse.workoutId);
			} catch (FacebookShare.FacebookException e) {
				mFacebookResult = false;
				mFacebookMessage = e.getMessage();
			}			
			mFacebookHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Reports the Facebook outcome and then starts Twitter if it was checked, which is the second
	 * step of the share order.
	 */
	private Handler mFacebookHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (mFacebookResult) {
				Toast.makeText(WorkoutDetails.this, R.string.facebook_share_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WorkoutDetails.this, mFacebookMessage, Toast.LENGTH_SHORT).show();
			}
			if (mTwitterShare) {
				startTwitterShare();
			}
		};
	};
	
	/**
	 * Without stored Twitter credentials the user is asked for them first; that dialog's OK then
	 * starts the share.
	 */
	private void startTwitterShare() {
		if (Settings.getInstance().getTwitterUsername(this).length() == 0) {
			showDialog(USER_PASS_DIALOG);
		} else {
			// Stored credentials are copied into the fields that mTwitterRunnable reads.
			mTwitterUsername = Settings.getInstance().getTwitterUsername(this);
			mTwitterPassword = Settings.getInstance().getTwitterPassword(this);
			showDialog(TWITTER_PROGRESS_DIALOG);
			Thread twitterThread = new Thread(mTwitterRunnable);
			twitterThread.start();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
