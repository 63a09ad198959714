/*
 * Holds an integer workout id and a URL string as public fields set by the constructor.
 */
package com.weldenor.model;

public class WorkoutUploadResponse {
	
	public int workoutId;
	public String workoutUrl;
	
	public WorkoutUploadResponse(int workoutId, String workoutUrl) {
	super();
	this.workoutId = workoutId;
	this.workoutUrl = workoutUrl;
}


}
