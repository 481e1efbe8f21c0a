package org.osmdroid;

/**
 * Stand-in for the map fork of osmdroid that this app was built against (served by no registry):
 * only what the app's own tile sources name.
 */
public interface ResourceProxy {

    /** Names of the tile sources. */
    enum string {
        mapnik
    }
}
