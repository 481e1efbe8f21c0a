package org.osmdroid.events;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): told when a map view scrolls or
 * zooms.
 */
public interface MapListener {

    boolean onScroll(ScrollEvent event);

    boolean onZoom(ZoomEvent event);
}
