package com.ixvatro.common.map.tiles;

/**
 * Builds the URL or path under which a tile is stored on a tile server or in the assets.
 */
public interface ITiletStorageFormatter {
    public String generateUrl(int column, int row, int level);

    /**
     * @param tileKey key of the form "row_column_level"
     */
    public String generateUrl(String tileKey);
}
