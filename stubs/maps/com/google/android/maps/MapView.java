/*
 * Stand-in for the Maps add-on library's MapView (the real one renders map tiles, which can't be
 * had here). It keeps centre, zoom, satellite flag and overlays, fills a plain background and
 * draws each overlay through a simple projection around the view centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    static final int MAX_ZOOM = 21;

    /** Pixels per degree at zoom level 1; each level doubles it. */
    private static final double PIXELS_PER_DEGREE_AT_1 = 256.0 / 360.0;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;
    private boolean satellite;

    /** A span asked for while the view had no size (lat, lon), applied in onSizeChanged. */
    int[] pendingSpan;

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double scale = pixelsPerDegree(zoom) / 1E6;
            out.x = (int) (getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
            out.y = (int) (getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static double pixelsPerDegree(int zoomLevel) {
        return PIXELS_PER_DEGREE_AT_1 * (1 << (zoomLevel - 1));
    }

    int latSpanE6(int zoomLevel) {
        return (int) (getHeight() / pixelsPerDegree(zoomLevel) * 1E6);
    }

    int lonSpanE6(int zoomLevel) {
        return (int) (getWidth() / pixelsPerDegree(zoomLevel) * 1E6);
    }

    void setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
        postInvalidate();
    }

    void setCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
            pendingSpan = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(235, 230, 215));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }
}
