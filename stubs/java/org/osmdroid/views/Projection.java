package org.osmdroid.views;

import android.graphics.Point;

import com.ixvatro.common.map.layer.MapConfiguration;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): turns map coordinates into pixels
 * of a map view at the zoom level it had when the projection was taken. The scale is that of the
 * zoom level in the map configuration (pixels of all its tiles over its width in map units), as in
 * the app's own map.
 */
public class Projection {

    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;
    private final int zoomLevel;
    private final double factorX;
    private final double factorY;

    Projection(MapView mapView) {
        centerX = mapView.getCenterX();
        centerY = mapView.getCenterY();
        width = mapView.getWidth();
        height = mapView.getHeight();
        zoomLevel = mapView.getZoomLevel();
        MapConfiguration config = mapView.getMapConfig();
        MapConfiguration.ZoomlevelConfiguration zl = config != null ? config.getZoomlevel(zoomLevel) : null;
        factorX = zl != null ? zl.getPixelToWorldFactorX() : 1d;
        factorY = zl != null ? zl.getPixelToWorldFactorY() : 1d;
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
