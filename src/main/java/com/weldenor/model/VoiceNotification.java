/*
 * Base for spoken workout updates. The constructor registers the object as an observer of the
 * CurrentWorkout, and each update calls the subclass's checkNotification, which decides when to
 * call playNotification.
 */
package com.weldenor.model;

import com.weldenor.util.IVoicePlayer;

import java.util.Observable;
import java.util.Observer;

public abstract class VoiceNotification implements Observer {
	protected IVoicePlayer mVoicePlayer;
	protected CurrentWorkout mCurrentWorkout;
	
	protected int mUnitSystem;
	
	public VoiceNotification(IVoicePlayer voicePlayer, CurrentWorkout currentWorkout, int unitSystem) {
		mVoicePlayer = voicePlayer;
		mCurrentWorkout = currentWorkout;
		mCurrentWorkout.addObserver(this);	

		mUnitSystem = unitSystem;
	}

	@Override
	public void update(Observable observable, Object data) {
		checkNotification();
	}
	
	protected abstract void checkNotification();
	
	protected abstract void playNotification(float distance, int totalTime);
}
