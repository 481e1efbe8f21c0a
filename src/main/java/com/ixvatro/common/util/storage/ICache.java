package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.IOException;

/**
 * Equality and hash code depend only on the class and the directory part. Two caches of the same
 * class with the same part are therefore equal, even if their policies differ.
 */
public abstract class ICache {

    public static final int ERROR_CODE_GENERIC_ERROR = 999;
    /**
     * file owner: system or user.
     */
    public static final int OWNERSHIP_SYSTEM = 0;
    public static final int OWNERSHIP_USER = 1;
    /**
     * The standard type-keys for this cache.
     */
    public static final String TYPE_GIS_DATA = "gis";
    public static final String TYPE_IT_LOS = "it_los";
    public static final String TYPE_IT_LOS_MRCV = "it_los_mrcv";

    public static final String TYPE_CYCLE_PATHS = "cylce_paths";
    public static final String TYPE_MAP = "map";
    public static final String TYPE_TOP = "top";
    public static final String TYPE_SATELLITE = "sat";
    public static final String TYPE_HYBRID = "hyb";
    public static final String TYPE_OSM = "osm";
    public static final String TYPE_OSM_INVERSE = "osm_inverse";
    public static final String TYPE_STATE_CYCLE_PATHS = "sate_cycle_paths";
    public static final String TYPE_NETPLAN = "netplan";
    /**
     * The "directory part" of this cache.
     */
    private final String cacheDirectoryPart;
    /**
     * The cache's root directory, where all cached data is stored
     */
    protected File directory = null;
    /**
     * This cache's policy.
     */
    protected ICachePolicy policy;
    /**
     * who created and owns this cache? System or User?
     */
    private int ownership;

    public ICache(final String directoryPart, final ICachePolicy policy, final int ownership) {
        this.cacheDirectoryPart = directoryPart;

        this.policy = policy;
        this.ownership = ownership;

    }

    public void cleanCache() {
        // directory stays null until setRootDirectory gets a non-null root. Until then cleaning
        // does nothing and size is 0.
        if (directory == null)
            return;

        long start = SystemClock.elapsedRealtime();
        cleanCache(directory);
        MDVLogger.v("BENCHMARK", "cleanCache took: " + (SystemClock.elapsedRealtime() - start));

    }

    /**
     * Recurses only into directories the policy reports as deletable, and applies the policy again
     * to their contents. The directories themselves are never removed. The policy must be
     * non-null.
     */
    private void cleanCache(final File current) {

        for (File f : policy.filesToDelete(current)) {

            if (f.isDirectory())
                cleanCache(f);
            else if (f.exists())
                f.delete();

        }

    }

    public void clear() {
        forceCleanCache();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ICache other = (ICache) obj;
        if (cacheDirectoryPart == null) {
            if (other.cacheDirectoryPart != null)
                return false;
        } else if (!cacheDirectoryPart.equals(other.cacheDirectoryPart))
            return false;
        return true;
    }

    public void forceCleanCache() {
        if (directory == null)
            return;


        forceCleanCache(directory);
    }

    /**
     * cleans the current directory without taking care of the files' timestamps
     *
     * @param current
     */
    private void forceCleanCache(final File current) {
        // Ignores file ages. Every file below current is deleted, but the emptied directories
        // stay.
        File[] files = current.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    forceCleanCache(f);
                else if (f.exists())
                    f.delete();
            }
        }
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        // Class.toString yields "class " followed by the fully qualified name.
        return getClass().toString();
    }

    public int getOwnership() {
        return ownership;
    }

    public ICachePolicy getPolicy() {
        return policy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cacheDirectoryPart == null) ? 0 : cacheDirectoryPart.hashCode());
        return result;
    }

    /**
     * Convenience method for ICache.
     *
     * @return
     * @see File#listFiles()
     */
    public File[] listFiles() {
        // Requires a root directory to have been set. With directory null this throws
        // NullPointerException.
        return directory.listFiles();
    }

    public abstract boolean inCache(final String filename);

    /**
     * Loads a file from the cache.
     *
     * @param file the file to load
     * @return the file's bytes
     * @throws IOException if something looked bad during reading the file.
     */
    public byte[] loadFile(final File file) throws IOException {

        // Only the name is passed on. The parent path of the given file is ignored and the
        // subclass works out the location.
        return loadFile(file.getName());
    }

    public abstract byte[] loadFile(final String fileName) throws IOException;


    public abstract void removeFile(String filename) throws IOException;

    public void setOwnership(final int ownership) {
        this.ownership = ownership;
    }

    public void setPolicy(final ICachePolicy policy) {
        this.policy = policy;
    }

    /**
     * sets the root directory for this cache. Inside this root directory the
     * cache's "directoryPart" is copied.
     *
     * @param rootDirectory the root directory of the CacheManager
     */
    public void setRootDirectory(final File rootDirectory) {
        if (rootDirectory == null)
            directory = null;
        else
            this.directory = new File(rootDirectory + File.separator + cacheDirectoryPart);
    }

    public long size() {
        if (directory == null)
            return 0;

        return size(directory);
    }

    /**
     * iterates over the whole directory structure.
     *
     * @param currentLevel
     * @return
     */
    private long size(final File currentLevel) {
        long size = 0;

        File[] files = currentLevel.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Directories add only the summed lengths of their contents, so the result is the
                // byte total of all files.
                size += files[i].isDirectory() ? size(files[i])
                        : files[i].length();
            }
        }

        return size;
    }

    @Override
    public String toString() {
        return "Cache" + " [directory=" + directory + ", policy=" + policy
                + ", ownership=" + ownership + ", cacheDirectoryPart="
                + cacheDirectoryPart + "]";
    }

    public void writeFile(final String filename, final byte[] bytes)
            throws IOException {

        // Public writes always overwrite an existing file of the same name.
        writeFile(filename, bytes, true);
    }

    protected abstract void writeFile(String filename, byte[] bytes,
                                      boolean overwrite) throws IOException;
}
