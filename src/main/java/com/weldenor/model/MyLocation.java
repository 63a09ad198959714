/*
 * Wraps an Android Location with pause and checkpoint flags. It gives distance, time and speed
 * relative to an earlier fix, and converts a position to a map point. toKMHSpeed scales meters per
 * second by MS_KM_RATIO and by the unit factor.
 */
package com.weldenor.model;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class MyLocation {

  public static double toKMHSpeed(double speed, int unitSystem) {
    return Units.MS_KM_RATIO * speed * Units.KM_TO_MILES[unitSystem];
  }

  public Location location;
  public boolean isPause;
  public boolean isCheckpoint;

  public long id;

  public MyLocation() {
    // Starts from an empty location whose fields are filled through the setters below.
    location = new Location("SAVED_LOCATION");
  }

  public MyLocation(Location l,
      boolean _isCheckpoint, boolean _isPause) {
    location = l;
    isCheckpoint = _isCheckpoint;
    isPause = _isPause;
  }

  public double getAltitude() {
    return location.getAltitude();
  }

  public float getDistance(Location l) {
    return location.distanceTo(l);
  }

  public double getDistance(MyLocation l) {
    return getDistance(l.location);
  }

  public double getLatitude() {
    return location.getLatitude();
  }

  public double getLongitude() {
    return location.getLongitude();
  }

  public GeoPoint getPoint() {
    // Converts degrees to integer microdegrees, truncating: 52.1234567 becomes 52123456.
    return new GeoPoint(
        (int) (getLatitude() * 1E6), (int) (getLongitude() * 1E6));
  }

  public float getSpeed() {
    // Returns 0 when the fix carries no speed.
    return location.hasSpeed() ? location.getSpeed() : 0;
  }

  public double getSpeed(MyLocation prevLocation) {
    float metersBetweenLocations = getDistance(prevLocation.location);
    // The millisecond gap is converted to seconds. If both fixes share a timestamp, the double
    // division yields infinity, or NaN when the distance is also zero.
    double timeBetweenLocationsSeconds = 1d * getTime(prevLocation) / 1000d;
    return metersBetweenLocations / timeBetweenLocationsSeconds;
  }

  public double getSpeed(MyLocation prevLocation, int unitSystem) {
    return MyLocation.toKMHSpeed(getSpeed(prevLocation), unitSystem);
  }

  public int getTime(MyLocation prevLocation) {
    // Returns the gap in milliseconds, narrowed to an int.
    return (int) (location.getTime() - prevLocation.location.getTime());
  }

  public long getTimestamp() {
    return location.getTime();
  }


  public void setAltitude(double altitude) {
    location.setAltitude(altitude);
  }

  public void setLatitude(double latitude) {
    location.setLatitude(latitude);
  }

  public void setLongitude(double longitude) {
    location.setLongitude(longitude);
  }

  public void setTimestamp(long timestamp) {
    location.setTime(timestamp);
  }

}
