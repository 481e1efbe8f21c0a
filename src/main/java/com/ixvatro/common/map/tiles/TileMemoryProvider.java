package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A tile provider which stores the tile data in memory and can be configured to allow a given amount
 * of memmory to be allocated at most.
 */
public class TileMemoryProvider implements ITileProvider {

    // references tileKeys. Keys present at the front of the list have been least recently accessed and should be removed first to free memory
    private final List<String> lastAccess = Collections.synchronizedList(new LinkedList<String>());

    /**
     * tiles and lastAccess hold the same keys, and lastAccess gives the eviction order.
     */
    private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * This is an estimate at 3 bytes per pixel. A 256x256 tile counts 196,608 bytes, so the 51st
     * such tile pushes the total past MAX_MEMORY_BYTES and one tile is evicted.
     */
    private int usedMemory = 0;
    /**
     * A change to this value takes effect on the next insertion.
     */
    public static int MAX_MEMORY_BYTES = 10000000;

    private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    /**
     * Default constructor.
     */
    public TileMemoryProvider() {

        // Decoded tiles use 4 bytes per pixel, while usedMemory counts 3.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inDither = false;
    }

    /**
     * Empty the provider
     */
    public synchronized void clear() {
        // The bitmaps are dropped without recycle(), unlike in removeTile.
        tiles.clear();
        lastAccess.clear();
        usedMemory = 0;
    }

    /**
     * Returns the tile or null if the tile is not available.
     *
     * @param tileKey The key of the requested tile.
     * @return The tile image. May be null!
     */
    @Override
    public synchronized Bitmap getTile(String tileKey) {
        return tiles.get(tileKey);
    }

    /**
     * The amount of memory allocated for tiles. One pixel has 3 components (RGB).
     */
    public int getUsedMemory() {
        return usedMemory;
    }


    @Override
    public boolean hasTile(final String keyToCheck) {
        return tiles.containsKey(keyToCheck);
    }

    private synchronized void removeExceedingTiles() {
        // do we exceed the memory limit?
        while (usedMemory > MAX_MEMORY_BYTES) {
            // The tile being inserted is not yet in lastAccess when this runs, so eviction never
            // picks it.
            String key = lastAccess.get(0);           // tileKey to be removed
            Bitmap b = tiles.get(key);                // expose the tile to be removed
            lastAccess.remove(0);                     // remove from list of last access 
            usedMemory -= b.getHeight() * b.getWidth() * 3;
            tiles.remove(key);
            // After recycle() the bitmap must not be drawn, even by a caller that got it earlier
            // from getTile.
            b.recycle();
            MDVLogger.v("TileMemoryProvider", "TileMemoryProvider removed exceeding tiles, used memory is now "
                    + usedMemory + ", removed key: " + key);
        }
    }

    /**
     * Removes a tile from the memory cache and recycles its bitmap.
     */
    @Override
    public synchronized void removeTile(String tileKey) {
        // Precondition: the key is present, because its bitmap is dereferenced without a check.
        lastAccess.remove(tileKey);
        Bitmap b = tiles.get(tileKey);
        usedMemory -= b.getHeight() * b.getWidth() * 3;
        tiles.remove(tileKey);
        b.recycle();
    }

    @Override
    public synchronized String toString() {
        String result = "";
        Iterator<String> it = tiles.keySet().iterator();
        while (it.hasNext()) {
            String s = it.next();
            result += s + " ";
        }

        return result;
    }

    @Override
    public synchronized void touchTile(final String key) {
        // Only a key that is already tracked moves to the most recent end.
        if (lastAccess.remove(key)) {
            lastAccess.add(key);
        }
    }

    /**
     * Updates a tile for the given key.
     *
     * @param tileKey The key for the tile.
     * @param image   The tile to display.
     */
    @Override
    public synchronized void updateTile(final String tileKey, final Bitmap image) {
        // If the key already exists, the old bitmap is kept and the new image is ignored. Only its
        // recency is refreshed.
        Bitmap tmp = tiles.get(tileKey);
        if (tmp == null) {
            tiles.put(tileKey, image);
            usedMemory += image.getHeight() * image.getWidth() * 3;

            removeExceedingTiles();
        } else {
            lastAccess.remove(tileKey);
        }
        lastAccess.add(tileKey);

    }

    @Override
    public synchronized void updateTile(String tileKey, byte[] tile) {
        // The data is decoded as ARGB_8888 without dithering.
        Bitmap b = BitmapFactory.decodeByteArray(tile, 0, tile.length, bitmapOptions);
        if (b == null) {
            return;
        }
        updateTile(tileKey, b);

        return;
    }

}
