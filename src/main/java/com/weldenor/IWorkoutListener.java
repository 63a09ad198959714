/*
 * Callbacks for a current workout's state changes, saves and automatic saves.
 */
package com.weldenor;

import com.weldenor.model.CurrentWorkout;

public interface IWorkoutListener {
	public void onStateChanged(CurrentWorkout cw);
	public void onSaved(CurrentWorkout cw);
	public void onAutoSaved(CurrentWorkout cw);
}
