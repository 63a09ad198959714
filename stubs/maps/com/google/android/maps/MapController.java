/*
 * Stand-in for the Maps add-on library's MapController: moves and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
        return mapView.getZoomLevel();
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void animateTo(GeoPoint point, Runnable whenDone) {
        mapView.setCenter(point);
        mapView.post(whenDone);
    }

    /**
     * Sets the largest zoom level whose view still holds the given span. A view with no size yet
     * keeps the span and applies it once it gets one.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        synchronized (mapView) {
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                mapView.pendingSpan = new int[] { latSpanE6, lonSpanE6 };
                return;
            }
        }
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && (mapView.latSpanE6(zoom) < latSpanE6 || mapView.lonSpanE6(zoom) < lonSpanE6)) {
            zoom--;
        }
        mapView.setZoom(zoom);
    }
}
