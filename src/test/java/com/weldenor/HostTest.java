/*
 * Base class for the Robolectric tests: it registers the RealFramework shadows and offers helpers
 * that act for the user and the device. They cover typing, reading and clicking dialogs, waiting
 * on background work, finishing setup, and saving users and recorded workouts. The dialog and
 * click helpers idle the main looper first or afterwards, so posted work has run before a test
 * looks.
 */
package com.weldenor;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.widget.EditText;

import com.weldenor.controllers.UserInfoController;
import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.UserInfo;
import com.weldenor.model.Workout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests and the start: Robolectric, with the real framework classes of RealFramework,
 * and the helpers that do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealFramework.Activity.class, RealFramework.Host.class, RealFramework.Spec.class,
        RealFramework.Animator.class, RealFramework.Local.class })
public abstract class HostTest {

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Idles the main looper first, so a dialog posted by a handler is already showing.
    static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) latestDialog();
    }

    // Idles afterwards, so the button's listener and whatever it posts have run.
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as the app's threads finish their work. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with 20 ms sleeps, about ten seconds of waiting before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Accepts the licence, keeps metric units, fills a valid profile and presses Finish. */
    static void finishSetup(SettupApp setup, String email) {
        // The first dialog is the licence; its positive button accepts it.
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        setup.findViewById(R.id.btnNext).performClick();
        type(setup, R.id.name, "Test");
        type(setup, R.id.height, "180");
        type(setup, R.id.weight, "70");
        type(setup, R.id.email, email);
        setup.findViewById(R.id.btnFinish).performClick();
    }

    static UserInfo saveUser(Context c, String email) {
        UserInfo u = new UserInfo();
        u.name = "Test";
        u.email = email;
        u.height = 180;
        u.weight = 70;
        u.id = UserInfoController.saveUserInfo(c, u);
        return u;
    }

    /** Records and saves a workout through CurrentWorkout: points fixes 10 s and step degrees apart. */
    static Workout saveWorkout(Context c, int activityId, int points, double step) {
        // Each workout starts a minute after the previous one, giving distinct dates that order
        // the list.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // activityId - 1 maps activity id 1 to index 0, the same offset RecordsList uses between
        // its keys and activity ids.
        CurrentWorkout cw = CurrentWorkout.getNewInstance(activityId - 1, 70, c);
        for (int i = 0; i < points; i++)
            cw.updateLocation(fix(59.9 + i * step, 10.7, i * 10000L), false, false);
        cw.saveWorkout();
        return cw.workout;
    }

    static Location fix(double lat, double lng, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setAccuracy(5);
        return l;
    }
}
