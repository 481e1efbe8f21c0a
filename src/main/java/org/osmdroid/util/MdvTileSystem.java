package org.osmdroid.util;

import android.graphics.Point;

/**
 * All state is static, so every caller shares one tile size and max zoom.
 */
public class MdvTileSystem {

    /** the max zoom level, derived from the tile size */

    private static int mMaxZoomLevel = 22;

    /** tile size in pixels */

    protected static int mTileSize = 256;

    /** set the tile size and recompute the max zoom level */

    public static void setTileSize(final int tileSize) {
        // 30 minus log2 of the tile size, truncated. For example, 256 gives 30 - 8 = 22, which
        // matches the default.
        mMaxZoomLevel = 30 - (int) (Math.log(tileSize) / Math.log(2));
        mTileSize = tileSize;
    }

    /** get the tile size */

    public static int getTileSize() {
        return mTileSize;
    }

    /** get the maximum zoom level */

    public static int getMaximumZoomLevel() {
        return mMaxZoomLevel;
    }

    /** returns the given point unchanged, or a new point if none is given */
    public static Point LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, Point reuse) {
        if (reuse == null)
            return new Point();
        return reuse;
    }
}
