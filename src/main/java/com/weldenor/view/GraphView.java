package com.weldenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.weldenor.model.GraphPoint;
import com.weldenor.model.GraphPointCollection;
import com.weldenor.model.MyLocation;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.Workout;

/**
 * Plots a workout's speed against distance, with fixed 25 px margins, five distance markers and
 * min, max and average speed lines.
 */
public class GraphView extends View {

	/**
	 * Height in px kept between the x axis and the min speed line.
	 */
	private static final int MIN_Y = 50;
	private static final int X = 25;
	private static final int Y = 25;
	private static final int X_POINTS = 5;


	private int mUnitSystem;
	private double mTotalDistance;

	private GraphPointCollection mPointsCollection;


	private int mHeight;
	private int mWidth;
	private int mYY;

	private Paint mLinePaint;
	private Paint mTextPaint;
	private Path mPath;
	private Path mSpeedPath;

	private Path mDistancePath;

	// indicates whether the data has been initialized
	private boolean mIsLoaded;

	private double mMaxSpeed;
	private double mMinSpeed;

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mLinePaint.setStrokeWidth(2f);
		mLinePaint.setStrokeJoin(Paint.Join.MITER);
		mLinePaint.setAntiAlias(true);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(12);
		mTextPaint.setColor(Color.WHITE);

		mSpeedPath = new Path();
		mDistancePath = new Path();
		mPath = new Path();

		mIsLoaded = false;

	}

	public GraphView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Load the workout info to draw
	 * @param workout the workout whose speed graph is drawn
	 */
	public void initGraph( Workout workout ) {

		mTotalDistance = workout.distance;
		mPointsCollection = new GraphPointCollection(workout);
		mPointsCollection.calculateGraphPoints();

		mMaxSpeed = mPointsCollection.maxSpeed.speed;
		mMinSpeed = mPointsCollection.minSpeed.speed;
		// The average line uses the workout's own average rather than a value derived from the
		// graph points.
		mPointsCollection.avgSpeed.speed = workout.getAvgSpeed();

		// The unit system is read once here; it selects label text and the marker distance
		// divisor.
		mUnitSystem = Settings.getInstance().getMetric(getContext());
		mIsLoaded = true;

	}

	@Override
	public void draw( Canvas canvas ) {

		super.draw(canvas);

		// 25 px margins on each side. For a 300 px tall view: mHeight 250, x axis at 275, min line
		// mYY at 225, max line at 25.
		mWidth = getWidth() - 50;
		mHeight = getHeight() - 50;
		mYY = mHeight + Y - MIN_Y;

		mLinePaint.setColor(Color.WHITE);

		canvas.drawLine(X, mHeight + Y, mWidth + X, mHeight + Y, mLinePaint);
		canvas.drawLine(X, Y, X, mHeight + Y, mLinePaint);

		// Width 0 draws hairlines for the grid and reference lines.
		mLinePaint.setStrokeWidth(0f);
		mLinePaint.setColor(0xcc808080);
		drawXmarkers(canvas, mTotalDistance);

		// Draw the speed axis label
		mSpeedPath.reset();
		mSpeedPath.moveTo(0, 10);
		mSpeedPath.lineTo(X + 5, 10);
		canvas.drawTextOnPath(Units.SPEED[mUnitSystem], mSpeedPath, 0, 0, mTextPaint);

		// Draw the distance axis label
		mDistancePath.reset();
		mDistancePath.moveTo(mWidth + X + 3, mHeight + Y);
		mDistancePath.lineTo(getWidth(), mHeight + Y);
		canvas.drawTextOnPath(Units.DISTANCE_KM[mUnitSystem], mDistancePath, 0, 0, mTextPaint);

		canvas.drawLine(X - 5, mYY, mWidth + X, mYY, mLinePaint);		// min speed line
		canvas.drawLine(X - 5, Y, mWidth + X, Y, mLinePaint);			// max speed line

		if ( mIsLoaded ) {

			//=====================
			//	Draw Average Speed
			//=====================
			int avgY = mYY - mPointsCollection.avgSpeed.getGraphY(mHeight - MIN_Y, mMaxSpeed, mMinSpeed);
			canvas.drawLine(X - 5, avgY, mWidth + X, avgY, mLinePaint);	// average speed axis

			//=====================
			//	Draw Speed numbers
			//=====================
			mPath = new Path();
			mPath.moveTo(0, mYY);
			mPath.lineTo(X, mYY);				// min speed label path
			canvas.drawTextOnPath(String.format("%.1f", MyLocation.toKMHSpeed(mMinSpeed, mUnitSystem)), mPath, 0, 0, mTextPaint);

			mPath = new Path();
			mPath.moveTo(0, Y);
			mPath.lineTo(X, Y);					// max speed label path
			canvas.drawTextOnPath(String.format("%.1f", MyLocation.toKMHSpeed(mMaxSpeed, mUnitSystem)), mPath, 0, 0, mTextPaint);

			mPath = new Path();
			mPath.moveTo(mWidth + X, avgY);
			mPath.lineTo(mWidth + 2 * X, avgY);	// avg speed label path
			canvas.drawTextOnPath(String.format("%.1f", MyLocation.toKMHSpeed(mPointsCollection.avgSpeed.speed, mUnitSystem)), mPath, 0, 0, mTextPaint);

			//=====================
			//	Draw Speed Curve
			//=====================
			mLinePaint.setStrokeWidth(2f);
			mLinePaint.setColor(Color.WHITE);

			// The curve starts at the origin: zero distance and the min speed line.
			int prevSpeedX = X;
			int prevSpeedY = mYY;

			int size = mPointsCollection.points.size();

			for (int i = 0; i < size; i++) {

				GraphPoint pt = mPointsCollection.points.get(i);
				// x is scaled against the workout's total distance across the plot width.
				int newX = pt.getGraphX(mWidth, mTotalDistance) + X;
				int newY = mYY - pt.getGraphY(mHeight - MIN_Y, mMaxSpeed, mMinSpeed);

				drawCurve(canvas, prevSpeedX, prevSpeedY, newX, newY);

				prevSpeedX = newX;
				prevSpeedY = newY;
			}
		}
	}

	/**
	 * Draw the speed curve segment between two points
	 * @param canvas the canvas to draw on
	 * @param oldX start x
	 * @param oldY start y
	 * @param newX end x
	 * @param newY end y
	 */	
	private void drawCurve(Canvas canvas, int oldX, int oldY, int newX, int newY) {

		int i = 15;

		float t = 0, oldCX = 0, oldCY = 0;
		float cX = evaluateBezier(t, oldX, oldX + i, newX - 10, newX);
		float cY = evaluateBezier(t, oldY, oldY + i, newY - 10, newY);

		t += 0.01;
		do {
			oldCX = cX;
			oldCY = cY;

			cX = evaluateBezier(t, oldX, oldX + i, newX - 10, newX);
			cY = evaluateBezier(t, oldY, oldY + i, newY - 10, newY);
			t += 0.01;

			canvas.drawLine(oldCX, oldCY, cX, cY, mLinePaint);
		} while (t < 1f);
	}

	/**
	 * Draw the x axis markers  
	 * @param canvas the canvas to draw on
	 * @param totalDistance - the final distance of the workout
	 */
	private void drawXmarkers(Canvas canvas, double totalDistance ) {

		// Markers are spaced evenly in px, and each represents one fifth of the total distance.
		float step = 1f * mWidth / X_POINTS;

		double distanceStep = 0;

		// The distance covered between two markers
		if ( mUnitSystem == Settings.METRIC ) {
			// Metric: a total of 5000 gives steps of 1.0, labelled 1.0 to 5.0.
			distanceStep = totalDistance/Units.MY_TO_KM[mUnitSystem]/X_POINTS;
		}
		else {
			// Non-metric: meters to yards, then 1760 yards a mile.
			distanceStep = totalDistance*Units.METER_TO_YARD[mUnitSystem]/Units.MY_TO_KM[mUnitSystem]/X_POINTS;
		}

		for (int i = 1; i <= X_POINTS; i++) {

			// Each marker runs from 5 px above the max line to 5 px below the x axis.
			canvas.drawLine(X + i * step, X - 5, X + i * step, mHeight + Y + 5, mLinePaint);

			mPath = new Path();
			// A 30 px label path centered on the marker, 15 px under the axis.
			mPath.moveTo(X + i * step - 15, mHeight + Y + 15);
			mPath.lineTo(X + i * step + 15, mHeight + Y + 15);

			// Totals under 1000 get two decimals so small steps such as 0.16 stay visible.
			if ( totalDistance < 1000 ) {
				canvas.drawTextOnPath(String.format("%.2f", distanceStep * i), mPath, 0, 0, mTextPaint);
			}
			else if ( totalDistance >= 1000 ) {
				canvas.drawTextOnPath(String.format("%.1f", distanceStep * i), mPath, 0, 0, mTextPaint);
			}
		}
	}

	/**
	 * Returns the coordinate at parameter "time". (0 = at P1, 1 = at P4)
	 * @param time
	 * @param P1 - start point
	 * @param P2 - first control point
	 * @param P3 - second control point
	 * @param P4 - end point
	 * @return the cubic Bezier value
	 */
	private float evaluateBezier(float time, int P1, int P2, int P3, int P4) {

		return P1 * (1 - time) * (1 - time) * (1 - time)
				+ P2 * 3 * time * (1 - time) * (1 - time)
				+ P3 * 3 * time * time * (1 - time) + P4 * time * time * time;
	}

	@Override
	protected void onMeasure(int widthSpecs, int heightSpecs) {
		super.onMeasure(widthSpecs, heightSpecs);
	}
}
