/*
 * Holds one sample of a speed graph and maps it to pixels. x is proportional to distance over the
 * total, so 500 of 2000 on a width of 400 gives 100. y runs from 0 at minSpeed to graphHeight at
 * maxSpeed.
 */
package com.weldenor.model;

import android.graphics.Point;

public class GraphPoint {

  public double distance;
  public double speed;
  public int time;

  public Point point;

  public GraphPoint() {}

  public GraphPoint(double d, double s, int t) {
    distance = d;
    speed = s;
    time = t;
  }

  public double getDistance(int unitSystem) {
    return distance * Units.METER_TO_YARD[unitSystem];
  }

  public double getSpeed(int unitSystem) {
    return speed * Units.KM_TO_MILES[unitSystem];
  }

  public int getGraphX(int graphWidth, double totalDistance) {
    return (int)((distance / totalDistance) * graphWidth);
  }

  public int getGraphY(int graphHeight, double maxSpeed, double minSpeed) {
    return (int)(((speed - minSpeed) / (maxSpeed - minSpeed)) * graphHeight);
  }

}
