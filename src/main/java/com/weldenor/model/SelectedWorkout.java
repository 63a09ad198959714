/*
 * Lazily creates one shared holder for the workout that has been chosen. Its value is whatever was
 * last set, and null before that.
 */
package com.weldenor.model;

public class SelectedWorkout {

  public Workout workout;

  private static SelectedWorkout instance;

  public static SelectedWorkout getInstance() {
    if (instance == null)
      instance = new SelectedWorkout();
    return instance;
  }

  private SelectedWorkout() {}

  public Workout getSelectedWorkout() {
    return workout;
  }

  public void setSelectedWorkout(Workout w) {
    workout = w;
  }

}
