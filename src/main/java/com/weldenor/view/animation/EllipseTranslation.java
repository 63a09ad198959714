/*
 * Animation that translates a view along an ellipse with semi-axes mA and mB, sweeping the angle
 * from mDeltaAlpha through mStep times pi radians over the run.
 */
package com.weldenor.view.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class EllipseTranslation extends Animation {
	private final static float A = 150;
	private final static float B = 50;

	private float mX;
	private float mY;
	private float mA;
	private float mB;

	private double mDeltaAlpha;

	private float mStep;

	private boolean mToLeft;

	public EllipseTranslation(double deltaAlpha, float step) {
		mA = A;
		mB = B;
		mDeltaAlpha = deltaAlpha;
		mStep = step;
	}

	public EllipseTranslation (float a, float b, double deltaAlpha, boolean toLeft) {
		mA = a;
		mB = b;
		mDeltaAlpha = deltaAlpha;
		mStep = 0.5f;
		mToLeft = toLeft;
	}

	public EllipseTranslation (float a, float b, double deltaAlpha, float step, boolean toLeft) {
		mA = a;
		mB = b;
		mDeltaAlpha = deltaAlpha;
		mStep = step;
		mToLeft = toLeft;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final Matrix matrix = t.getMatrix();
		// Moving right plays the sweep backwards, from mDeltaAlpha + mStep*pi down to mDeltaAlpha.
		if (!mToLeft) {
			interpolatedTime = 1 - interpolatedTime;
		}
		// Example: with a=150, b=50, delta=0 and step=0.5, t=1 gives angle pi/2, so x is about 0
		// and y is 50.
		mX = mA * (float) Math.cos(mStep * interpolatedTime * Math.PI + mDeltaAlpha);
		mY = mB * (float) Math.sin(mStep * interpolatedTime * Math.PI + mDeltaAlpha);
		matrix.setTranslate(mX, mY);
	}

}
