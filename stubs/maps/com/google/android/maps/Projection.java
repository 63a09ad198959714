/*
 * Stand-in for the Maps add-on library's Projection: turns a GeoPoint into view pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);
}
