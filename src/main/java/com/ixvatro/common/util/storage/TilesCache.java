package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores tile files in a zoom/column/row tree derived from their names. Names that do not parse as
 * tiles, and meta_data, stay in the root directory.
 */
public class TilesCache extends ICache {


    protected TilesCache(final String directoryPart, final ICachePolicy policy, final int ownership) {
        super(directoryPart, policy, ownership);
    }

    /**
     * standard cache, which saves map tiles!<p />
     */
    public TilesCache(final String directoryPart) {
        // Plain tile caches are owned by the system and use the 30-day FIFO policy.
        super(directoryPart, new FiFoCachePolicy(FiFoCachePolicy.DEFAULT_EXPIRATION_DURATION), OWNERSHIP_SYSTEM);

    }

    /**
     * generates a directory structure to use with the given filename. <br />
     * This call should be used in conjunction with the methods inherited from
     * {@link ICache}.
     *
     * @param filename The filename to get the structure of.
     * @return The directory by storing the given file. the returned string
     * looks like:
     * <p />
     * /ZoomlevelZ/columnsA-B/columnY/rowsC-D
     * <p />
     * notes that the result is a <i>local</i> path with a leading
     * slash!!! empty string if <code>filename</code> did not belong to a Tile
     * or don't has the tiles format (NUMBER_NUMBER_NUMBER<WhatEver></tt>) at
     * all
     */
    protected String getDirectoryStructureOfTile(final String filename) {
        // The first three underscore parts must be integers. "1234_567_12_t" gives
        // /Zoomlevel12/columns500-599/column567/rows1200-1299, while "1234_567_12.png" fails on
        // "12.png" and yields "".
        String tmp;
        String result = "";
        try {
            String[] split = filename.split("_");

            int x = Integer.parseInt(split[0]);
            int y = Integer.parseInt(split[1]);
            int z = Integer.parseInt(split[2]);

            tmp = "columns" + ((y / 100 + 1) * 100 - 100) + "-" + ((y / 100 + 1) * 100 - 1);


            result += "/Zoomlevel" + z + "/" + tmp + "/column" + y + "/rows" + ((x / 100 + 1) * 100 - 100) + "-" + ((x / 100 + 1) * 100 - 1);

        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // it wasn't a tile at all, but a normal cache file.
        }

        return result;
    }

    @Override
    public boolean inCache(String fileName) {
        File cacheFile = new File(directory + getDirectoryStructureOfTile(fileName), fileName);

        return cacheFile.exists();

    }

    @Override
    public byte[] loadFile(final String filename) throws IOException {
        long t = SystemClock.elapsedRealtime();
        if (directory == null)
            return null;

        String directoryPart = directory.getPath() + getDirectoryStructureOfTile(filename);

        File superDirectory = new File(directoryPart);
        File currentDirectory = directory;

        File legacyFile = new File(currentDirectory, filename);
        File currentFile = new File(superDirectory, filename);

        // A file lying directly in the root, away from its tile path, is taken over: it is copied
        // to the tile location unless a copy already exists there. Non-tile names give equal
        // paths, so nothing is moved.
        if (legacyFile.exists() && legacyFile.compareTo(currentFile) != 0) {
            // the file still has the "old" directory structure and must be taken
            // over to the "new" structure.
            byte[] buffer;

            if (!currentFile.exists()) {
                FileInputStream fis = new FileInputStream(legacyFile);
                try {

                int s = (int) legacyFile.length();
                buffer = new byte[s];

                fis.read(buffer);

                writeFile(filename, buffer);

                } finally {
                    fis.close();
                }
            }

            legacyFile.delete();
        }

        if (!currentFile.exists())
            return null;

        FileInputStream fis = new FileInputStream(currentFile);

        int s = (int) currentFile.length();
        byte[] data = new byte[s];

        try {
            fis.read(data);

        long t2 = SystemClock.elapsedRealtime();
        MDVLogger.v("TilesCache", getClass().getSimpleName() + "#loadFile: [" + filename + "] size: " + s + " took: " + (t2 - t));

        } finally {
            fis.close();
        }


        currentFile = new File(superDirectory, filename);

        policy.updateFile(currentFile);

        return data;
    }

    @Override
    public void removeFile(final String filename) throws IOException {
        if (directory == null)
            return;

        String directoryPart = directory.getPath() + getDirectoryStructureOfTile(filename);

        File superDirectory = new File(directoryPart);

        File currentFile;

        // remove the file
        currentFile = superDirectory;
        new File(currentFile, filename).delete();
    }

    /**
     * Deletes the file from its place in the directory structure; directories
     * are left in place.
     *
     * @param filename
     * @throws IOException
     */
    protected void removeFileFromDirStructure(String filename) throws IOException {
        if (directory == null)
            return;

        String directoryPart = directory.getPath() + getDirectoryStructureOfTile(filename);
        File superDirectory = new File(directoryPart);

        File currentFile;

        // remove the file
        currentFile = superDirectory;
        new File(currentFile, filename).delete();
    }

    /**
     * The meta data file is stored in the cache's root directory, all other
     * files in their tile directory structure.
     *
     * @see com.ixvatro.common.util.storage.ICache#writeFile(java.lang.String,
     * byte[], boolean)
     */
    @Override
    protected void writeFile(String filename, final byte[] bytes, boolean overwrite) throws IOException {

        if (this.directory == null)
            return;

        String directoryPart = this.directory.getPath();

        File superDirectory = directory;

        // Must match META_FILENAME in LinkedCache exactly, so the meta file stays in the root and
        // never gets a tile directory.
        if (!filename.equals("meta_data")) {
            directoryPart = this.directory.getPath() + getDirectoryStructureOfTile(filename);
            superDirectory = new File(directoryPart);
            // mkdirs creates the whole zoom, column and row chain when needed.
            if (!superDirectory.exists())
                superDirectory.mkdirs();
        }

        File currentFile = new File(superDirectory, filename);

        // Stamps an existing file even when it is not overwritten. On a new file this has no
        // effect, and the write and updateFile below set the time.
        currentFile.setLastModified(System.currentTimeMillis());

        // With overwrite false the existing content is kept and only the timestamps change.
        if (!currentFile.exists() || overwrite) {
            FileOutputStream fos = new FileOutputStream(currentFile);
            try {
                fos.write(bytes, 0, bytes.length);
            } finally {
                fos.close();
            }
        }

        policy.updateFile(currentFile);

    }
}
