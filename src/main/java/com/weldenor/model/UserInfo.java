/*
 * Holds a user profile, keeping weight in kg and height in cm, and converts to and from pounds or
 * feet plus inches by unit system.
 */
package com.weldenor.model;

public class UserInfo {

	public String name;
	public String email;
	public String password;
	public boolean isRegistered;
	public double weight;
	public double height;
	public long id;

	/**
	 * Rounded to a whole number in either system.
	 */
	public double getWeight(int metric) {
		return Math.round(weight * Units.KG_TO_LBS[metric]);
	}

	/**
	 * An imperial height is split into whole feet here and the remaining inches in
	 * getHeightInches: 180 cm gives 5 ft and round((180 - 152.4) * 0.3937) = 11 in.
	 */
	public double getHeightCMFT(int metric) {
		return metric == Settings.METRIC ? height : Math.floor(height * Units.CM_TO_FT[metric]); 
	}
	
	public double getHeightInches(double cmft) {
		return Math.round((height - cmft * Units.FT_TO_CM) * Units.CM_TO_IN);
	}
	
	public void setWeight(double weight, int metric) {
		this.weight = weight * Units.LBS_TO_KG[metric];
	}

	public void setHeigth(double cmft, double in, int metric) {
		if (metric == Settings.METRIC) {
			height = cmft;
		} else {
			height = Math.floor(cmft * Units.FT_TO_CM + in * Units.IN_TO_CM);
		}
	}

}
