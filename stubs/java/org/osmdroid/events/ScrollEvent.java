package org.osmdroid.events;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): a map view moved by x, y pixels.
 */
public class ScrollEvent {

    private final MapView source;
    private final int x;
    private final int y;

    public ScrollEvent(MapView source, int x, int y) {
        this.source = source;
        this.x = x;
        this.y = y;
    }

    public MapView getSource() {
        return source;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
