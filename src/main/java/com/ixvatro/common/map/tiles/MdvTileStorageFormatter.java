/*
 * Builds tile paths that spread tiles over nested folders: a zoom-level folder, a folder for a
 * block of columns, a folder for the column, a folder for a block of rows, then a file named after
 * the tile key. Block size and extension default to 100 and png. The key-based overload parses
 * "row_column_level" and delegates.
 */
package com.ixvatro.common.map.tiles;

public class MdvTileStorageFormatter implements ITiletStorageFormatter {
    private int blockSize = 100;
    private String extension = "png";
    private final String baseUrl;

    public MdvTileStorageFormatter(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public MdvTileStorageFormatter(final String baseUrl, int blockSize, String extension) {
        this.baseUrl = baseUrl;
        this.blockSize = blockSize;
        this.extension = extension;
    }

    @Override
    public String generateUrl(final int column,
                              final int row, final int level) {
        final StringBuffer sb = new StringBuffer(baseUrl);

        sb.append("zoomlevel").append(level);

        // Integer division rounds down to the start of the column's block; with blockSize 100,
        // column 234 gives 200 and an end of 299. A blockSize of 0 throws ArithmeticException
        // here.
        final int containerColumnStart = column / blockSize * blockSize;
        final int containerColumnEnd = containerColumnStart + blockSize - 1;
        sb.append("/columns").append(containerColumnStart).append("-").append(containerColumnEnd).append("/column").append(column);

        final int containerRowStart = (row / blockSize * blockSize);
        final int containerRowEnd = containerRowStart + blockSize - 1;
        // Continuing the example with row 57 and level 12, the path ends in
        // "zoomlevel12/columns200-299/column234/rows0-99/57_234_12.png".
        sb.append("/rows").append(containerRowStart).append("-").append(containerRowEnd).append("/").append(row + "_" + column + "_" + level).append("." + extension);
        return sb.toString();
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
