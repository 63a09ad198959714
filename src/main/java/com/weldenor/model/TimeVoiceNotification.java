/*
 * Speaks distance and elapsed time each time the workout's total time reaches the next multiple of
 * a fixed interval, checking on every workout update delivered through VoiceNotification.
 */
package com.weldenor.model;

import com.weldenor.util.IVoicePlayer;
import com.weldenor.util.WorkoutToText;

public class TimeVoiceNotification extends VoiceNotification {

	private int mCounter;
	private int mNotificationTime;

	public TimeVoiceNotification(IVoicePlayer voicePlayer,
			CurrentWorkout currentWorkout, int notificationTime, int metric) {
		super(voicePlayer, currentWorkout, metric);

		mNotificationTime = notificationTime;
		mCounter = 1;
	}

	@Override
	protected void checkNotification() {
		int totalTime = mCurrentWorkout.workout.totalTime;

		// Announces the milestone time, not the actual time, then moves the counter past the
		// current time so missed milestones are not replayed: with interval 600 and totalTime
		// 1250, it announces 600 and sets the counter to 3, so the next check fires at 1800.
		if (totalTime >= mCounter * mNotificationTime) {
			playNotification((float) mCurrentWorkout.workout
					.getDistance(mUnitSystem), mCounter * mNotificationTime);
			mCounter = totalTime/mNotificationTime + 1;
		}
	}

	@Override
	protected void playNotification(float distance, int totalTime) {
		mVoicePlayer
				.playMessage(WorkoutToText.convertDistance(distance,
						mCurrentWorkout.workout.distance > 1000, mUnitSystem));
		mVoicePlayer.playMessage(WorkoutToText.convertTime(totalTime));
	}

}
