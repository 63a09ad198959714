/*
 * Tests of registering, uploading and sharing, driven through the app's screens and controllers
 * while network traffic goes to the server that WebStandIn starts. Each test first calls
 * WebStandIn.start, which does work only once per JVM. It then waits for the app's background work
 * to show a dialog or toast, and checks both the app's stored state and the lines the server
 * printed into WebStandIn.LOG. That log and the server's memory last across tests, so each test
 * uses its own email and looks for matching lines rather than exact log contents.
 */
package com.weldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldenor.controllers.UploadController;
import com.weldenor.controllers.UserInfoController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.Settings;
import com.weldenor.model.UserInfo;
import com.weldenor.model.Workout;
import com.weldenor.view.NagDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Register, upload and share, through the web stand-in. */
public class WebTest extends HostTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh plain Activity, used only as
     * a Context for saving users and workouts.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void startStandIn() throws Exception {
        WebStandIn.start();
    }

    /**
     * Registration here goes synchronously through the controller and must succeed, so the server
     * knows the user before any upload names it.
     */
    private UserInfo registeredUser(String email) {
        UserInfo u = saveUser(context, email);
        u.password = "secret";
        assertTrue(UserInfoController.registerUserInfo(context, u));
        return u;
    }

    private static WorkoutDetails details(Workout w) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WorkoutDetails.class)
                .putExtra("workoutId", w.id).putExtra("workoutsList", new long[] { w.id });
        return Robolectric.buildActivity(WorkoutDetails.class, i).setup().get();
    }

    /** The device turns while the screen's thread runs; the screen keeps its instance. */
    private static void turn(ActivityController<?> screen) {
        // Robolectric recreates an activity on a configuration change unless the manifest says it
        // handles that change. The identity check asserts that the screen is kept, so a request
        // still running reports back to the same instance.
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Activity before = screen.get();
        screen.configurationChange(turned);
        assertTrue(screen.get() == before);
    }

    @Test
    public void setupRegistersTheUserOnTheSite() {
        SettupApp setup = Robolectric.buildActivity(SettupApp.class).setup().get();
        finishSetup(setup, "reg@example.com");
        // Accepts the registration offer, then enters a password in the dialog that follows.
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog password = latestAlert();
        ((EditText) password.findViewById(R.id.password)).setText("secret");
        click(password, AlertDialog.BUTTON_POSITIVE);

        // Passes only after the server has replied: the registered flag is set, and the cookie is
        // the server's Set-Cookie value, which begins with session=.
        waitFor(() -> setup.getString(R.string.registration_ok_title)
                .equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertTrue(Settings.getInstance().getRegistered(setup));
        assertTrue(UploadController.getCookie(setup).startsWith("session="));
        assertTrue(WebStandIn.LOG.contains("registered: reg@example.com"));
    }

    @Test
    public void profileRegistrationRefusedByTheSiteShowsTheError() {
        // No password is given before the register dialog is confirmed. The server answers a blank
        // email or password with a nonzero errorCode, which must end as the error title even after
        // the screen turns mid-request.
        saveUser(context, "refused@example.com");
        ActivityController<ProfileEdit> screen = Robolectric.buildActivity(ProfileEdit.class).setup();
        ProfileEdit profile = screen.get();
        shadowOf(profile).clickMenuItem(R.id.register);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        turn(screen);

        waitFor(() -> profile.getString(R.string.registration_error_title)
                .equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertFalse(Settings.getInstance().getRegistered(profile));
    }

    @Test
    public void uploadFromTheListMarksTheWorkoutSent() {
        registeredUser("up@example.com");
        // By the log check below, the server receives this workout as type 2 with 12 coordinates.
        Workout w = saveWorkout(context, 2, 12, 0.0005);
        ActivityController<WorkoutsList> screen = Robolectric.buildActivity(WorkoutsList.class).setup();
        WorkoutsList list = screen.get();
        ListView view = (ListView) list.findViewById(R.id.workoutsList);
        // Rows must be laid out before the long-click, and again after the upload, when
        // getChildAt(0) reads the refreshed row.
        shadowOf(view).populateItems();
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, w.id);
        // Item 1 of the long-click menu starts the upload, and the screen then turns while it
        // runs.
        shadowOf(latestAlert()).clickOnItem(1);
        turn(screen);

        waitForToast(list.getString(R.string.upload_complete));
        assertTrue(latestDialog() instanceof NagDialog);
        assertTrue(WorkoutsController.getWorkoutById(w.id, list).isSended);
        // \\d+ matches the id the server assigns, which depends on earlier uploads in the same
        // JVM.
        assertTrue(WebStandIn.LOG.stream().anyMatch(
                l -> l.matches("uploaded: \\d+ up@example.com " + w.date + " type 2 12 points")));
        shadowOf(view).populateItems();
        ImageView icon = (ImageView) view.getChildAt(0).findViewById(R.id.icon);
        // The row icon of a sent workout is built from R.drawable.tc2.
        assertEquals(R.drawable.tc2, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void uploadByAUserTheSiteDoesNotKnowFails() {
        // The app believes the user is registered, but the server never saw this email. It answers
        // the upload with errorCode 2, so both the list and the details screen show upload_failed.
        saveUser(context, "stranger@example.com");
        Settings.getInstance().setRegistered(true, context);
        Workout w = saveWorkout(context, 1, 5, 0.0005);
        WorkoutsList list = Robolectric.buildActivity(WorkoutsList.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.workoutsList);
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, w.id);
        shadowOf(latestAlert()).clickOnItem(1);
        waitForToast(list.getString(R.string.upload_failed));

        WorkoutDetails details = details(w);
        // Clears the list's toast so the next wait cannot match it.
        ShadowToast.reset();
        shadowOf(details).clickMenuItem(R.id.upload);
        waitForToast(details.getString(R.string.upload_failed));
        assertFalse(WorkoutsController.getWorkoutById(w.id, details).isSended);
    }

    @Test
    public void detailsShareGoesToFacebookAndTwitterWithAShortLink() {
        registeredUser("share@example.com");
        Workout w = saveWorkout(context, 1, 6, 0.0005);
        WorkoutDetails details = details(w);
        // The workout is uploaded first so the server can find it by user and date when it is
        // shared.
        shadowOf(details).clickMenuItem(R.id.upload);
        waitForToast(details.getString(R.string.upload_complete));

        shadowOf(details).clickMenuItem(R.id.share);
        waitFor(() -> details.getString(R.string.share).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        // Confirming the share posts to Facebook, then asks for Twitter credentials, since none
        // are stored.
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> details.getString(R.string.twitter_auth).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertTrue(WebStandIn.LOG.stream().anyMatch(l -> l.startsWith("facebook shared: ")));
        AlertDialog auth = latestAlert();
        ((EditText) auth.findViewById(R.id.username)).setText("ann");
        ((EditText) auth.findViewById(R.id.password)).setText("pw");
        click(auth, AlertDialog.BUTTON_POSITIVE);

        waitForToast(details.getString(R.string.twitter_update_success));
        assertTrue(WebStandIn.LOG.stream().anyMatch(l -> l.startsWith("status: Finished Running: ")
                && l.contains("http://bit.ly/")));
        // Credentials typed into the dialog are used for this post only and are not saved.
        assertEquals("", Settings.getInstance().getTwitterUsername(details));

        // With credentials stored, the share asks for none and posts with those.
        Settings.getInstance().setTwitterUsername(details, "ann");
        Settings.getInstance().setTwitterPassword(details, "pw");
        // Earlier status lines are already in the shared log, so the check counts exactly one more
        // instead of looking at content.
        long statuses = WebStandIn.LOG.stream().filter(l -> l.startsWith("status: ")).count();
        shadowOf(details).clickMenuItem(R.id.share);
        waitFor(() -> details.getString(R.string.share).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        // Reset after the share dialog opens, so only a toast from this second post counts.
        ShadowToast.reset();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitForToast(details.getString(R.string.twitter_update_success));
        assertEquals(statuses + 1, WebStandIn.LOG.stream().filter(l -> l.startsWith("status: ")).count());
    }

    @Test
    public void sharingAWorkoutNeverUploadedShowsTheShareError() {
        // The workout is never uploaded, so the server's share lookup gives errorCode 4 and the
        // app shows share_error.
        saveUser(context, "never@example.com");
        WorkoutDetails details = details(saveWorkout(context, 1, 4, 0.0005));
        shadowOf(details).clickMenuItem(R.id.share);
        waitForToast(details.getString(R.string.share_error));
    }
}
