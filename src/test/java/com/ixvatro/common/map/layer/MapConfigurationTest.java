/*
 * Loads a map configuration three times over HTTP from a local tile server: once while it runs,
 * once from the same address after it has stopped, and once from a path it never served, where no
 * configuration becomes valid. A second test skips the network and feeds a one-level script
 * straight to the parser, then reads the level's tile size and offset back.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The map configuration when its server is down: a configuration loaded before is taken from the
 * device's copy; without one the map stays without zoom levels.
 */
@RunWith(RobolectricTestRunner.class)
public class MapConfigurationTest {

    /**
     * Waits at most ten seconds for the load callback and returns the configuration whether or not
     * the callback fired, so a failed load shows up in the caller's asserts rather than as a hang.
     */
    private static MapConfiguration load(Context context, String url) throws InterruptedException {
        final CountDownLatch loaded = new CountDownLatch(1);
        MapConfiguration config = new MapConfiguration(url, loaded::countDown);
        config.startLoading(context);
        loaded.await(10, TimeUnit.SECONDS);
        return config;
    }

    @Test
    public void serverDownGivesTheStoredConfigurationOrNone() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        // One free port serves both the online and the offline load, so both loads ask for the
        // same address.
        int port = EfaStub.freePort();
        String url = "http://127.0.0.1:" + port + "/maps/mdvMapSettings.js";

        Process tileServer = EfaStub.start("stubs/tileserver/TileServer.java", port);
        try {
            assertEquals(8, load(context, url).getNumberOfZoomlevels());
        } finally {
            // waitFor makes sure the server process has ended before the offline load starts.
            tileServer.destroy();
            tileServer.waitFor();
        }

        // No server answers now, so the eight levels and the 128 tiles across at level 7 can only
        // come from the copy the first load left.
        MapConfiguration offline = load(context, url);
        assertEquals(8, offline.getNumberOfZoomlevels());
        assertEquals(128, offline.getZoomlevel(7).numberOfTilesX);

        // There is no listener here, so there is nothing to await and the test sleeps instead.
        // Loading starts but never yields a valid configuration.
        MapConfiguration never = new MapConfiguration("http://127.0.0.1:" + port + "/other/mdvMapSettings.js", null);
        never.startLoading(context);
        Thread.sleep(1500);
        assertFalse(never.isValid());
        assertTrue(never.hasStartedLoading());
    }

    @Test
    public void parsedConfigurationAnswersItsTileSizeAndOffset() {
        MapConfiguration config = new MapConfiguration("map.js", null);
        config.parseJavaScriptConfig("var level = new MDVMapConfigZoomLevel(0);level.setScale(new MDVScale(4.0));"
                + "level.set(\"tileSizeX\", 256);level.set(\"tileSizeY\", 128);"
                + "level.set(\"numberOfTilesX\", 1);level.set(\"numberOfTilesY\", 1);"
                + "level.set(\"realOffsetX\", 3500000);level.set(\"realOffsetY\", 5300000);"
                + "level.set(\"realWidth\", 1024);level.set(\"realHeight\", 512);");

        assertEquals(256, config.getTilePixelWidth());
        assertEquals(128, config.getTilePixelHeight());
        assertEquals(3500000, config.getRealOffsetX(), 0.001);
        assertEquals(5300000, config.getRealOffsetY(), 0.001);
    }
}
