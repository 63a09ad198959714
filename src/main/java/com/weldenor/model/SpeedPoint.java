/*
 * One sample of cumulative distance and elapsed time, differenced by SpeedQueue.
 */
package com.weldenor.model;

public class SpeedPoint {
	public double distance;
	public int totalTime;
	
	public SpeedPoint(double distance, int totalTime) {
		this.distance = distance;
		this.totalTime = totalTime;
	}
}
