/*
 * Builds slippy-map style tile URLs of the form base/zoom/x/y.png, with the zoom level reduced by
 * a configured offset. The name, zoom range and base URL all come from the shared app
 * configuration rather than from the constructor arguments.
 */
package org.osmdroid.tileprovider.tilesource;

import com.ixvatro.common.util.AppConfig;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class MdvOsmTileSource extends OnlineTileSourceBase {

    private int blockSize = 100;
    private int zoomLevelOffset = AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset;

    public MdvOsmTileSource(final String aName, final ResourceProxy.string aResourceId, final int aTileSizePixels, final String aImageFilenameEnding) {
        super(
                AppConfig.getInstance().Map_OsmDroid_TileFolder_Name,
                aResourceId,
                AppConfig.getInstance().Map_OsmDroid_TileZoom_Min,
                AppConfig.getInstance().Map_OsmDroid_TileZoom_Max,
                aTileSizePixels,
                aImageFilenameEnding,
                AppConfig.getInstance().Map_Layer1_BaseUrl
        );
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // The offset is subtracted on every request, so a map zoom of 15 with an offset of 2 asks
        // the server for level 13.
        return getBaseUrl()
                + (aTile.getZoomLevel() - zoomLevelOffset) + "/"
                + aTile.getX() + "/"
                + aTile.getY() + ".png";
    }
}
