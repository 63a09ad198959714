/*
 * Loads saved entries from WorkoutsController into mWorkoutsList and a parallel id array, gives
 * the list to WorkoutsListAdapter, and rebuilds the ids after every sort or reload so both keep
 * the same order. Dialogs go through showDialog and onCreateDialog by integer id. The long-press
 * menu leads to a delete confirmation, or to an upload that asks for confirmation first when the
 * entry was already sent. Uploads run on a worker thread, store their outcome in uploadOK, and a
 * Handler on the UI thread then closes the progress dialog, shows a toast and reloads on success.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.weldenor.controllers.UploadController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.controllers.WorkoutsListAdapter;
import com.weldenor.model.Workout;

import java.util.Collections;
import java.util.List;

/**
 * Lists saved workouts, or rides when started with WeldeNorBike. A tap opens the detail tabs. A
 * long press opens a delete and upload menu.
 */
public class WorkoutsList extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener  {
	
	/**
	 * Dialog ids used by showDialog and onCreateDialog. They are unrelated to the menu's item
	 * positions 0 and 1.
	 */
	private static final int SORT_DIALOG = 0;
	private static final int DELETE_DIALOG = 1;
    private static final int UPLOAD_PROGRESS_DIALOG = 2;
	private static final int MENU_DIALOG = 3;
	private static final int REUPLOAD_DIALOG = 4;

	
    private ListView mListView;
    
    private List<Workout> mWorkoutsList;
    
    private WorkoutsListAdapter mListAdapter;
    private long mSelectedWorkoutId;
    /**
     * Entry ids in displayed order, passed with the tapped position to the detail tabs.
     */
    private long[] mWorkoutsListIDs;
    private boolean mIsWeldeNorBike;
    
    private Workout mSelectedWorkout;
    
    private ProgressDialog mUploadProgress;
    /**
     * Written by the upload thread before it sends the message, and read by uploadHandler
     * afterwards.
     */
    private boolean uploadOK;

    
    DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		// which is the picked sort option's index, given both to the comparator and to the
    		// adapter.
    		Collections.sort(mWorkoutsList, new WorkoutsController.WorkoutsComparator(which));
    		mListAdapter.sortBy(which, mWorkoutsList);
    		
    		int size = mWorkoutsList.size();
        	// Sorting keeps the size unchanged, so the existing id array is refilled in the new
        	// order.
        	for(int i = 0; i < size; i ++) {
        		mWorkoutsListIDs[i] = mWorkoutsList.get(i).id;
        	}
    		
    		dialog.dismiss();
    	}
    };
	
    DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		// Positions follow R.array.list_menu_items: 0 deletes and 1 uploads.
    		if(which == 0){
    			showDialog(DELETE_DIALOG);
    		}
    		if(which == 1){	
    			// Already-sent entries need a re-upload confirmation before the upload starts.
    			if(mSelectedWorkout.isSended){
    				showDialog(REUPLOAD_DIALOG);
    			} else {
    				startUpload();    				
    			}
    		}
    		dialog.dismiss();
    	}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_workouts);

        // The boolean extra defaults to false, which loads workouts rather than rides.
        mIsWeldeNorBike = getIntent().getBooleanExtra("WeldeNorBike", false);
        
        mListView = (ListView) findViewById(R.id.workoutsList);
        mListView.setOnItemSelectedListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(findViewById(R.id.no_workouts));
        mListView.setOnItemLongClickListener(this);
        
    	// Must run before the adapter is built, because the adapter takes mWorkoutsList.
    	loadWorkoutsList();
        
        mListAdapter = new WorkoutsListAdapter(this, mWorkoutsList);
        
        mListView.setAdapter(mListAdapter);
        
        // Each row fades in over 50 ms while sliding from one row height above over 100 ms. The
        // 0.5 delay staggers rows by half the set's 100 ms, so row index 2 starts after about 100
        // ms.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        mListView.setLayoutAnimation(controller);
    }
    
    private void startUpload() {
    	// The progress dialog is shown before the thread starts, so the handler always has a
    	// dialog to dismiss.
    	showDialog(UPLOAD_PROGRESS_DIALOG);
    	Thread uploadThread = new Thread(mUploadTask);
    	uploadThread.start();
	}
    
    /**
     * Created on the UI thread. Any message counts as the end of an upload.
     */
    private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog(UPLOAD_PROGRESS_DIALOG);
			if(uploadOK) {
				Toast.makeText(WorkoutsList.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
				reloadData();
			} else {
				Toast.makeText(WorkoutsList.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
			}
		}
    };
    
    private Runnable mUploadTask = new Runnable() {
		
		public void run() {
			uploadWorkout();
		}
	};
    
    /**
     * Runs on the worker thread. Only UploadException marks failure.
     */
    private void uploadWorkout() {
		try {
			WorkoutsController.uploadWorkout(mSelectedWorkout, this);
			uploadOK = true;
		} catch (UploadController.UploadException e) {
			e.printStackTrace();
			uploadOK = false;
		}
		uploadHandler.sendEmptyMessage(0);
	}
    
    /**
     * Builds a new id array sized to the freshly loaded list.
     */
    private void loadWorkoutsList(){
    	if (mIsWeldeNorBike) {
        	mWorkoutsList = WorkoutsController.getRides(this);
		} else {
			mWorkoutsList = WorkoutsController.getWorkouts(this);
		}
    
    	int size = mWorkoutsList.size();
    	mWorkoutsListIDs = new long[size];
    	for(int i = 0; i < size; i ++) {
    		mWorkoutsListIDs[i] = mWorkoutsList.get(i).id;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Reloads on every result, whatever the codes, so changes made in the detail tabs show up.
    	reloadData();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == SORT_DIALOG) {
			 dialog = new AlertDialog.Builder(this)
	         .setSingleChoiceItems(R.array.sort_type, id, dialogClick)
	         .setTitle(R.string.sortBy)
	         .create();
		} else if (id == MENU_DIALOG) {
			 dialog = new AlertDialog.Builder(this)
	         .setItems(R.array.list_menu_items, menuClick)
	         .create();
		} else if (id == DELETE_DIALOG) {
			 dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.deleteWorkout)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Deletes the long-pressed entry, then reloads list and ids.
		            	WorkoutsController.deleteWorkout(mSelectedWorkout, WorkoutsList.this);
		            	reloadData();
		                dialog.dismiss();
		            }
		        })
		        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // User clicked Cancel.
		                dialog.dismiss();
		            }
		        })
			 .create();	
		} else if (id == UPLOAD_PROGRESS_DIALOG) {
			// The Activity caches dialogs per id, and the same ProgressDialog object is kept here
			// for reuse.
			if (mUploadProgress == null) {
				mUploadProgress = new ProgressDialog(this);
			}
			mUploadProgress.setTitle(R.string.upload_progress_title);
			mUploadProgress.setMessage(getResources().getText(R.string.upload_progress_message));
			mUploadProgress.setIndeterminate(true);
			mUploadProgress.setCancelable(false);
			dialog = mUploadProgress;
		}  else if (id == REUPLOAD_DIALOG) {
			 dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.reuploadWorkout)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	startUpload();
		            }
		        })
		        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // User clicked Cancel.
		                dialog.dismiss();
		            }
		        })
			 .create();	
		}
		return dialog;
	}    

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.workouts_list_menu, menu);
	    return true;
	}

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent detailIntent = new Intent(this,WorkoutTabs.class);
		// The id comes from the adapter at that position, so it matches the current sort order.
		mSelectedWorkoutId = mListAdapter.getItemId(position);
		detailIntent.putExtra("workoutId", mSelectedWorkoutId);
		detailIntent.putExtra("workoutsList", mWorkoutsListIDs);
		detailIntent.putExtra("position", position);
		detailIntent.putExtra("isRecord", false);
		// Started for a result so that onActivityResult reloads the list when the tabs close.
		startActivityForResult(detailIntent, 0);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Other menu items go straight to the superclass.
	    if (item.getItemId() == R.id.sort) {
	    	showDialog(SORT_DIALOG);
	    }
    	return super.onMenuItemSelected(featureId, item);
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {}

    private void reloadData() {
    	loadWorkoutsList();
    	mListAdapter.refreshDataSet(this, mWorkoutsList);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,long id) {
    	// Remembered for the menu, delete and upload dialogs that follow.
    	mSelectedWorkout = mListAdapter.getWorkout(pos);
    	showDialog(MENU_DIALOG);
	 	return true;
    }
}
