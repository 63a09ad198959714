package com.weldenor.model;

import java.util.LinkedList;

/**
 * Keeps the last few speed points in FIFO order.
 */
public class SpeedQueue {	
	private int size = 0;
	/**
	 * Window of 3 points. Once full, each add drops the oldest.
	 */
	private int pointsCount = 3;
	private LinkedList<SpeedPoint> queue = new LinkedList<SpeedPoint>();

	public SpeedQueue(int activityType) {
	}

	public void addSpeedPoint(SpeedPoint sp) {
		if (size == pointsCount) {
			queue.poll();
			--size;
		}
		queue.addLast(sp);
		++size;
	}
	
	/**
	 * Returns the pace for the corresponding measurement system in min/km or min/mi.
	 * @param metric - represents the measurement system.
	 * @return the pace.
	 */
	public double getCurrentPace(int metric) {
		double speed = getCurrentSpeed(metric);
		// Minutes per unit from units per hour, e.g. 12 km/h gives 60/12 = 5 min/km. Zero speed
		// gives 0 rather than dividing.
		return (speed > 0) ? 60/speed : 0;
	}
	
	/**
	 * Returns the speed in m/s.
	 * @return the speed.
	 */
	public double getCurrentSpeed() {
		double result = 0;
		// Fewer than two points means no interval, so speed is 0.
		if (size > 1) {
			SpeedPoint first = queue.getFirst();
			SpeedPoint last = queue.getLast();
			double totalDistance = last.distance - first.distance;
			int totalTime = last.totalTime - first.totalTime;
			// Points within the same second give no interval, so speed is 0.
			result = (totalTime > 0) ? totalDistance / totalTime : 0;
		}
		return result;
	}
	
	/**
	 * Returns the speed for the corresponding measurement system (ex: km/h, mph).
	 * @param metric - represents the measurement system.
	 * @return the speed.
	 */
	public double getCurrentSpeed(int metric) {
		double result = getCurrentSpeed();
		// m/s times 3.6 gives km/h, then times 0.621371 for mph, e.g. 2.5 m/s gives 9 km/h, about
		// 5.59 mph.
		return result * Units.MS_KM_RATIO * Units.KM_TO_MILES[metric];
	}
	
	public String getCurrPaceStr(int metric) {
		double pace = getCurrentPace(metric);
		return String.format("%.2f", pace);
	}
	
	public String getCurrSpeedStr(int metric) {
		double speed = getCurrentSpeed(metric);
		return String.format("%.2f", speed);
	}

	public void reset() {
		queue = new LinkedList<SpeedPoint>();
		size = 0;
	}
}
