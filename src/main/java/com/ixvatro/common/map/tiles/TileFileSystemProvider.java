package com.ixvatro.common.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;

import java.io.IOException;

/**
 * A tile provider which persists the tile data in a cache on the file system.
 */
public class TileFileSystemProvider implements ITileProvider {

    private static final String LOG_TAG = "TileFileSystemProvider";
    private ICache tilesCache;

    /**
     * Creates a new tiles cache in the external storage of the device.
     *
     * @param context The context to work with.
     */
    public TileFileSystemProvider(final Context context) {
        // The default is an uncached cache named "map", which is the same name as the default
        // cacheName of MapType.
        this(context, false, "map");
    }

    /**
     * Creates a new tiles cache in the external storage of the device.
     *
     * @param context The context to work with.
     */
    public TileFileSystemProvider(final Context context, boolean cached, String cacheName) {
        // The context is only checked for null. It is not stored.
        if (context == null) {
            throw new IllegalArgumentException(
                    "I need a context to work with!");
        }
        // If createCache returns null, tilesCache stays null. Otherwise the instance returned by
        // registerCache is kept, not the one that was created.
        tilesCache = ExternalStorageManager.createCache(cacheName, cached);
        if (tilesCache != null)
            tilesCache = ExternalStorageManager.getInstance().registerCache(tilesCache);
    }

    /**
     * Constructor with ICache to use
     *
     * @param context The context to work with.
     * @param cache   The cache to store the tiles in.
     */
    public TileFileSystemProvider(final Context context, final ICache cache) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "I need a context to work with!");
        }
        if (cache == null) {
            throw new IllegalArgumentException(
                    "I need an ICache to work with!");
        }
        // The instance returned by registerCache is kept, not the argument.
        tilesCache = ExternalStorageManager.getInstance().registerCache(cache);
    }

    /**
     * Loads a tile from the file system.
     *
     * @return The requested tile or <b>null</b> if the tile is not present.
     */
    @Override
    public Bitmap getTile(final String tileKey) {
        final long start = SystemClock.elapsedRealtime();
        Bitmap bitmap = null;
        try {

            // A read error is logged and treated like a missing tile. Data that cannot be decoded
            // also gives null.
            byte[] data = tilesCache.loadFile(tileKey);
            if (data != null)
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        } catch (IOException e) {
            MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Timing is logged only when a tile was found.
        if (bitmap != null)
            MDVLogger.d(LOG_TAG, "Loading bitmap from file " + tileKey
                    + " took: " + (SystemClock.elapsedRealtime() - start));
        return bitmap;
    }

    /**
     * @return the tilesCache
     */
    public ICache getTilesCache() {
        return tilesCache;
    }

    @Override
    public boolean hasTile(final String key) {
        return tilesCache.inCache(key);
    }

    /**
     * Deregisters the tiles cache from the ExternalStorageManager.
     */
    public void removeCaches() {
        // This only deregisters the cache. Tile files are not deleted here.
        ExternalStorageManager.getInstance().deregisterCache(tilesCache);
    }

    @Override
    public void touchTile(final String key) {
        MDVLogger.w(LOG_TAG, "not implemented");
    }

    /**
     * Bitmap updates are ignored. Only byte arrays are written to the cache.
     */
    @Override
    public synchronized void updateTile(String tileKey, Bitmap tile) {
    }

    @Override
    public synchronized void updateTile(String key, byte[] tile) {
        final long start = SystemClock.elapsedRealtime();
        try {
            // A write error is logged and not thrown, so the caller cannot tell that the tile was
            // not stored.
            tilesCache.writeFile(key, tile);
        } catch (IOException e1) {
            MDVLogger.e(LOG_TAG, e1.getLocalizedMessage());
            e1.printStackTrace();
        }

        MDVLogger.d(LOG_TAG, "Updating tile byte[]" + key + " took: " + (SystemClock.elapsedRealtime() - start));
    }

    @Override
    public void removeTile(String tileKey) {

    }
}
