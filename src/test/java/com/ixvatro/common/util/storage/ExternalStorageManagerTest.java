/*
 * Tests ExternalStorageManager.createCache, which maps a type string and a linked flag to a cache
 * class, and checks the file layout of the caches it creates. Each cache gets setRootDirectory on
 * a JUnit temporary folder before getDirectory, writeFile or loadFile is used. The TemporaryFolder
 * rule deletes that folder after every test.
 */
package com.ixvatro.common.util.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The tile caches that ExternalStorageManager creates by type: each type has its own cache and
 * folder, tiles are kept in their zoom level folders, and unknown types are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageManagerTest {
    /**
     * Fresh empty folder for each test, used as the root of every cache.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test
    public void eachTypeGetsItsOwnCacheAndUnknownTypesAreRefused() {
        // For one type, the flag picks the variant: false gives MapTilesCache and true gives
        // LinkedMapTilesCache.
        assertTrue(ExternalStorageManager.createCache("map", false) instanceof MapTilesCache);
        assertTrue(ExternalStorageManager.createCache("map", true) instanceof LinkedMapTilesCache);
        assertTrue(ExternalStorageManager.createCache("it_los_mrcv", false) instanceof ITLOSMapTilesCache);
        assertTrue(ExternalStorageManager.createCache("cylce_paths", true) instanceof LinkedCyclePathsMapTilesCache);

        // Plain and linked caches of one type, and caches of different types, keep apart folders.
        ICache plain = ExternalStorageManager.createCache("sat", false);
        ICache linked = ExternalStorageManager.createCache("sat", true);
        ICache other = ExternalStorageManager.createCache("hyb", false);
        plain.setRootDirectory(root.getRoot());
        linked.setRootDirectory(root.getRoot());
        other.setRootDirectory(root.getRoot());
        assertNotEquals(plain.getDirectory(), linked.getDirectory());
        assertNotEquals(plain.getDirectory(), other.getDirectory());
        // A linked cache reports user ownership.
        assertEquals(ICache.OWNERSHIP_USER, linked.getOwnership());

        // An unlisted type string must raise IllegalArgumentException; reaching fail means it was
        // accepted.
        try {
            ExternalStorageManager.createCache("sea_chart", false);
            fail("unknown cache type accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tilesAreStoredInTheirZoomlevelFolderAndRemoved() throws IOException {
        ICache cache = ExternalStorageManager.createCache("map", false);
        cache.setRootDirectory(root.getRoot());
        byte[] tile = {1, 2, 3};

        cache.writeFile("1234_567_12", tile);

        assertTrue(cache.inCache("1234_567_12"));
        // Key 1234_567_12 traced: 12 gives Zoomlevel12; 567 gives column567 inside the
        // hundred-wide bucket columns500-599; 1234 falls into rows1200-1299; the file keeps the
        // full key as its name.
        assertTrue(new File(cache.getDirectory(), "Zoomlevel12/columns500-599/column567/rows1200-1299/1234_567_12").exists());
        assertArrayEquals(tile, cache.loadFile("1234_567_12"));

        // Removing deletes the tile, so inCache turns false.
        cache.removeFile("1234_567_12");
        assertFalse(cache.inCache("1234_567_12"));
    }

    @Test
    public void tileInTheOldFlatFolderIsLoadedAndMovedToItsZoomlevelFolder() throws IOException {
        ICache cache = ExternalStorageManager.createCache("map", false);
        cache.setRootDirectory(root.getRoot());
        byte[] tile = {4, 5, 6};
        // The directory is created by hand and the tile is written straight into it, the flat
        // layout without zoom folders.
        cache.getDirectory().mkdirs();
        Files.write(new File(cache.getDirectory(), "1234_567_12").toPath(), tile);

        // Loading finds the flat file and returns its bytes. It also moves the file into the zoom
        // level folders, so the flat path is gone while inCache stays true.
        assertArrayEquals(tile, cache.loadFile("1234_567_12"));
        assertFalse(new File(cache.getDirectory(), "1234_567_12").exists());
        assertTrue(cache.inCache("1234_567_12"));
    }

    @Test
    public void clearedLinkedCacheKeepsNoLinks() throws IOException {
        // The linked map cache is cast to LinkedCache to reach the owner-aware writeFile and
        // hasLink.
        LinkedCache cache = (LinkedCache) ExternalStorageManager.createCache("map", true);
        cache.setRootDirectory(root.getRoot());
        // Writing under the owner trip1 stores the tile and records a link from the tile to trip1.
        cache.writeFile("trip1", "1234_567_12", new byte[] {1, 2, 3});
        assertTrue(cache.hasLink("1234_567_12", "trip1"));

        // clear must remove the links as well as the tiles.
        cache.clear();

        assertFalse(cache.hasLink("1234_567_12", "trip1"));
    }
}
