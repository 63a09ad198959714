/*
 * Holds lifetime distance, time and calories and formats them for the chosen unit system. The
 * static helpers pass loading, clearing and adding on to the Settings instance. Doubles are
 * narrowed to float on update because Settings stores totals as float.
 */
package com.weldenor.model;

import android.content.Context;

public class TotalUsage {	
	
	public double distance;
	public long totalTime;
	public double callories;
	
	public static TotalUsage getUsage(Context context) {
		return Settings.getInstance().getTotalUsage(context);
	}
	
	public static void resetUsage(Context context) {
		Settings.getInstance().resetTotalUsage(context);
	}
	
	public static void updateUsage(Context context, double distance,
			long totalTime, double callories) {
		Settings.getInstance().updateTotalUsage(
				context, 
				(float)distance, 
				totalTime, 
				(float) callories);
	}
	
	public TotalUsage(double distance, long totalTime, double callories) {
		this.distance = distance;
		this.totalTime = totalTime;
		this.callories = callories;
	}
	
	public String getCalloriesStr() {
		return String.format("%.2f", callories);
	}
	
	/**
	 * getDistanceUnit uses the same 9999 threshold, so the value and its label always agree: 12500
	 * gives 12.5 labelled "km", while 9999 stays 9999 labelled "m".
	 */
	public double getDistance(int metric) {
		// for imperial metric, the distance is in miles
		if (metric == Settings.IMPERIAL) {
			return distance * Units.METER_TO_MILES[metric];
		}
		// for metric up to 9999 meters, the distance stays in meters
		else if (distance <= 9999) {
			return distance;
		}
		// for metric above 9999 meters, the distance is in km
		else {
			// Only METRIC reaches this branch, so the divisor is always 1000.
			return distance / Units.MY_TO_KM[metric];
		}
	}
	
	public String getDistanceStr(int metric) {
		return String.format("%.2f", getDistance(metric));
	}
	
	public String getDistanceUnit(int metric) {
		if( metric == Settings.METRIC){
			return distance <=9999  ? Units.DISTANCE[metric] : Units.DISTANCE_KM[metric];
		}
		else{
			return Units.DISTANCE_KM[metric];
		}
	}
	
	/**
	 * Treats totalTime as seconds: 3725 formats as 01:02:05, and hours keep counting past 24.
	 */
	public String getTotalTimeStr() {
		int hours = (int)(totalTime / 3600);
		int minutes = (int)(totalTime / 60) % 60;
		int seconds = (int)(totalTime % 60);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
}
