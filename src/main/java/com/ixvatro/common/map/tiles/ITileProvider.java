package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

/**
 * A store of map tiles by tile key (memory or file system).
 */
public interface ITileProvider {
    public Bitmap getTile(String tileKey);

    public boolean hasTile(String tileKey);

    public void removeTile(String tileKey);

    public void touchTile(String tileKey);

    public void updateTile(String tileKey, Bitmap tile);

    public void updateTile(String tileKey, byte[] tile);
}
