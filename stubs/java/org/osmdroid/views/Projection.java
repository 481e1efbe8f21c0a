package org.osmdroid.views;

import android.graphics.Point;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): turns map coordinates into pixels
 * of a map view at the zoom level it had when the projection was taken. The scale is that of the
 * zoom level in the map view's configuration (pixels of all its tiles over its width in map units),
 * as in the app's own map.
 */
public class Projection {

    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;
    private final int zoomLevel;
    private final double factorX;
    private final double factorY;

    /** A view of width x height pixels centred on (centerX, centerY), at factor pixels per map unit. */
    Projection(double centerX, double centerY, int width, int height, int zoomLevel, double factorX, double factorY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.zoomLevel = zoomLevel;
        this.factorX = factorX;
        this.factorY = factorY;
    }

    public Point toPixels(GeoPoint in, Point reuse) {
        Point out = reuse != null ? reuse : new Point();
        out.x = (int) Math.round(width / 2d + (in.getLongitude() - centerX) * factorX);
        out.y = (int) Math.round(height / 2d + (in.getLatitude() - centerY) * factorY);
        return out;
    }

    /** The point of the map under the given pixel. */
    public GeoPoint fromPixels(int x, int y) {
        return new GeoPoint(centerY + (y - height / 2d) / factorY, centerX + (x - width / 2d) / factorX, true);
    }

    public float metersToPixels(float meters) {
        return (float) (meters * factorX);
    }

    public BoundingBoxE6 getBoundingBox() {
        GeoPoint topLeft = fromPixels(0, 0);
        GeoPoint bottomRight = fromPixels(width, height);
        return new BoundingBoxE6((int) topLeft.getLatitude(), (int) bottomRight.getLongitude(),
                (int) bottomRight.getLatitude(), (int) topLeft.getLongitude());
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
