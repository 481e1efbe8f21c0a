package org.osmdroid.util;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): the visible area of a map view in
 * map coordinates, as whole numbers.
 */
public class BoundingBoxE6 {

    private final int north;
    private final int east;
    private final int south;
    private final int west;

    public BoundingBoxE6(int north, int east, int south, int west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public int getLatNorthE6() {
        return north;
    }

    public int getLatSouthE6() {
        return south;
    }

    public int getLonEastE6() {
        return east;
    }

    public int getLonWestE6() {
        return west;
    }
}
