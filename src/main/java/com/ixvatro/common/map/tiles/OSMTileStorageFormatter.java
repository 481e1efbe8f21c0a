/*
 * Builds tile URLs as base/level/column/row.png. A zoom level that appears in the AppConfig map of
 * alternative level URLs uses that entry as its base instead of baseUrl. The key-based overload
 * parses "row_column_level" and delegates.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.util.AppConfig;

import java.util.HashMap;

public class OSMTileStorageFormatter implements ITiletStorageFormatter {
    /**
     * Read from AppConfig once, when the formatter is created; later changes to that config field
     * are not seen here.
     */
    HashMap<Integer, String> alternativeLevelUrls = AppConfig.getInstance().Map_Tile_AlternativeLevelUrls;
    String baseUrl = null;

    public OSMTileStorageFormatter(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String generateUrl(int column, int row, int level) {
        StringBuffer stringBuffer = new StringBuffer();
        // Only the prefix changes; the level, column and row parts are appended the same way in
        // both cases.
        if (alternativeLevelUrls != null && alternativeLevelUrls.containsKey(level)) {
            stringBuffer.append(alternativeLevelUrls.get(level));
        } else {
            stringBuffer.append(baseUrl);
        }
        stringBuffer.append("/").append(level);
        // Key "7_3_5" gives column 3 and row 7, so the URL ends in "/5/3/7.png".
        stringBuffer.append("/").append(column);
        stringBuffer.append("/").append(row);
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
