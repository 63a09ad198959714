/*
 * Builds one 250 ms carousel step that moves a view along an ellipse while scaling and fading it,
 * with all three parts driven by the same angle offset, step and direction.
 */
package com.weldenor.view.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class CarousalAnimationSet extends AnimationSet {

	public CarousalAnimationSet(double deltaAlpha, float step, boolean toLeft, int radiusA, int radiusB) {
		// Passing true makes the three parts share this set's interpolator, so they stay in phase.
		super(true);

		Animation translateCarousal = new EllipseTranslation(radiusA, radiusB, deltaAlpha, step, toLeft);
		translateCarousal.setDuration(250);
		addAnimation(translateCarousal);

		Animation scaleCarousal = new MyScaleAnimation(deltaAlpha, step, toLeft);
		scaleCarousal.setDuration(250);
		addAnimation(scaleCarousal);

		Animation alphaCarousal = new MyAlphaAnimation(deltaAlpha, step, toLeft);
		alphaCarousal.setDuration(250);
		addAnimation(alphaCarousal);

		setFillAfter(true);
	}
}
