/*
 * Builds tile URLs for a server that stores tiles in folders grouped by blocks of 100 columns and
 * 100 rows. The constructor ignores its name argument and takes the folder name, zoom range and
 * base URL from the shared app configuration; getTileURLString shifts the zoom level by a
 * configured offset.
 */
package org.osmdroid.tileprovider.tilesource;

import com.ixvatro.common.util.AppConfig;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class MdvMRCVTileSource extends OnlineTileSourceBase {

    private int blockSize = 100;
    /**
     * Subtracted from each tile's zoom level before that level goes into the path or the file
     * name.
     */
    private int zoomLevelOffset = AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset;

    public MdvMRCVTileSource(final String aName, final ResourceProxy.string aResourceId, final int aTileSizePixels, final String aImageFilenameEnding) {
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
    public String getTileURLString(MapTile tile) {
        int c = tile.getX();
        int r = tile.getY();

        StringBuffer fn = new StringBuffer(AppConfig.getInstance().Map_Layer1_BaseUrl)
                .append("zoomlevel").append(tile.getZoomLevel() - zoomLevelOffset)
                .append("/columns");

        int blockSize = this.blockSize;
        // tiles are grouped in blocks of blockSize columns and rows
        int firstColumn = (c / blockSize) * blockSize;

        fn.append(firstColumn).append("-").append(firstColumn + blockSize - 1);
        fn.append("/column").append(c).append("/rows");

        int firstRow = (r / blockSize) * blockSize;

        fn.append(firstRow).append("-").append(firstRow + blockSize - 1);
        // The file name orders row, column, then shifted zoom, which is the reverse of the
        // column-then-row folder nesting.
        fn.append("/").append(r + "_" + c + "_" + (tile.getZoomLevel() - zoomLevelOffset)).append(".png");

        return fn.toString();
    }
}
