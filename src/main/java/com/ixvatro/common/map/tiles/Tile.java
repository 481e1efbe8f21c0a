/*
 * Represents a tile whose equality and hash depend only on its key string.
 */
package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

public class Tile {

    private String key;
    private final Bitmap tile = null;

    public Tile(String key) {
        this.key = key;
    }

    /**
     * Tiles are identified by their key.
     */
    @Override
    public boolean equals(final Object other) {
        return ((other instanceof Tile) && ((Tile) other).key.equals(this.key));
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, so hashing never throws even when equals cannot be used on it.
        return (key == null) ? 0 : key.hashCode();
    }

}
