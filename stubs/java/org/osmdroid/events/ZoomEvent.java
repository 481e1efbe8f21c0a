package org.osmdroid.events;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): a map view changed its zoom level.
 */
public class ZoomEvent {

    private final MapView source;
    private final int zoomLevel;

    public ZoomEvent(MapView source, int zoomLevel) {
        this.source = source;
        this.zoomLevel = zoomLevel;
    }

    public MapView getSource() {
        return source;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
