/*
 * Announces distance and elapsed time each time the workout passes the next multiple of a set
 * step. mCounter holds the multiple being waited for.
 */
package com.weldenor.model;

import com.weldenor.util.IVoicePlayer;
import com.weldenor.util.WorkoutToText;

public class DistanceVoiceNotifications extends VoiceNotification {
    private float mDistance;
    private int mCounter;

    public DistanceVoiceNotifications(IVoicePlayer voicePlayer, CurrentWorkout currentWorkout, float distance, int unitSystem) {
        super(voicePlayer, currentWorkout, unitSystem);
        mDistance = distance;
        mCounter = 1;
    }

    @Override
    public void checkNotification() {
        double d = mCurrentWorkout.workout.getDistanceKM(mUnitSystem);
        if (d >= mDistance * mCounter) {
            float msgDistance = mDistance * mCounter;
            // In metric units under 1000 m the message is in meters, e.g. 0.5 becomes 500.
            if (mUnitSystem == Settings.METRIC && mCurrentWorkout.workout.distance < 1000) {
                // Converting km to m.
                msgDistance *= 1000;
            }
            playNotification(msgDistance, mCurrentWorkout.workout.totalTime);
            // Jumps the target past every multiple already reached. For example, with a step of
            // 0.5, a counter of 3 and d = 1.52, it announces 1.5 and sets the counter to 4, so the
            // next announcement comes at 2.0.
            mCounter = (int) (d/mDistance) + 1;
        }
    }

    @Override
    protected void playNotification(float distance, int time) {
        // The flag tells the converter whether the raw distance in meters is over 1000.
        mVoicePlayer.playMessage(WorkoutToText.convertDistance(distance,
            mCurrentWorkout.workout.distance > 1000, mUnitSystem));
        mVoicePlayer.playMessage(WorkoutToText.convertTime(time));
    }

}
