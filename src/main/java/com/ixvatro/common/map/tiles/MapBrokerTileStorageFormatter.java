/*
 * Builds query-string tile URLs by appending column, row, zoom and a mapType parameter to the base
 * URL; the mapType falls back to IT_LOS when unset or empty. The key-based overload splits a
 * "row_column_level" key and delegates to the numeric one.
 */
package com.ixvatro.common.map.tiles;

public class MapBrokerTileStorageFormatter implements
        ITiletStorageFormatter {

    /**
     * Appended unchanged before "c=", so it must already end with the query separator the server
     * expects.
     */
    private final String baseUrl;
    private String mapType;

    public MapBrokerTileStorageFormatter(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String generateUrl(final int column,
                              final int row, final int level) {
        // For column 3, row 5, level 2 and no map type, the result is the base followed by
        // "c=3&r=5&zoom=2&t=null&mapType=IT_LOS".
        final StringBuffer sb = new StringBuffer(baseUrl);
        sb.append("c=").append(column);
        sb.append("&r=").append(row);
        sb.append("&zoom=").append(level);
        sb.append("&t=null&mapType=");

        if (mapType != null && !mapType.isEmpty()) {
            sb.append(mapType);
        } else {
            sb.append("IT_LOS");
        }

        return sb.toString();
    }

    public void setMapType(final String mapType) {
        // Upper-cased once here, so generateUrl never normalises it; a null argument fails on
        // toUpperCase.
        this.mapType = mapType.toUpperCase();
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
