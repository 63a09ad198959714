/*
 * Shows a recorded workout's route on a map and can replay it. When the activity resumes with a
 * newly selected workout, it shows a progress dialog that can't be cancelled and loads the
 * locations on a background thread. The map itself is changed on the UI thread, and loadingHandler
 * dismisses the dialog afterwards. The replay moves along the route five locations at a time, each
 * step chained from the previous pan's completion callback with a 500 ms delay. It loops until
 * stopped from the menu or by pausing.
 */
package com.weldenor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.weldenor.controllers.MyLocationsController;
import com.weldenor.model.MyLocation;
import com.weldenor.model.SelectedWorkout;

import java.util.List;

public class WorkoutMap extends MapActivity implements Runnable {

  private static final int PROGRESS_DIALOG = 0;
  private MapView map;

  /**
   * Overlay that drawTrack builds from the locations; its animationPoint is the replay marker that
   * run and startAnimation move.
   */
  private WorkoutOvarlay track;
  private MapController mapController;
  private Thread mLoadMapThread;
  private ProgressDialog progressDialog;
  private List<MyLocation> locations;
  /**
   * Id of the workout whose track is loaded; it starts at 0, and onResume reloads whenever the
   * selected workout's id differs from it.
   */
  private long workoutId;
  private boolean animationStarted;
  /**
   * Replay position in locations; -5 makes the next step restart at 0, and size makes a still
   * pending step jump to the last point and end the chain.
   */
  private int index;
  private int size;

  private Runnable mLoadMap = new Runnable() {
    @Override
    public void run() {
      drawTrack();
      loadingHandler.sendEmptyMessage(0);
    }
  };

  private Handler loadingHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      dismissDialog(PROGRESS_DIALOG);
    }
  };

  private void drawTrack() {

    // Runs on the loader thread; the locations and size set here are later read by the replay
    // methods on the UI thread.
    workoutId = SelectedWorkout.getInstance().workout.id;
    locations = MyLocationsController.getLocationsByWorkoutId(workoutId,
        WorkoutMap.this);

    size = locations.size();
    
    track = new WorkoutOvarlay(locations);

    // The span of the whole list sizes the zoom, and its centre becomes the map centre.
    final MyLocationsController.LocSpan ls = MyLocationsController.getSpan(locations);

    // The map is changed on the UI thread, which draws it; this runs before loadingHandler's message.
    runOnUiThread(new Runnable() {
      public void run() {
        mapController = map.getController();

        mapController.zoomToSpan(ls.spanLat, ls.spanLng);

        map.getOverlays().clear();
        map.getOverlays().add(track);
        GeoPoint center = ls.getCenter();
        mapController.setCenter(center);
        map.setSatellite(false);

        // Replay is off for a newly loaded track.
        animationStarted = false;
      }
    });

  }

  @Override
  protected boolean isRouteDisplayed() {
    // No route directions are shown; MapActivity requires this answer.
    return false;
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.workout_map);

    map = (MapView) findViewById(R.id.map);
    map.setBuiltInZoomControls(true);

  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case PROGRESS_DIALOG:
      progressDialog = new ProgressDialog(this);
      progressDialog.setTitle(R.string.loading_progress_title);
      progressDialog.setMessage(this.getResources().getString(
          R.string.loading_map_message));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      dialog = progressDialog;
      break;
    default:
      dialog = null;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.map_menu, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // changeView toggles satellite mode, and the item then offers the opposite view.
    if (item.getItemId() == R.id.changeView) {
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
    if(item.getItemId() == R.id.startStop) {
      // startStop keeps animationStarted, the item's title and its icon in step; stopping only
      // flags the chain to end at its next step.
      if (animationStarted) {
        animationStarted = false;
        item.setTitle(R.string.start_animation);
        item.setIcon(R.drawable.start);
        stopAnimation();
      } else {
        animationStarted = true;
        item.setTitle(R.string.stop_animation);
        item.setIcon(R.drawable.stop);
        startAnimation();
      }
    }
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Ends the replay chain so no further step is scheduled while paused.
    stopAnimation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On the first resume this loads only when the selected id isn't 0; returning with the same
    // workout skips the reload.
    if (SelectedWorkout.getInstance().workout.id != workoutId) {
      showDialog(PROGRESS_DIALOG);
      mLoadMapThread = new Thread(mLoadMap);
      mLoadMapThread.start();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Runs when a step's animation ends: the next step follows half a second later, posted, so the
   * UI thread does not sleep.
   */
  private Runnable mNextStep = new Runnable() {
    public void run() {
      map.postDelayed(WorkoutMap.this, 500);
    }
  };

  /**
   * One replay step, run on the UI thread through postDelayed: advance five locations, clamp to
   * the last one, and pan there. While replay is on, the pan's callback schedules the next step;
   * after the last location, index becomes -5, so the following step starts again at 0. Example
   * with size 12: indexes 0, 5, 10, 11, then 0 again.
   */
  public void run() {
    index += 5;
    if(index >= size) {
      index = size - 1;
    }
    if (index < size) {
      track.animationPoint = locations.get(index).getPoint();
      if (animationStarted) {
        mapController.animateTo(track.animationPoint, mNextStep);
      } else {
        mapController.animateTo(track.animationPoint);
      }
      if (index == size - 1) {
        index = -5;
      }
    }
  }

  private void startAnimation(){
    index = 0;
    // Pans straight to the first location and starts the chain through mNextStep; drawTrack must
    // already have run, since track and locations come from it.
    track.animationPoint = locations.get(index).getPoint();
    map.getController().animateTo(track.animationPoint, mNextStep);
  }
  
  private void stopAnimation() {
    // With index at size, a step still queued clamps to the last location and, with
    // animationStarted false, pans without a callback, which ends the chain.
    index = size;
    animationStarted = false;
  }
}
