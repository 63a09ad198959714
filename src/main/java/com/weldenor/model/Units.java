/*
 * Collects unit labels and conversion factors. Most arrays have two entries, indexed by
 * Settings.METRIC (0) and IMPERIAL (1). In the factor arrays, index 0 holds 1, so metric values
 * pass through unchanged; MY_TO_KM is the exception.
 */
package com.weldenor.model;

public class Units {
	public final static double CALORIES_COEFICIENT[] = new double[] {
			0.01713324, 0.00653064, 0.008018356, 0.01, 0.0,
			0.0, 0.0, 0.0, 0.0, 0.0,
			0.0, 0.0, 0.0, 0.0, 0.0,
			0.0, 0.0, 0.0, 0.0, 0.0};
	
	public static final String SPEED[] = new String[] {"km/h", "mph"};
	/**
	 * Multiplies m/s into km/h; SpeedQueue then applies KM_TO_MILES, so 2 m/s gives 7.2 km/h or
	 * about 4.47 mph.
	 */
	public static final double MS_KM_RATIO = 3.6;
	
	public static final String DISTANCE[] = new String[] {"m", "mi"};
	/**
	 * DISTANCE pairs meters with miles and DISTANCE_KM pairs kilometers with miles; TotalUsage
	 * picks between them by the size of the distance.
	 */
	public static final String DISTANCE_KM[] = new String[] {"km", "mi"};
	
	public static final String WEIGHT[] = new String[] { "kg", "lbs" };
	
	/**
	 * These plain scalars are not indexed by unit system; UserInfo uses them to split and rebuild
	 * heights in feet and inches.
	 */
	public static final double CM_TO_IN = 0.393700787;
	public static final double IN_TO_CM = 2.54;
	public static final double FT_TO_CM = 30.48;
	public static final String HEIGHT[] = new String[] { "cm", "ft" };
	
	public static final String ALTITUDE[] = new String[] { "m", "ft" };
	public static final String PACE[] = new String[] {"min/km", "min/mi"};
	public static final String CALORIES = " kcal";
	public static final String TIME = "min";
	
	public static final double[] METER_TO_YARD = new double[] {1, 1.0936133};
	public static final double[] METER_TO_FEET = new double[] {1, 3.2808399};
	public static final double[] METER_TO_MILES = new double[] {1, 0.000621371192};
	
	// meters per km for Metric, yards per mile for Imperial
	public static final double[] MY_TO_KM = new double[] {1000, 1760};
	
	public static final double[]KM_TO_MILES = new double[] {1, 0.621371};

	/**
	 * KG_TO_LBS and LBS_TO_KG are inverses, so a weight converted out and back returns about its
	 * original value.
	 */
	public static final double[] KG_TO_LBS = new double[] {1, 2.20462262};
	public static final double[] LBS_TO_KG = new double[] {1, 0.45359237};

	public static final double[] CM_TO_FT = new double[] {1, 0.032808399};

}
