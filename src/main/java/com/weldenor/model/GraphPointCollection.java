/*
 * Reduces a workout's locations to at most GRAPH_POINTS samples. Each sample holds the cumulative
 * distance, the cumulative time and the average of the pairwise speeds in its segment, and the
 * slowest and fastest samples are tracked. At least one location is needed, since location 0 is
 * read first.
 */
package com.weldenor.model;

import java.util.ArrayList;
import java.util.List;

public class GraphPointCollection {

  public static final int GRAPH_POINTS = 10;

  public Workout workout;
  public List<GraphPoint> points;
  public GraphPoint minSpeed;
  public GraphPoint maxSpeed;
  public GraphPoint avgSpeed;
  public boolean calculated;

  public GraphPointCollection(Workout w) {

    workout = w;
    points = new ArrayList<GraphPoint>();

    // The minimum starts at the largest value and the maximum at the most negative, so the first
    // sample replaces both.
    minSpeed = new GraphPoint( Double.MAX_VALUE, Double.MAX_VALUE, 0 );
    maxSpeed = new GraphPoint( -Double.MAX_VALUE, -Double.MAX_VALUE, 0 );
    avgSpeed = new GraphPoint(0, 0, 0);

    calculated = false;
  }

  public void calculateGraphPoints() {

    int interval;
    int currInterval;
    double distance, speed;
    int time;

    int totalSize = workout.locations.size();

    GraphPoint point;

    MyLocation currEl,
               prevEl = workout.locations.get(0);

    distance = 0;
    time = 0;

    // if we have only GRAPH_POINTS locations,
    // or less, everything is easy...
    // just get point for every segment
    if ( totalSize <= GRAPH_POINTS )
    {
      // With ten or fewer locations, each consecutive pair yields one sample, giving totalSize - 1
      // points.
      for (int i = 1; i < totalSize; i++) {
        currEl = workout.locations.get(i);
        point = new GraphPoint();
        distance += currEl.getDistance(prevEl);
        point.distance = distance;
        point.speed = currEl.getSpeed(prevEl);
        time += currEl.getTime(prevEl);
        point.time = time;
        updateMinMaxPoints(point);
        points.add(point);
        prevEl = currEl;
      }
    }
    // if we have more points and we'll get GRAPH_POINTS
    // points, we have a problem with divisibility, so
    // we need to divide in segments of 'interval+1'
    // and 'interval' locations
    else
    {
      // the first 'interval_plus' segments take one
      // location more than the rest
      interval = totalSize / GRAPH_POINTS;
      // For example, with 23 locations, interval is 2 and interval_plus is 3. Segments 0 to 2
      // cover indices 0-2, 3-5 and 6-8, and segments 3 to 9 cover two each, from 9-10 up to 21-22.
      int interval_plus = totalSize % GRAPH_POINTS;
      time = 0;
      int i;
      for ( i = 0; i < interval_plus; ++i )
      {
        speed = 0.0;
        // Location 0 is already prevEl, so the first segment skips it and averages over one fewer
        // speed.
        currInterval = ( i == 0 ? 1 : 0 );

        for ( int j = currInterval; j < interval + 1; ++j ) {
          currEl = workout.locations.get( i * (interval+1) + j );

          distance += currEl.getDistance( prevEl );
          speed += currEl.getSpeed( prevEl );
          time += currEl.getTime(prevEl);
          prevEl = currEl;
        }

        point = new GraphPoint();
        point.distance = distance;
        point.speed = speed / (interval + 1 - currInterval);
        point.time = time;

        updateMinMaxPoints(point);

        points.add(point);
      }

      for ( ; i < GRAPH_POINTS; ++i )
      {
        speed = 0.0;

        currInterval = ( i == 0 ? 1 : 0 );

        int index;
        for ( int j = currInterval; j < interval; ++j )
        {
          // Skips the longer segments first: for i = 3 and j = 0 with 23 locations, this gives 3*3
          // + 0 = 9.
          index = interval_plus * (interval+1) + (i - interval_plus) * interval + j;
          currEl = workout.locations.get( index );

          distance += currEl.getDistance( prevEl );
          speed += currEl.getSpeed( prevEl );
          time += currEl.getTime(prevEl);
          prevEl = currEl;
        }

        point = new GraphPoint();
        point.distance = distance;
        point.speed = speed / (interval - currInterval);
        point.time = time;

        updateMinMaxPoints(point);

        points.add(point);
      }
    }
  }

  private void updateMinMaxPoints(GraphPoint point) {
    // Stores a reference to the sample itself, not a copy of its speed.
    if (point.speed > maxSpeed.speed)
      maxSpeed = point;
    if (point.speed < minSpeed.speed)
      minSpeed = point;
  }

}
