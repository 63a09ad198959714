/*
 * Loads a workout's stored locations and computes the bounding box used to frame its track. Each
 * load opens a new SPdbAdapter, keeps it in the static field for the call, and closes it before
 * returning the list.
 */
package com.weldenor.controllers;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.weldenor.model.MyLocation;
import com.weldenor.providers.SPdbAdapter;

import java.util.List;

public class MyLocationsController {

	private static SPdbAdapter dbAdapter;

	/**
	 * The bounding box of a track, in microdegrees.
	 */
	public static class LocSpan {
		public int spanLat;
		public int spanLng;
		private int minLat;
		private int minLng;

		public GeoPoint getCenter() {
			// The halves use integer division: latitudes 59900000 and 59903300 give a spanLat of
			// 3300 and a centre latitude of 59901650.
			return new GeoPoint(minLat + spanLat / 2, minLng + spanLng / 2);
		}
	}

	public static List<MyLocation> getLocationsByWorkoutId(long workoutId, Context context) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		List<MyLocation> res = dbAdapter.fetchLocationsByWorkoutId(workoutId);
		dbAdapter.close();
		return res;
	}

	/**
	 * An empty track gives a zero span centred on 0, 0.
	 */
	public static LocSpan getSpan(List<MyLocation> locations) {
		LocSpan span = new LocSpan();
		if (locations.isEmpty())
			return span;
		// Starting at the opposite extremes lets the first point set both the minimum and the
		// maximum.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (MyLocation loc : locations) {
			GeoPoint p = loc.getPoint();
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		span.minLat = minLat;
		span.minLng = minLng;
		span.spanLat = maxLat - minLat;
		span.spanLng = maxLng - minLng;
		return span;
	}
}
