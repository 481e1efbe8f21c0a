package org.osmdroid.bonuspack.overlays;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map fork of osmbonuspack (served by no registry): the bubble a marker shows
 * with its title and description.
 */
public class BasicInfoWindow {

    private final Marker marker;

    public BasicInfoWindow(Marker marker) {
        this.marker = marker;
    }

    public void close() {
        marker.closeInfoWindow();
    }

    /** Told when the info window of a marker is tapped. */
    public interface OnInfoWindowsClickListener {
        boolean onInfoWindowClick(Marker marker, MapView mapView);
    }
}
