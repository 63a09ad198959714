/*
 * Drives the app's main screens through their views, menus and dialogs, then reads the results
 * back through Settings, the controllers and the content resolver. Each test sets up its own
 * state: saveUser stores a profile, flags are set on the Settings singleton, and GPS is switched
 * on or off on the shadow LocationManager before a screen is built. Launches are checked by the
 * intents they queue, which next pops one at a time. saveUser, type, click and the latest-dialog
 * helpers are inherited from HostTest.
 */
package com.weldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.weldenor.controllers.UserInfoController;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.Settings;
import com.weldenor.model.UserInfo;
import com.weldenor.providers.UsersProvider;
import com.weldenor.providers.WorkoutsProvider;
import com.weldenor.view.NagDialog;
import com.weldenor.view.NewVersionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Main menu, profile, settings, providers, new-version dialog. */
public class MainTest extends HostTest {

    /**
     * A plain resumed activity used as the Context for Settings, the controllers and the resolver.
     * JUnit builds a new test instance per test method, so each test gets its own.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call removes one queued intent, so consecutive calls see successive launches. With
     * nothing queued the intent is null and the call fails.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMainMenuOpensEachScreen() {
        saveUser(context, "main@example.com");
        Settings.getInstance().setStartedApp(true, context);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WeldeNor main = Robolectric.buildActivity(WeldeNor.class).setup().get();
        // Building the main screen shows the reminder dialog, and the negative button must close
        // it. A second launch must show no new dialog, which the identity check on the latest
        // dialog proves.
        NagDialog nag = (NagDialog) latestDialog();
        click(nag, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(nag.isShowing());
        Robolectric.buildActivity(WeldeNor.class).setup();
        assertTrue(latestDialog() == nag);

        ListView menu = (ListView) main.findViewById(R.id.mainMenuList);
        assertEquals(4, menu.getAdapter().getCount());
        String[] screens = { WorkoutOptions.class.getName(), WorkoutsList.class.getName(),
                RecordsList.class.getName(), ProfileEdit.class.getName() };
        // Rows map to screens in order: 0 workout options, 1 workouts list, 2 records, 3 profile.
        for (int row = 0; row < 4; row++) {
            menu.performItemClick(null, row, row);
            assertEquals(screens[row], next(main));
        }
        // With GPS now off, the workout row raises the no-GPS alert first, and declining it still
        // opens WorkoutOptions.
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        menu.performItemClick(null, 0, 0);
        AlertDialog noGps = latestAlert();
        assertEquals(main.getString(R.string.no_gps_title), String.valueOf(shadowOf(noGps).getTitle()));
        click(noGps, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(WorkoutOptions.class.getName(), next(main));

        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsEdit.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.about);
        assertTrue(String.valueOf(shadowOf(latestAlert()).getMessage()).startsWith("Version: 1.0\n"));
        main.findViewById(R.id.linkButton).performClick();
        assertEquals("http://www.fitness-tracker.example", shadowOf(main).getNextStartedActivity().getDataString());

        // Back while the app has turned GPS on is consumed and asks about switching GPS off on
        // exit. The flag is then cleared on the singleton so it does not stay set.
        Settings.getInstance().setActivatedGps(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.gps_disable_exit), String.valueOf(shadowOf(latestAlert()).getTitle()));
        Settings.getInstance().setActivatedGps(false);
        main.finish();
    }

    @Test
    public void theProfileLoadsInTheUnitSystemAndSavesOnLeaving() {
        saveUser(context, "me@example.com");
        Settings.getInstance().setMetric(Settings.IMPERIAL, context);
        ProfileEdit profile = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        // Imperial display splits height into feet and inches and shows weight in pounds, so the
        // stored 70 kg reads 154.0.
        assertEquals("5.0", ((EditText) profile.findViewById(R.id.height)).getText().toString());
        assertEquals("11.0", ((EditText) profile.findViewById(R.id.heightInches)).getText().toString());
        assertEquals("154.0", ((EditText) profile.findViewById(R.id.weight)).getText().toString());

        // finish is refused while a field is invalid: an empty name keeps the screen open and
        // toasts the validation message, and so does a lone dot in weight.
        type(profile, R.id.name, "");
        profile.finish();
        assertFalse(profile.isFinishing());
        assertEquals(profile.getString(R.string.validation_message), ShadowToast.getTextOfLatestToast());

        type(profile, R.id.name, "Renamed");
        type(profile, R.id.weight, ".");
        profile.finish();
        assertFalse(profile.isFinishing());
        type(profile, R.id.weight, "154");
        type(profile, R.id.height, "6");
        type(profile, R.id.heightInches, "0");
        // With valid fields the screen finishes and stores metric values: 6 ft 0 in comes back as
        // 182.0 cm, and 154 lb as about 69.85 kg (154 × 0.4536).
        profile.finish();
        assertTrue(profile.isFinishing());
        UserInfo saved = UserInfoController.getUserInfo(profile);
        assertEquals("Renamed", saved.name);
        assertEquals(182.0, saved.height, 0.001);
        assertEquals(69.85, saved.weight, 0.01);
    }

    @Test
    public void settingsAreSavedOnLeavingAndCanBeReset() {
        // Changes are made on the views and written only when the screen finishes, so every getter
        // is read after finish.
        Settings s = Settings.getInstance();
        SettingsEdit edit = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        edit.findViewById(R.id.imperial).performClick();
        ((CheckBox) edit.findViewById(R.id.tbAskSharing)).setChecked(false);
        edit.findViewById(R.id.rbTime).performClick();
        type(edit, R.id.etDistance, "2");
        // Notification time is typed in minutes and stored in seconds, so 2.5 becomes 150, and
        // reopening shows 2.5 again.
        type(edit, R.id.etTime, "2.5");
        edit.finish();
        assertEquals(Settings.IMPERIAL, s.getMetric(edit));
        assertFalse(s.getSharingAsk(edit));
        assertEquals(Settings.NOTIFICATION_TYPE.TIME.ordinal(), s.getVoiceNotificationType(edit));
        assertEquals(2.0f, s.getNotificationDistance(edit), 0);
        assertEquals(150, s.getNotificationTime(edit));

        edit = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        assertEquals("2.5", ((EditText) edit.findViewById(R.id.etTime)).getText().toString());
        ((CheckBox) edit.findViewById(R.id.cbVoiceNotification)).setChecked(false);
        type(edit, R.id.etDistance, "3");
        // An unparsable time keeps the stored 150 s while the valid distance 3 is still saved.
        type(edit, R.id.etTime, "abc");
        edit.finish();
        assertFalse(s.getVoiceNotification(edit));
        assertEquals(3.0f, s.getNotificationDistance(edit), 0);
        assertEquals(150, s.getNotificationTime(edit));

        // Reset, then leave the screen that shows.
        edit = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        // Reset may finish the screen and launch a new one. In that case the queued intent is
        // built into the new screen, which must show the default distance 1.0. Leaving it saves
        // the defaults: metric, 1.0 and 600 s.
        shadowOf(edit).clickMenuItem(R.id.resetSettings);
        if (edit.isFinishing())
            edit = Robolectric.buildActivity(SettingsEdit.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        assertEquals("1.0", ((EditText) edit.findViewById(R.id.etDistance)).getText().toString());
        edit.onBackPressed();
        assertEquals(Settings.METRIC, s.getMetric(edit));
        assertEquals(1.0f, s.getNotificationDistance(edit), 0);
        assertEquals(600, s.getNotificationTime(edit));
    }

    @Test
    public void theProvidersServeTheUserAndTheWorkouts() {
        ContentResolver resolver = context.getContentResolver();
        // Before any user exists, the users provider returns a null cursor rather than an empty
        // one.
        assertNull(resolver.query(UsersProvider.CONTENT_URI, null, null, null, null));
        saveUser(context, "shared@example.com");
        Settings.getInstance().setStartedApp(true, context);
        Cursor user = resolver.query(UsersProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, user.getCount());
        user.moveToFirst();
        assertEquals(70.0, user.getDouble(user.getColumnIndex("WEIGHT")), 0);
        assertEquals(1, user.getInt(user.getColumnIndex("IS_STARTED")));
        assertEquals("shared@example.com", user.getString(user.getColumnIndex("USER_EMAIL")));

        ContentValues values = new ContentValues();
        values.put(WorkoutsProvider.WORKOUT_TYPE, 2);
        values.put(WorkoutsProvider.DATE, 1000L);
        values.put(WorkoutsProvider.DISTANCE, 5000.0);
        values.put(WorkoutsProvider.TOTAL_TIME, 900);
        values.put(WorkoutsProvider.CALORIES, 100.0);
        values.put(WorkoutsProvider.SENDED, 0);
        values.put(WorkoutsProvider.IS_ACTIVE, 1);
        // The inserted URI ends in the new row id. An update selected by that _id must touch
        // exactly one row.
        Uri inserted = resolver.insert(WorkoutsProvider.CONTENT_URI, values);
        long id = ContentUris.parseId(inserted);
        assertEquals(5000.0, WorkoutsController.getWorkoutById(id, context).distance, 0);
        ContentValues sent = new ContentValues();
        sent.put(WorkoutsProvider.SENDED, 1);
        assertEquals(1, resolver.update(WorkoutsProvider.CONTENT_URI, sent, "_id=" + id, null));
        assertTrue(WorkoutsController.getWorkoutById(id, context).isSended);

        // The workouts collection gets a directory type. The inserted id path moved to the users
        // authority gets an item type. A path the workouts provider does not know throws
        // IllegalArgumentException.
        assertEquals("vnd.android.cursor.dir/com.weldenor.providers.workouts", resolver.getType(WorkoutsProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/com.weldenor.providers.users", resolver.getType(inserted.buildUpon()
                .authority(UsersProvider.PROVIDER_NAME).build()));
        try {
            new WorkoutsProvider().getType(Uri.parse("content://" + WorkoutsProvider.PROVIDER_NAME + "/other"));
            throw new AssertionError("an unknown URI was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theNewVersionDialogSavesTheReminderAndOpensTheMarket() {
        // The reminder checkbox writes the nag setting on each change, so the flag is read right
        // after each toggle.
        NewVersionDialog dialog = new NewVersionDialog(context);
        dialog.show();
        CheckBox remind = (CheckBox) dialog.findViewById(R.id.remind);
        remind.setChecked(false);
        assertFalse(Settings.getInstance().isNagEnabled(context));
        remind.setChecked(true);
        assertTrue(Settings.getInstance().isNagEnabled(context));

        // The link area starts the market intent through the application and closes the dialog.
        // The OK button closes it too.
        dialog.findViewById(R.id.link_click_area).performClick();
        Intent market = shadowOf(context.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.sportypalpro", market.getDataString());
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
