/*
 * Builds query-string URLs for a traffic overlay layer, passing the tile column, row and
 * offset-shifted zoom as parameters. Unlike the sibling sources, it keeps the given name and caps
 * zoom at 25. The minimum zoom and the base URL come from the app configuration.
 */
package org.osmdroid.tileprovider.tilesource;

import com.ixvatro.common.util.AppConfig;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class MentzTrafficTileSource extends OnlineTileSourceBase {

    private int blockSize = 100;
    private int zoomLevelOffset = AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset;

    public MentzTrafficTileSource(final String aName, final ResourceProxy.string aResourceId, final int aTileSizePixels, final String aImageFilenameEnding) {
        super(aName,
                aResourceId,
                AppConfig.getInstance().Map_OsmDroid_TileZoom_Min,
                25,
                aTileSizePixels,
                aImageFilenameEnding,
                AppConfig.getInstance().Map_IT_LOS_BaseUrl
                );
    }

    @Override
    public String getTileURLString(MapTile tile) {
        int c = tile.getX();
        int r = tile.getY();

        // The base URL is joined directly to the first parameter, so it must already end where a
        // query parameter can start, such as after a question mark.
        StringBuffer fn = new StringBuffer(AppConfig.getInstance().Map_IT_LOS_BaseUrl)
                .append("c=").append(c).append("&")
                .append("r=").append(r).append("&")
                .append("zoom=").append(tile.getZoomLevel() - zoomLevelOffset).append("&")
                .append("mapType=IT_LOS_MRCV");

        return fn.toString();
    }
}
