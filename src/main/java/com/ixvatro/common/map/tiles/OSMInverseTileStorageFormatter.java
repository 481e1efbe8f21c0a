/*
 * Builds tile URLs as base/level/row/column.png, with row placed before column, from either
 * numbers or a "row_column_level" key.
 */
package com.ixvatro.common.map.tiles;

public class OSMInverseTileStorageFormatter implements ITiletStorageFormatter {
    String baseUrl = null;

    public OSMInverseTileStorageFormatter(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String generateUrl(int column, int row, int level) {
        StringBuffer stringBuffer = new StringBuffer(baseUrl);
        stringBuffer.append("/").append(level);
        // Key "7_3_5" gives row 7, column 3, level 5, so the URL ends in "/5/7/3.png".
        stringBuffer.append("/").append(row);
        stringBuffer.append("/").append(column);
        return stringBuffer.append(".png").toString();
    }

    @Override
    public String generateUrl(String tileKey) {
        String[] s = tileKey.split("_");
        int row = Integer.parseInt(s[0]);
        int column = Integer.parseInt(s[1]);
        int zoom = Integer.parseInt(s[2]);
        return generateUrl(column, row, zoom);
    }
}
