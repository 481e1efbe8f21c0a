package org.osmdroid.tileprovider;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): one tile of a zoom level.
 */
public class MapTile {

    private final int zoomLevel;
    private final int x;
    private final int y;

    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
