package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the map fork of osmbonuspack (served by no registry): told of taps and long presses
 * on a map view, at the point in map coordinates.
 */
public interface MapEventsReceiver {

    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
