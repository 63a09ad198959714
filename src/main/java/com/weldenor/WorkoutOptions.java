/*
 * Lets the user pick a workout type from a carousel of five icons and then start that workout.
 * workoutType 0–3 are the front types, and 4 means "more", which opens a list of all activity
 * types. DPad keys, swipes and taps spin the carousel one slot by replaying one
 * CarousalAnimationSet per icon, picked by animIndex modulo five, and each spin moves workoutType
 * with it. Pressing the front icon or choosing from the list leads to startWorkout, which shows a
 * NagDialog and launches ActiveWorkout when that dialog is cancelled.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.Toast;

import com.weldenor.model.ActivityType;
import com.weldenor.model.Settings;
import com.weldenor.view.NagDialog;
import com.weldenor.view.animation.CarousalAnimationSet;

public class WorkoutOptions extends Activity {

  private static final int OTHER_ACTIVITY = 1;

  /**
   * One animation per carousel slot for spinning left; icon i plays slot (animIndex + i) % 5.
   */
  private CarousalAnimationSet leftAnimation[];

  private CarousalAnimationSet rightAnimation[];

  private TextSwitcher workoutTypeText;

  private int workoutType;
  private ImageView ivIcons[];

  /**
   * Screen point of the front icon, set in onCreate; a release within 50 px of it counts as a
   * press.
   */
  private float startX;
  private float startY;

  /**
   * Rotation counter that starts near 25000, so decrements on right spins keep it positive and % 5
   * never yields a negative index.
   */
  private int animIndex;

  /**
   * Press time and position from ACTION_DOWN, used on release to measure and time the swipe.
   */
  private long downTime;

  private float prevY;

  private float prevX;

  /**
   * Launches ActiveWorkout directly with the current type, without the NagDialog and without
   * saving the type.
   */
  View.OnClickListener onStartWorkoutClick = new View.OnClickListener() {
    public void onClick(View v) {
      Intent i = new Intent(WorkoutOptions.this, ActiveWorkout.class);
      i.putExtra("wt", workoutType);
      startActivityFromChild(WorkoutOptions.this, i, 0);
      finish();
    }
  };

  /**
   * Places the icons in their start slots by playing the left animations once, then advances
   * animIndex. Example: type 2 gives animIndex 25002, so icon 0 plays slot 2 and icon 1 plays slot
   * 3, and animIndex becomes 25003.
   */
  private void initCarousal() {
    for (int i = 0; i < 5; i++) {
      ivIcons[i].startAnimation(leftAnimation[(animIndex + i) % 5]);
    }
    animIndex++;
  }

  private void initLeftAnimations(int rX, int rY) {
    // For positioning, types of 5 or more are clamped to the "more" slot 4; workoutType itself is
    // left as it is.
    if (workoutType >= 5) {
      animIndex = 25000 + 5 - 1;
    } else {
      animIndex = 25000 + workoutType;
    }
    leftAnimation = new CarousalAnimationSet[5];
    // All slots share the radii rX and rY; the left and right sets differ only in the boolean
    // argument.
    leftAnimation[0] = new CarousalAnimationSet(0, 0.5f, true, rX, rY);
    leftAnimation[1] = new CarousalAnimationSet(Math.PI / 2, 0.5f, true, rX, rY);
    leftAnimation[2] = new CarousalAnimationSet(Math.PI, 1 / 3f, true, rX, rY);
    leftAnimation[3] = new CarousalAnimationSet(4 * Math.PI / 3, 1 / 3f, true,
        rX, rY);
    leftAnimation[4] = new CarousalAnimationSet(5 * Math.PI / 3, 1 / 3f, true,
        rX, rY);
  }

  private void initRightAnimations(int rX, int rY) {
    rightAnimation = new CarousalAnimationSet[5];
    rightAnimation[0] = new CarousalAnimationSet(0, 0.5f, false, rX, rY);
    rightAnimation[1] = new CarousalAnimationSet(Math.PI / 2, 0.5f, false, rX,
        rY);
    rightAnimation[2] = new CarousalAnimationSet(Math.PI, 1 / 3f, false, rX, rY);
    rightAnimation[3] = new CarousalAnimationSet(4 * Math.PI / 3, 1 / 3f, false,
        rX, rY);
    rightAnimation[4] = new CarousalAnimationSet(5 * Math.PI / 3, 1 / 3f, false,
        rX, rY);
  }

  /** "More" in front opens the activity list; any other type starts. */
  private void pressFrontIcon() {
    if (workoutType >= 4) {
      showDialog(OTHER_ACTIVITY);
    } else {
      startWorkout();
    }
  }

  private boolean isButtonClicked(float curX, float curY) {
    boolean clicked = true;
    // Distance from the front icon's point, not from where the finger went down.
    double distance = Math
        .sqrt((startX - curX) * (startX - curX) + (startY - curY)
            * (startY - curY));
    if (distance < 50) {
      pressFrontIcon();
    } else {
      clicked = false;
    }
    return clicked;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.workout_options);

    workoutTypeText = (TextSwitcher) findViewById(R.id.typeSwitcher);
    workoutType = Settings.getInstance().getPreviousType(this);
    // Types 0–3 show their name, found through ActivityType.INDEX shifted by one; 4 and above show
    // "more".
    if (workoutType < 4) {
      workoutTypeText.setText(ActivityType.getType(this)[ActivityType.INDEX[workoutType + 1]]);
    } else {
      workoutTypeText.setText(this.getResources().getString(R.string.more));
    }
    ivIcons = new ImageView[5];
    ivIcons[0] = (ImageView) findViewById(R.id.iv1);
    ivIcons[1] = (ImageView) findViewById(R.id.iv2);
    ivIcons[2] = (ImageView) findViewById(R.id.iv3);
    ivIcons[3] = (ImageView) findViewById(R.id.iv4);
    ivIcons[4] = (ImageView) findViewById(R.id.iv5);

    Display d = getWindowManager().getDefaultDisplay();
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      initLeftAnimations((int) (d.getWidth() * (2.5 / 6)), (int) (d.getHeight() * 0.125));
      initRightAnimations((int) (d.getWidth() * (2.5 / 6)), (int) (d.getHeight() * 0.125));

      startX = d.getWidth() / 2;
      startY = d.getHeight() * 0.5625f;
    } else {
      // Portrait example on a 480×800 display: rX 225, rY 125, and the front point is (240, 480).
      initLeftAnimations((int) (d.getWidth() * 0.46875), (int) (d.getHeight() * 0.15625));
      initRightAnimations((int) (d.getWidth() * 0.46875), (int) (d.getHeight() * 0.15625));
      startX = d.getWidth() / 2;
      // A display exactly 854 px high uses 0.55 instead of 0.6 for the front icon's height.
      if(d.getHeight() == 854) {
        startY = d.getHeight() * 0.55f;
      } else {
        startY = d.getHeight() * 0.6f;
      }
    }
    // Once per instance: a restart keeps the icons where they are, matching the type.
    initCarousal();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean retval = true;
    // DPad left and right spin one slot at the fastest 200 ms, centre presses the front icon, and
    // other keys go to the default handling.
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      spinCarousal(true, 200);
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      spinCarousal(false, 200);
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      pressFrontIcon();
    } else {
      retval = super.onKeyDown(keyCode, event);
    }
    return retval;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Toast.makeText(this, R.string.start_workout_info, Toast.LENGTH_SHORT)
        .show();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
    // Only DOWN and UP are handled: DOWN stores the start, UP chooses between a press and a spin,
    // and moves are ignored.
    case MotionEvent.ACTION_DOWN:
      prevX = event.getX();
      prevY = event.getY();
      downTime = event.getDownTime();
      break;
    case MotionEvent.ACTION_UP:
      if (!isButtonClicked(event.getX(), event.getY())) {
        processSpin(prevX, event.getX(), prevY, event.getY(), downTime,
            event.getEventTime());
      }
      break;
    }
    return super.onTouchEvent(event);
  }

  void processSpin(float prevX, float curX, float prevY, float curY,
      long prevTime, long curTime) {
    boolean spin;
    double distance = Math.sqrt((prevX - curX) * (prevX - curX) + (prevY - curY)
        * (prevY - curY));
    long timeDistance = curTime - prevTime;
    // Drags over 50 px choose the direction by where they end: below y 240 a leftward drag spins
    // left, and above it a rightward drag does. Shorter ones spin left when released at x ≤ 160
    // and right otherwise.
    if (distance > 50) {
      if (curY > 240) {
        spin = (curX < prevX);
      } else {
        spin = (curX > prevX);
      }
    } else {
      spin = (curX <= 160);
    }
    // Gesture time sets the spin duration, clamped to 200–1000 ms; for example a 350 ms swipe
    // spins in 350 ms, and a 2 s drag spins in 1000 ms.
    if (timeDistance < 200) {
      spinCarousal(spin, 200);
    } else if (timeDistance > 1000) {
      spinCarousal(spin, 1000);
    } else {
      spinCarousal(spin, timeDistance);
    }
  }

  private void spinCarousal(boolean left, long speed) {
    for (int i = 0; i < 5; i++) {
      if (left) {
        leftAnimation[(animIndex + i) % 5].setDuration(speed);
        ivIcons[i].startAnimation(leftAnimation[(animIndex + i) % 5]);
      } else {
        rightAnimation[(animIndex - i) % 5].setDuration(speed);
        ivIcons[i].startAnimation(rightAnimation[(animIndex - 1 + i) % 5]);
      }
    }
    // workoutType follows the front icon: left goes 0→1→…→4→0, and right goes the other way, with
    // 0 wrapping to 4 and any value above 4 becoming 3.
    if (left) {
      animIndex++;
      workoutType++;
      if (workoutType >= 5) {
        workoutType = 0;
      }
    } else {
      animIndex--;
      workoutType--;
      if (workoutType >= 4) {
        workoutType = 3;
      }
      if (workoutType < 0) {
        workoutType = 4;
      }
    }

    if (workoutType >= 4) {
      workoutTypeText.setText(this.getResources().getString(R.string.more));
    } else {
      workoutTypeText.setText(ActivityType.getType(this)[ActivityType.INDEX[workoutType + 1]]);
    }
  }

  private void startWorkout() {
    // The workout starts only from the dialog's cancel listener, which also saves the type as the
    // previous one; if the dialog reports an app launch instead, this screen just finishes.
    NagDialog nd = new NagDialog(this);
    nd.setOnCancelListener(new DialogInterface.OnCancelListener() {
      
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Intent i = new Intent(WorkoutOptions.this, ActiveWorkout.class);
        i.putExtra("wt", workoutType);
        Settings.getInstance().setPreviouseType(workoutType, WorkoutOptions.this);
        startActivityFromChild(WorkoutOptions.this, i, 0);
        finish();
      }
    });
    nd.setOnAppLaunchedListener(new Runnable() {
      
      @Override
      public void run() {
        finish();
      }
    });
    nd.show();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog res = null;
    switch (id) {
    case OTHER_ACTIVITY:
      // The list preselects the row for the current type; Android calls onCreateDialog only the
      // first time an id is shown, so this dialog is built once per activity and then reused.
      res = new AlertDialog.Builder(this).setSingleChoiceItems(
          R.array.activity_types, ActivityType.INDEX[workoutType + 1],
          dialogClick).setTitle(R.string.other_activity).create();
      break;
    default:
      res = super.onCreateDialog(id);
    }
    return res;
  }

  DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {

    public void onClick(DialogInterface dialog, int which) {
      // Maps the list row back to a type through ActivityType.ID, offset by one like INDEX, and
      // saves it before starting.
      workoutType = ActivityType.ID[which] - 1;
      Settings.getInstance().setPreviouseType(workoutType, WorkoutOptions.this);
      dialog.dismiss();
      startWorkout();
    }
  };
}
