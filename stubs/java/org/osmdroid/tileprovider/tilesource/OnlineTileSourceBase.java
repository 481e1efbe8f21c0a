/*
 * Holds a tile source's name, zoom range, tile size and base URLs for subclasses that build tile
 * URLs; unlike osmdroid, it does not keep the resource id.
 */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): a tile source that names each
 * tile by a URL on its tile server.
 */
public abstract class OnlineTileSourceBase {

    private final String name;
    private final int minimumZoomLevel;
    private final int maximumZoomLevel;
    private final int tileSizePixels;
    private final String imageFilenameEnding;
    private final String[] baseUrls;

    public OnlineTileSourceBase(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
            int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        name = aName;
        minimumZoomLevel = aZoomMinLevel;
        maximumZoomLevel = aZoomMaxLevel;
        tileSizePixels = aTileSizePixels;
        imageFilenameEnding = aImageFilenameEnding;
        baseUrls = aBaseUrl;
    }

    public abstract String getTileURLString(MapTile aTile);

    public String getBaseUrl() {
        return baseUrls.length > 0 ? baseUrls[0] : null;
    }

    public String name() {
        return name;
    }

    public int getMinimumZoomLevel() {
        return minimumZoomLevel;
    }

    public int getMaximumZoomLevel() {
        return maximumZoomLevel;
    }

    public int getTileSizePixels() {
        return tileSizePixels;
    }
}
