/*
 * Runs workouts from type choice to saved record, with the real WorkoutService bound to
 * ActiveWorkout and GPS fixes fed by hand. Each fix comes 10 s after the last, with the fix time
 * and the system clock moved together, and the main looper is idled so the fix is handled before
 * the next assertion. Results are read from TextSwitcher views, toasts, alerts, the spoken text of
 * the last TextToSpeech instance and, once saved, the controllers. The map tab's activity is
 * reached through RealFramework.Local.
 */
package com.weldenor;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;
import com.weldenor.controllers.MyLocationsController;
import com.weldenor.controllers.UserInfoController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.Settings;
import com.weldenor.model.TotalUsage;
import com.weldenor.model.Workout;
import com.weldenor.view.NagDialog;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Choose a type, record a workout, live map. */
public class RecordTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Set by startActiveWorkout and kept so a test can add listeners to the running service.
     */
    private ServiceController<WorkoutService> service;
    private ActivityController<ActiveWorkout> screen;
    /**
     * Fix time in ms. Each feed adds 10000, so consecutive fixes are 10 s apart.
     */
    private long time = 1000000;

    /** The host's part: binds the real WorkoutService and starts ActiveWorkout with type wt. */
    private ActiveWorkout startActiveWorkout(int wt, boolean gps) {
        saveUser(app, "rec@example.com");
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // The service is created directly and its binder is registered for its component.
        // ActiveWorkout's bindService therefore gets this instance.
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutService.class), service.get().onBind(null));
        Intent i = new Intent(app, ActiveWorkout.class).putExtra("wt", wt);
        screen = Robolectric.buildActivity(ActiveWorkout.class, i).setup();
        // Runs work posted during setup before the screen is returned.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** Feeds one GPS fix, 10 s after the last one. */
    private void feed(double lat, float accuracy) {
        time += 10000;
        Location l = fix(lat, 10.7, time);
        l.setProvider(LocationManager.GPS_PROVIDER);
        l.setAccuracy(accuracy);
        // The same 10 s is added to the system clock and stamped on the fix as elapsed realtime,
        // so both clocks agree with the fix time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the text of the TextSwitcher's current view, which is what setText last changed.
     */
    private static String shown(ActiveWorkout a, int switcherId) {
        return ((TextView) ((TextSwitcher) a.findViewById(switcherId)).getCurrentView()).getText().toString();
    }

    @Test
    public void recordAWorkoutAndSaveIt() {
        ActiveWorkout a = startActiveWorkout(1, true);
        // Until a fix arrives, the initializing-GPS alert shows. One fix with accuracy 5 ends it
        // with a toast.
        assertEquals(a.getString(R.string.initializingGPS_title), String.valueOf(shadowOf(latestAlert()).getTitle()));
        feed(59.9, 5);
        assertEquals(a.getString(R.string.GPS_initilized), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.start).performClick();
        // Starting posts an ongoing notification. Its tap intent carries the GOAL_START action and
        // the same wt, and resolves back to ActiveWorkout.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("android.intent.action.GOAL_START", tap.getAction());
        assertEquals(1, tap.getIntExtra("wt", -1));
        assertEquals(ActiveWorkout.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // Fixes 0.0005° of latitude apart are about 55.7 m each, so 20 steps make about 1.11 km.
        // 55.7 m per 10 s is about 20.05 km/h, giving a pace of 60 / 20.05 ≈ 2.99 min/km. The 1 km
        // mark falls about 180 s in, spoken as 3 minutes.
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

        // Ending needs a positive confirmation. Saving then runs until the screen finishes and
        // opens WorkoutsList.
        a.findViewById(R.id.end).performClick();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals(WorkoutsList.class.getName(), shadowOf((Activity) a).getNextStartedActivity().getComponent().getClassName());
        List<Workout> saved = WorkoutsController.getWorkouts(a);
        assertEquals(1, saved.size());
        Workout w = saved.get(0);
        // The intent's type 1 is stored as activity type 2 and filed under key 1 in records. All
        // 21 fixes are stored, and the totals grow by the workout's distance.
        assertEquals(2, w.mActivityType);
        assertEquals(21, MyLocationsController.getLocationsByWorkoutId(w.id, a).size());
        assertEquals(w.distance, TotalUsage.getUsage(a).distance, 0.5);
        assertEquals(w.id, Settings.getInstance().getRecords(a).get(1).get(0).id);
    }

    /**
     * Opens ActiveWorkout with GPS on and type 0, clears the initializing alert with one accurate
     * fix, and presses start.
     */
    private ActiveWorkout startedWorkout() {
        ActiveWorkout a = startActiveWorkout(0, true);
        feed(59.9, 5);
        a.findViewById(R.id.start).performClick();
        return a;
    }

    private static List<Boolean> pauseFlags() {
        List<Boolean> flags = new java.util.ArrayList<Boolean>();
        for (com.weldenor.model.MyLocation l : CurrentWorkout.getInstance().workout.locations)
            flags.add(l.isPause);
        return flags;
    }

    @Test
    public void inaccurateFixesAreIgnoredAndAResumeRecordsItsPointTwice() {
        ActiveWorkout a = startedWorkout();
        feed(59.900, 5);
        // The 60 m accuracy fix is dropped. The flags must read two normal points, two pause
        // points around the resume, then the fix after resuming.
        feed(59.901, 60);
        feed(59.902, 5);
        a.findViewById(R.id.start).performClick();
        // While paused, the start button is relabelled as continue.
        assertEquals(a.getString(R.string.continue_lbl), ((TextView) a.findViewById(R.id.start)).getText().toString());
        feed(59.903, 5);
        feed(59.904, 5);
        a.findViewById(R.id.start).performClick();
        feed(59.905, 5);
        assertEquals(List.of(false, false, true, true, false), pauseFlags());
    }

    @Test
    public void everyHundredthPointIsSavedInTheBackground() {
        ActiveWorkout a = startedWorkout();
        boolean[] autoSaved = { false };
        service.get().addWorkoutListener(new IWorkoutListener() {
            public void onStateChanged(CurrentWorkout cw) {
            }

            public void onSaved(CurrentWorkout cw) {
            }

            public void onAutoSaved(CurrentWorkout cw) {
                autoSaved[0] = true;
            }
        });
        // 100 accepted fixes must trigger a background save holding all 100 points before the
        // workout is ended.
        for (int i = 0; i < 100; i++)
            feed(59.9 + i * 0.0001, 5);
        waitFor(() -> autoSaved[0]);
        List<Workout> saved = WorkoutsController.getWorkouts(a);
        assertEquals(1, saved.size());
        assertEquals(100, MyLocationsController.getLocationsByWorkoutId(saved.get(0).id, a).size());
    }

    @Test
    public void withGpsOffTheNoGpsDialogShowsAndNoLeavesWithoutAWorkout() {
        ActiveWorkout a = startActiveWorkout(0, false);
        AlertDialog noGps = latestAlert();
        assertEquals(a.getString(R.string.no_gps_title), String.valueOf(shadowOf(noGps).getTitle()));
        // Declining the no-GPS dialog finishes the screen and starts no other activity.
        click(noGps, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf((Activity) a).getNextStartedActivity());
    }

    /**
     * Feeds 3 fixes, ends with confirmation, then polls until the upload question shows and
     * accepts it.
     */
    private void endRegisteredWorkout(ActiveWorkout a) {
        for (int i = 0; i < 3; i++)
            feed(59.9 + i * 0.001, 5);
        a.findViewById(R.id.end).performClick();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.getString(R.string.upload_workout_q).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aRegisteredUserUploadsAndSharesAfterRecording() throws Exception {
        // Its LOG is read at the end to check what was uploaded and posted.
        WebStandIn.start();
        ActiveWorkout a = startedWorkout();
        // The user gets a new email and is registered with a password, so the upload goes out
        // under that email.
        com.weldenor.model.UserInfo u = UserInfoController.getUserInfo(a);
        u.email = "after@example.com";
        UserInfoController.updateUserInfo(a, u);
        u.password = "pw";
        assertTrue(UserInfoController.registerUserInfo(a, u));
        endRegisteredWorkout(a);

        // After the upload, the share question appears. Accepting it asks for credentials in an
        // auth dialog.
        waitFor(() -> a.getString(R.string.share).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog auth = latestAlert();
        assertEquals(a.getString(R.string.twitter_auth), String.valueOf(shadowOf(auth).getTitle()));
        ((TextView) auth.findViewById(R.id.username)).setText("ann");
        ((TextView) auth.findViewById(R.id.password)).setText("pw");
        click(auth, AlertDialog.BUTTON_POSITIVE);
        // Facebook's share runs beside Twitter's; the test ends once both have answered.
        waitFor(() -> a.isFinishing() && ShadowToast.showedToast(a.getString(R.string.facebook_share_success)));
        // The upload line names the new email and the 3 fed points, the status line carries a
        // shortened link, and the workout is marked as sent.
        assertTrue(WebStandIn.LOG.stream().anyMatch(l -> l.matches("uploaded: \\d+ after@example.com .* 3 points")));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.twitter_update_success)));
        assertTrue(WebStandIn.LOG.stream().anyMatch(l -> l.startsWith("status: Finished Running: ") && l.contains("http://bit.ly/")));
        assertTrue(WorkoutsController.getWorkouts(a).get(0).isSended);
    }

    @Test
    public void anUploadTheSiteRefusesShowsItsMessageAfterRecording() throws Exception {
        WebStandIn.start();
        ActiveWorkout a = startedWorkout();
        // Only the registered flag is set, with no registration, so the refusal text naming the
        // saveUser email is toasted.
        Settings.getInstance().setRegistered(true, a);
        endRegisteredWorkout(a);
        waitFor(a::isFinishing);
        assertEquals("Unknown user rec@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceNotificationsFollowTheTimeSetting() {
        // With a 30 s interval, fixes 0.0001° apart add about 11.1 m each, so three steps give
        // 33.42 m at the 30 s mark.
        Settings.getInstance().setVoiceNotificationType(app, Settings.NOTIFICATION_TYPE.TIME);
        Settings.getInstance().setNotificationTime(app, 30);
        startedWorkout();
        for (int i = 0; i < 4; i++)
            feed(59.9 + i * 0.0001, 5);
        assertEquals(List.of("33.42 meters crossed in ", "30 seconds"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    @Test
    public void theLiveMapFollowsTheFixesOnceStarted() {
        ActiveWorkout a = startActiveWorkout(0, true);
        feed(59.9, 5);
        a.getTabHost().setCurrentTabByTag(ActiveWorkout.MAP_TAB);
        // Before start, the map tab cannot show; after the alert it falls back to the details tab.
        assertEquals(a.getString(R.string.cant_show_map), String.valueOf(shadowOf(latestAlert()).getTitle()));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ActiveWorkout.DETAILS_TAB, a.getTabHost().getCurrentTabTag());

        a.findViewById(R.id.start).performClick();
        a.getTabHost().setCurrentTabByTag(ActiveWorkout.MAP_TAB);
        // RealFramework.Local keeps the activity of the intent tab started last, which is the map
        // screen here.
        LiveWorkoutMap map = (LiveWorkoutMap) RealFramework.Local.started;
        MapView mapView = (MapView) map.findViewById(R.id.live_map);
        TextView info = (TextView) map.findViewById(R.id.lblInfo);
        feed(59.900, 5);
        feed(59.901, 5);
        // One overlay, centred on the last fix in E6 units (59.901 × 10^6). The info label reads
        // distance after this fix and total time after the next.
        assertEquals(1, mapView.getOverlays().size());
        assertEquals(59901000, mapView.getMapCenter().getLatitudeE6());
        assertEquals(map.getString(R.string.distance), info.getText().toString());
        feed(59.902, 5);
        assertEquals(map.getString(R.string.totalTime), info.getText().toString());

        shadowOf(map).clickMenuItem(R.id.change_map_view);
        // The map-view menu item switches the map to satellite.
        assertTrue(mapView.isSatellite());
        shadowOf(map).clickMenuItem(R.id.change_stat_view);
        feed(59.903, 5);
        feed(59.904, 5);
        feed(59.905, 5);
        assertEquals(map.getString(R.string.curPace), info.getText().toString());

        // Screens destroyed without finishing let go of the workout and the service.
        ActivityController<LiveWorkoutMap> another = Robolectric.buildActivity(LiveWorkoutMap.class).setup();
        // One observer is removed per destroyed map screen. Destroying the workout screen unbinds
        // the service once.
        int observers = CurrentWorkout.getInstance().countObservers();
        another.destroy();
        assertEquals(observers - 1, CurrentWorkout.getInstance().countObservers());
        screen.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Sends one touch event at window coordinates, with both event times zero.
     */
    private static void touch(Activity a, int action, float x, float y) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void chooseATypeAndStartIt() {
        WorkoutOptions options = Robolectric.buildActivity(WorkoutOptions.class).setup().get();
        TextSwitcher label = (TextSwitcher) options.findViewById(R.id.typeSwitcher);
        assertEquals("Running", ((TextView) label.getCurrentView()).getText().toString());
        // DPAD left turns the carousel to Cycling, and a rightward swipe from x 100 to 300 turns
        // it back. DPAD right then reaches the More entry, whose centre press lists 18 further
        // types.
        options.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals("Cycling", ((TextView) label.getCurrentView()).getText().toString());
        touch(options, MotionEvent.ACTION_DOWN, 100, 300);
        touch(options, MotionEvent.ACTION_UP, 300, 300);
        assertEquals("Running", ((TextView) label.getCurrentView()).getText().toString());
        options.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(options.getString(R.string.more), ((TextView) label.getCurrentView()).getText().toString());
        options.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertEquals(18, latestAlert().getListView().getAdapter().getCount());
        latestAlert().dismiss();

        tapTheFrontIcon(options);
        AlertDialog more = latestAlert();
        assertEquals(18, more.getListView().getAdapter().getCount());
        // Item 4 is type 8. The nag dialog must be declined before ActiveWorkout starts; then type
        // 8 is remembered and the screen finishes.
        shadowOf(more).clickOnItem(4);
        NagDialog nag = (NagDialog) latestDialog();
        click(nag, AlertDialog.BUTTON_NEGATIVE);
        Intent started = shadowOf(options).getNextStartedActivity();
        assertEquals(ActiveWorkout.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("wt", -1));
        assertEquals(8, Settings.getInstance().getPreviousType(options));
        assertTrue(options.isFinishing());
    }

    /** On a 480x854 screen the press point is set another way; the front icon is still over it. */
    @Test
    @Config(qualifiers = "w480dp-h854dp")
    public void theFrontIconStartsOnA480x854Screen() {
        ActivityController<WorkoutOptions> screen = Robolectric.buildActivity(WorkoutOptions.class).setup();
        WorkoutOptions options = screen.get();
        // Taking the screen through pause, stop and restart must leave iv1 in front, starting type
        // 0.
        screen.pause().stop().restart().start().resume();
        assertEquals(R.id.iv1, tapTheFrontIcon(options));
        click((NagDialog) latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, shadowOf(options).getNextStartedActivity().getIntExtra("wt", -1));
    }

    /** Taps the front icon where it is drawn, the lowest icon once the carousel has turned; returns its id. */
    private static int tapTheFrontIcon(WorkoutOptions options) {
        // Lets posted work run for 2 s, then samples each icon's animation 10 s past its start to
        // get its turned transform.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // y starts at -1, so the first icon is taken and any icon drawn lower replaces it.
        float[] front = { 0, -1 };
        int frontId = 0;
        for (int id : new int[] { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 }) {
            View icon = options.findViewById(id);
            Transformation turned = new Transformation();
            icon.getAnimation().getTransformation(icon.getAnimation().getStartTime() + 10000, turned);
            float[] centre = { icon.getWidth() / 2f, icon.getHeight() / 2f };
            // The centre is moved by the animation matrix, then offset by the icon's window
            // position.
            turned.getMatrix().mapPoints(centre);
            int[] at = new int[2];
            icon.getLocationInWindow(at);
            if (at[1] + centre[1] > front[1]) {
                front = new float[] { at[0] + centre[0], at[1] + centre[1] };
                frontId = id;
            }
        }
        // Press and release at the same point count as a tap.
        touch(options, MotionEvent.ACTION_DOWN, front[0], front[1]);
        touch(options, MotionEvent.ACTION_UP, front[0], front[1]);
        return frontId;
    }
}
