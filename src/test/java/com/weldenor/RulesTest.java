/*
 * Checks formatting and voice-notification rules without any screen. TotalUsage and WorkoutToText
 * are called directly. Notifiers are attached to a fresh CurrentWorkout, fixes are pushed with
 * updateLocation, and the spoken list of the last TextToSpeech instance is compared. Each
 * announcement is a distance phrase followed by a time phrase.
 */
package com.weldenor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.weldenor.model.CurrentWorkout;
import com.weldenor.model.DistanceVoiceNotifications;
import com.weldenor.model.Settings;
import com.weldenor.model.TimeVoiceNotification;
import com.weldenor.model.TotalUsage;
import com.weldenor.util.TextToSpeechVoicePlayer;
import com.weldenor.util.WorkoutToText;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules the jobs rest on: totals, spoken wording and voice boundaries. */
public class RulesTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void totalsSwitchFromMetersToKilometersAbove9999() {
        // 9999 m stays in meters, and 12500 m becomes 12.50 km or 12.5 / 1.609 ≈ 7.77 mi. 3725 s
        // reads 01:02:05, and 90000 s reads 25:00:00 with hours not wrapped at 24.
        TotalUsage meters = new TotalUsage(9999, 3725, 12.345);
        assertEquals("9999.00 m", meters.getDistanceStr(Settings.METRIC) + " " + meters.getDistanceUnit(Settings.METRIC));
        TotalUsage km = new TotalUsage(12500, 90000, 0);
        assertEquals("12.50 km", km.getDistanceStr(Settings.METRIC) + " " + km.getDistanceUnit(Settings.METRIC));
        assertEquals("7.77 mi", km.getDistanceStr(Settings.IMPERIAL) + " " + km.getDistanceUnit(Settings.IMPERIAL));
        assertEquals("01:02:05", meters.getTotalTimeStr());
        assertEquals("25:00:00", km.getTotalTimeStr());
        assertEquals("12.35", meters.getCalloriesStr());
    }

    @Test
    public void spokenTimesAndDistances() {
        // Units are singular at 1, and zero parts are dropped except for 0 seconds alone. The last
        // two parts join with and, earlier ones with commas.
        assertEquals("2 minutes and 5 seconds", WorkoutToText.convertTime(125));
        assertEquals("2 minutes", WorkoutToText.convertTime(120));
        assertEquals("0 seconds", WorkoutToText.convertTime(0));
        assertEquals("1 hour", WorkoutToText.convertTime(3600));
        assertEquals("2 hours and 1 minute", WorkoutToText.convertTime(7260));
        assertEquals("1 hour, 1 minute and 5 seconds", WorkoutToText.convertTime(3665));
        assertEquals("3.5 kilometers crossed in ", WorkoutToText.convertDistance(3.5f, true, 0));
        assertEquals("500.0 meters crossed in ", WorkoutToText.convertDistance(500f, false, 0));
        assertEquals("1.25 miles crossed in ", WorkoutToText.convertDistance(1.25f, true, 1));
    }

    private static List<String> spoken() {
        return org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Fixes due north of the start, at the given kilometers and seconds. */
    private static void move(CurrentWorkout cw, double km, long seconds) {
        // One degree of latitude is taken as 111.32 km, so km / 111.32 moves the fix that far
        // north. Seconds become ms.
        cw.updateLocation(fix(59.9 + km / 111.32, 10.7, seconds * 1000), false, false);
    }

    @Test
    public void distanceNotificationsSkipMultiplesCrossedAtOnce() {
        CurrentWorkout cw = CurrentWorkout.getNewInstance(0, 70, app);
        new DistanceVoiceNotifications(new TextToSpeechVoicePlayer(app), cw, 1.0f, Settings.METRIC);
        move(cw, 0, 0);
        // 3.4 km at 1200 s crosses 1, 2 and 3 km at once but speaks only the 1.0 mark with 20
        // minutes. 3.9 km adds nothing. 4.05 km at 1460 s speaks 4.0 with 24 min 20 s.
        move(cw, 3.4, 1200);
        move(cw, 3.9, 1400);
        move(cw, 4.05, 1460);
        assertEquals(List.of("1.0 kilometers crossed in ", "20 minutes", "4.0 kilometers crossed in ",
                "24 minutes and 20 seconds"), spoken());

        CurrentWorkout miles = CurrentWorkout.getNewInstance(0, 70, app);
        new DistanceVoiceNotifications(new TextToSpeechVoicePlayer(app), miles, 1.0f, Settings.IMPERIAL);
        move(miles, 0, 0);
        // 1.65 km is about 1.03 mi, so the first mile is announced with 600 s.
        move(miles, 1.65, 600);
        assertEquals(List.of("1.0 miles crossed in ", "10 minutes"), spoken());
    }

    @Test
    public void timeNotificationsSpeakTheBoundaryAndSkipMultiplesCrossedAtOnce() {
        CurrentWorkout cw = CurrentWorkout.getNewInstance(0, 70, app);
        new TimeVoiceNotification(new TextToSpeechVoicePlayer(app), cw, 60, Settings.METRIC);
        move(cw, 0, 0);
        // 130 s passes 60 and 120 s but speaks once, at the boundary, 1 minute. 170 s adds
        // nothing, and 185 s passes 180 s and speaks 3 minutes. The list alternates distance and
        // time phrases, so the times sit at indexes 1 and 3.
        move(cw, 0.5, 130);
        move(cw, 0.6, 170);
        move(cw, 0.7, 185);
        assertEquals(4, spoken().size());
        assertEquals("1 minute", spoken().get(1));
        assertEquals("3 minutes", spoken().get(3));
    }
}
