package com.weldenor;

import static com.weldenor.TestUtil.click;
import static com.weldenor.TestUtil.fix;
import static com.weldenor.TestUtil.latestAlert;
import static com.weldenor.TestUtil.saveUser;
import static com.weldenor.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldenor.controllers.MyLocationsController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.Settings;
import com.weldenor.model.TotalUsage;
import com.weldenor.model.Workout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 6: choose a type, record a workout, live map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })
public class RecordTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private ServiceController<WorkoutService> service;
    private long time = 1000000;

    /** The host's part: binds the real WorkoutService and starts ActiveWorkout with type wt. */
    private ActiveWorkout startActiveWorkout(int wt, boolean gps) {
        saveUser(app, "rec@example.com");
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutService.class), service.get().onBind(null));
        Intent i = new Intent(app, ActiveWorkout.class).putExtra("wt", wt);
        ActiveWorkout a = Robolectric.buildActivity(ActiveWorkout.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Feeds one GPS fix, 10 s after the last one. */
    private void feed(double lat, float accuracy) {
        time += 10000;
        Location l = fix(lat, 10.7, time);
        l.setProvider(LocationManager.GPS_PROVIDER);
        l.setAccuracy(accuracy);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static String shown(ActiveWorkout a, int switcherId) {
        return ((TextView) ((TextSwitcher) a.findViewById(switcherId)).getCurrentView()).getText().toString();
    }

    @Test
    public void recordAWorkoutAndSaveIt() {
        ActiveWorkout a = startActiveWorkout(0, true);
        assertEquals(a.getString(R.string.initializingGPS_title), String.valueOf(shadowOf(latestAlert()).getTitle()));
        feed(59.9, 5);
        assertEquals(a.getString(R.string.GPS_initilized), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.start).performClick();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("android.intent.action.GOAL_START", tap.getAction());
        assertEquals(ActiveWorkout.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        for (int i = 0; i <= 20; i++)
            feed(59.9 + i * 0.0005, 5);
        assertEquals("1.11", shown(a, R.id.distanceSwitcher));
        assertEquals("km", ((TextView) a.findViewById(R.id.distanceUnit)).getText().toString());
        assertEquals("20.05", shown(a, R.id.curSpeedSwitcher));
        assertEquals("20.05", shown(a, R.id.avgSpeedSwitcher));
        assertEquals("2.99", shown(a, R.id.curPaceSwitcher));
        assertTrue(((TextView) a.findViewById(R.id.totalTime)).getText().toString().startsWith("00:03:30"));
        assertEquals(List.of("1.0 kilometers crossed in ", "3 minutes"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        shadowOf((Activity) a).clickMenuItem(R.id.change_stat_view);
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.statViews)).getDisplayedChild());

        a.findViewById(R.id.end).performClick();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals(WorkoutsList.class.getName(), shadowOf((Activity) a).getNextStartedActivity().getComponent().getClassName());
        List<Workout> saved = WorkoutsController.getWorkouts(a);
        assertEquals(1, saved.size());
        Workout w = saved.get(0);
        assertEquals(1, w.mActivityType);
        assertEquals(21, MyLocationsController.getLocationsByWorkoutId(w.id, a).size());
        assertEquals(w.distance, TotalUsage.getUsage(a).distance, 0.5);
        assertEquals(w.id, Settings.getInstance().getRecords(a).get(0).get(0).id);
    }
}
