/*
 * Animation that fades a view by the sine of the same angle the ellipse translation uses.
 */
package com.weldenor.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MyAlphaAnimation extends Animation {

	private double mDeltaAlpha;
	private float mY;

	private float mStep;

	private boolean mToLeft;

	public MyAlphaAnimation(double deltaAlpha, boolean toLeft) {
		mDeltaAlpha = deltaAlpha;
		mStep = 0.5f;
		mToLeft = toLeft;
	}

	public MyAlphaAnimation(double deltaAlpha, float step, boolean toLeft) {
		mDeltaAlpha = deltaAlpha;
		mStep = step;
		mToLeft = toLeft;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (!mToLeft) {
			interpolatedTime = 1 - interpolatedTime;
		}
		mY = (float) Math.sin(mStep * interpolatedTime * Math.PI + mDeltaAlpha);
		// Maps sine -1..1 to alpha 0.5..1, so sine 1 gives full opacity and sine -1 gives half,
		// and the view never fades out entirely.
		t.setAlpha((mY + 3) / 4);
	}

}
