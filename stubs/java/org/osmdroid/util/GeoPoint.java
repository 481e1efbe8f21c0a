package org.osmdroid.util;

/**
 * Stand-in for the map fork of osmdroid (served by no registry). The fork places points in the
 * app's map coordinates: latitude is the map y, longitude the map x, as the app's Odv holds them.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The form the app uses for map coordinates; the flag marks them as such. */
    public GeoPoint(double latitude, double longitude, boolean mapCoordinates) {
        this(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
