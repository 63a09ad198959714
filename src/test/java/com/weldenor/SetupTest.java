/*
 * Robolectric tests of the first-run path. A fresh launch of WeldeNor forwards to SettupApp and
 * finishes, and the licence dialog gates setup. The unit page and the form validation lead to a
 * registration prompt, and the profile and settings are read back once setup ends. freshStart is
 * shared by the first two tests; the third builds SettupApp directly with an extra that changes
 * where setup returns.
 */
package com.weldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldenor.controllers.UserInfoController;
import com.weldenor.model.Settings;
import com.weldenor.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start and first-run setup. */
public class SetupTest extends HostTest {

    /** Launches WeldeNor on a fresh install and returns the setup it sends to. */
    static SettupApp freshStart() {
        // setup() takes the activity through create, start and resume, so any redirect issued on
        // launch is already recorded by its shadow when the next line reads it.
        WeldeNor main = Robolectric.buildActivity(WeldeNor.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettupApp.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Building SettupApp from the recorded intent, rather than from a new one, keeps any
        // extras that WeldeNor put on it.
        return Robolectric.buildActivity(SettupApp.class, next).setup().get();
    }

    @Test
    public void freshInstallGoesThroughSetupToTheMainScreen() {
        SettupApp setup = freshStart();
        // The licence is the first alert once setup is created, and the positive button must
        // dismiss it before the form is used.
        AlertDialog licence = latestAlert();
        assertEquals(setup.getString(R.string.eula), shadowOf(licence).getTitle().toString());
        click(licence, AlertDialog.BUTTON_POSITIVE);
        assertFalse(licence.isShowing());

        // Imperial is chosen before Next, so the second page (flipper child 1) labels weight in
        // pounds and takes height as feet plus inches.
        setup.findViewById(R.id.imperial).performClick();
        setup.findViewById(R.id.btnNext).performClick();
        assertEquals(1, ((ViewFlipper) setup.findViewById(R.id.settupViews)).getDisplayedChild());
        assertEquals("lbs", ((TextView) setup.findViewById(R.id.lblWeightUnit)).getText().toString());

        type(setup, R.id.name, "Ann");
        type(setup, R.id.height, "5");
        type(setup, R.id.heightInches, "11");
        // An empty weight and then a lone "." must both be refused with the validation toast; the
        // second case is text that is not empty yet holds no number.
        type(setup, R.id.weight, "");
        type(setup, R.id.email, "ann@example.com");
        setup.findViewById(R.id.btnFinish).performClick();
        assertEquals(setup.getString(R.string.validation_message), ShadowToast.getTextOfLatestToast());
        type(setup, R.id.weight, ".");
        setup.findViewById(R.id.btnFinish).performClick();
        assertEquals(setup.getString(R.string.validation_message), ShadowToast.getTextOfLatestToast());

        // 154 lb passes validation, and the alert that follows is the offer to register, which is
        // declined here.
        type(setup, R.id.weight, "154");
        setup.findViewById(R.id.btnFinish).performClick();
        AlertDialog register = latestAlert();
        assertEquals(setup.getString(R.string.registerOnSP), shadowOf(register).getTitle().toString());
        click(register, AlertDialog.BUTTON_NEGATIVE);

        UserInfo user = UserInfoController.getUserInfo(setup);
        assertEquals("Ann", user.name);
        assertEquals(180.0, user.height, 0.001);
        // Weight is stored in kilograms: 154 lb × 0.4536 ≈ 69.85 kg, which falls inside the 0.01
        // tolerance.
        assertEquals(69.85, user.weight, 0.01);
        // Declining registration still completes setup: the started flag and the imperial choice
        // are saved, and SettupApp finishes after starting WeldeNor again.
        assertTrue(Settings.getInstance().getStartedApp(setup));
        assertEquals(Settings.IMPERIAL, Settings.getInstance().getMetric(setup));
        assertTrue(setup.isFinishing());
        assertEquals(WeldeNor.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelOnTheLicenceClosesSetupUnsaved() {
        SettupApp setup = freshStart();
        // Declining the licence must end setup without saving a profile or the started flag, and
        // without starting any screen.
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(setup.isFinishing());
        assertNull(UserInfoController.getUserInfo(setup));
        assertFalse(Settings.getInstance().getStartedApp(RuntimeEnvironment.getApplication()));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void setupStartedWithTheBikeExtraReturnsToItsCaller() {
        // With the WeldeNorBike extra, setup ends by returning a result instead of launching
        // WeldeNor; -1 is Activity.RESULT_OK.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettupApp.class)
                .putExtra("WeldeNorBike", true);
        SettupApp setup = Robolectric.buildActivity(SettupApp.class, intent).setup().get();
        finishSetup(setup, "bo@example.com");
        // The alert after finishing is the registration offer, declined as in the first test.
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(setup.isFinishing());
        assertEquals(-1, shadowOf(setup).getResultCode());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }
}
