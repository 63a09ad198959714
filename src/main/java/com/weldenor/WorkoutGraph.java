/*
 * Draws a graph of the workout currently held by SelectedWorkout. On each resume, if that
 * workout's id differs from the id loaded last, it shows a progress dialog that cannot be
 * cancelled and loads the locations and graph data on a background thread. The loading handler,
 * created on the UI thread, then dismisses the dialog and redraws the view.
 */
package com.weldenor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import com.weldenor.model.SelectedWorkout;
import com.weldenor.model.Workout;
import com.weldenor.view.GraphView;

public class WorkoutGraph extends Activity {
	private Workout workout;	
	/**
	 * Id of the workout last loaded; it starts at 0, so the first resume loads unless the selected
	 * id is 0.
	 */
	private long workoutId;
	private GraphView view;
	private Thread mLoadGraphThread;
	private ProgressDialog progressDialog;
	private final static int PROGRESS_DIALOG = 0;
	
	private Runnable mLoadGraph = new Runnable() {
		public void run() {
			loadGraph();
			loadingHandler.sendEmptyMessage(0);
		}
	};
	
	private Handler loadingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dismissDialog(PROGRESS_DIALOG);
			// Redraws after initGraph has filled in the graph data.
			view.invalidate();
		}
	};
	
	void loadGraph() {
		workoutId = SelectedWorkout.getInstance().workout.id;
		workout = SelectedWorkout.getInstance().workout;
		workout.loadLocations(this);
		view.initGraph(workout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_view);
		view = (GraphView)findViewById(R.id.graph);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		// Only the progress id is handled; any other id returns null.
		if (id == PROGRESS_DIALOG) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.loading_progress_title);
			progressDialog.setMessage(getResources().getString(
					R.string.loading_graph_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (SelectedWorkout.getInstance().workout.id != workoutId) {
			showDialog(PROGRESS_DIALOG);
			mLoadGraphThread = new Thread(mLoadGraph);
			mLoadGraphThread.start();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
