/*
 * Animation that scales a view about its own centre by the sine of the carousel angle, using the
 * same angle formula as the ellipse translation and fade.
 */
package com.weldenor.view.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MyScaleAnimation extends Animation {

	private double mDeltaAlpha;

	private float mStep;

	private boolean mToLeft;

	/**
	 * The pivot defaults to half the view's own size on each axis, which is its centre.
	 */
	private int mPivotXType = RELATIVE_TO_SELF;
	private int mPivotYType = RELATIVE_TO_SELF;
	private float mPivotXValue = 0.5f;
	private float mPivotYValue = 0.5f;

	private float mPivotX;
	private float mPivotY;

	public MyScaleAnimation(double deltaAlpha, float step, boolean toLeft) {
		mDeltaAlpha = deltaAlpha;
		mStep = step;
		mToLeft = toLeft;
	}

	public MyScaleAnimation(double deltaAlpha, boolean toLeft) {
		mDeltaAlpha = deltaAlpha;
		mStep = 0.5f;
		mToLeft = toLeft;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (!mToLeft) {
			interpolatedTime = 1 - interpolatedTime;
		}
		final Matrix matrix = t.getMatrix();
		float y = (float) Math.sin(mStep * interpolatedTime * Math.PI + mDeltaAlpha);
		
		// Uses the same (y+3)/4 mapping as the fade, so scale runs from 0.5 at sine -1 to 1 at
		// sine 1.
		matrix.setScale((y + 3) / 4, (y + 3) / 4, mPivotX, mPivotY); 
	}

	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		// Pivot pixels are resolved here from the view size, so initialize must run before
		// applyTransformation; until then both stay 0.
		super.initialize(width, height, parentWidth, parentHeight);
		mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
		mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
	}

}
