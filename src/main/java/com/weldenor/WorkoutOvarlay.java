/*
 * Draws a workout track on a map as a semi-transparent blue polyline through the locations. A red
 * dot marks the first location, a green dot the last point drawn, and a small white dot
 * animationPoint, which the map screen moves during replay. Long tracks are thinned by stepping
 * through the list.
 */
package com.weldenor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.weldenor.model.MyLocation;

import java.util.List;

public class WorkoutOvarlay extends Overlay {

  /**
   * Rough upper bound on how many segments the thinned track draws.
   */
  private static final int POINTS_COUNT = 250;

  private static final int DEFAULT_STEP = 1;
  
  private List<MyLocation> locations;

  private Paint linePaint;
  
  private Paint pointPaint;
  
  private Point prev;
  
  private Point next;
  
  /**
   * Set from outside; when it is null, no marker is drawn.
   */
  public GeoPoint animationPoint;
  
  /**
   * Stride through locations in draw; it must be at least 1 for draw's loop to advance.
   */
  private int step;
  
  private int currentStep;
  
  private Projection mapProjection;


  private int size;
  
  public WorkoutOvarlay(List<MyLocation> locations) {
    super();
    this.locations = locations;
    linePaint = new Paint();
    linePaint.setColor(Color.BLUE);
    linePaint.setStrokeWidth(5);
    linePaint.setAlpha(150);
    linePaint.setAntiAlias(true);
    linePaint.setDither(true);
    linePaint.setStrokeJoin(Paint.Join.ROUND);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    pointPaint = new Paint();
    
    currentStep = DEFAULT_STEP;
    
    prev = new Point();
    next = new Point();
    
    // draw at most about POINTS_COUNT segments
    size = locations.size();
    if(size > POINTS_COUNT) {
      // Example: 1000 locations give a step of 1000 / 250 + 1 = 5, so about 200 segments.
      step = size / POINTS_COUNT + 1;
    } else {
      step = DEFAULT_STEP;
    }
  }

  /**
   * Uses the caller's step as it is, without thinning by POINTS_COUNT.
   */
  public WorkoutOvarlay(List<MyLocation> loc, int step) {
    super();
    this.locations = loc;
    linePaint = new Paint();
    linePaint.setColor(Color.BLUE);
    linePaint.setStrokeWidth(5);
    linePaint.setAlpha(150);
    linePaint.setAntiAlias(true);
    linePaint.setDither(true);
    linePaint.setStrokeJoin(Paint.Join.ROUND);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    pointPaint = new Paint();
    
    currentStep = DEFAULT_STEP;
    
    prev = new Point();
    next = new Point();
    this.step = step;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    int size = locations.size();
    mapProjection = mapView.getProjection();
    // The first segment always joins locations 0 and 1, and later ones jump step locations each,
    // with prev holding the previous drawn point. With fewer than two locations, no part of the
    // track is drawn.
    for (int i = 1; i < size; i+=step) {
      if (i == 1) {
        mapProjection.toPixels(locations.get(i - 1).getPoint(), prev); // zero
                                                              // point
        pointPaint.setColor(Color.RED);
        canvas.drawCircle(prev.x, prev.y, 5, pointPaint);
      }
      mapProjection.toPixels(locations.get(i).getPoint(), next); // next point
      canvas.drawLine(prev.x, prev.y, next.x, next.y, linePaint);
      // True only in the last pass, so green marks the last drawn point; with step 5 and 1000
      // locations that is location 996, not 999.
      if(i >= size - step) {
        pointPaint.setColor(Color.GREEN);
        canvas.drawCircle(next.x, next.y, 5, pointPaint);
      }
        prev.set(next.x, next.y);
    }
    //paint the current animation location
    if(animationPoint != null) {
      // The marker is projected again on each draw, so it follows pans and zooms.
      next = mapView.getProjection().toPixels(animationPoint, null);
      pointPaint.setColor(Color.WHITE);
      canvas.drawCircle(next.x, next.y, 3, pointPaint);
    }
    super.draw(canvas, mapView, shadow);
  }

  @Override
  public boolean draw(Canvas canvas, MapView mapView,
      boolean shadow, long when) {
    return super.draw(canvas, mapView, shadow, when);
  }
  
  public void zoomIn(){
    // currentStep never drops below 1.
    if(currentStep > 1) {
      currentStep--;
    }
  }
}
