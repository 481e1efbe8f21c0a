/*
 * Builds a configuration with only zoom levels 2 and 3, hands the view a tile, zooms out, and
 * checks that the renderer no longer holds that tile's sprite.
 */
package com.ixvatro.common.mapGL;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GL tile map: its tiles at the zoom level shown. */
@RunWith(RobolectricTestRunner.class)
public class MapGLViewTest {

    @Test
    public void zoomingOutDropsTheTilesOfTheLevelLeft() {
        AppConfig.init(new AppConfig() {});
        Context context = RuntimeEnvironment.getApplication();
        MapConfiguration config = new MapConfiguration("map.xml", null);
        // 1 << level gives 4 tiles per side at level 2 and 8 at level 3. Both levels span
        // 1,024,000 units, so a level-3 tile covers 128,000 units and a level-2 tile covers
        // 256,000.
        for (int level = 2; level <= 3; level++) {
            MapConfiguration.ZoomlevelConfiguration zl = config.new ZoomlevelConfiguration();
            zl.tilePixelWidth = zl.tilePixelHeight = 256;
            zl.numberOfTilesX = zl.numberOfTilesY = 1 << level;
            zl.realWidth = zl.realHeight = 1_024_000;
            config.addZoomlevelConfig(level, zl);
        }
        MapGLView view = new MapGLView(context, config);
        TileGLRenderer renderer = new TileGLRenderer(context);
        // The renderer is set before the tile arrives, so the renderer asked by containsSprite is
        // the one the view uses.
        view.setRenderer(renderer);
        // the view opens at level 3, where its tile came in
        view.onTileLoaded("0_0_3", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888), null);
        assertTrue(renderer.containsSprite("0_0_3"));

        view.zoomOut();
        assertFalse(renderer.containsSprite("0_0_3"));
        // Detached at the end, as when the view leaves its window.
        view.onDetachedFromWindow();
    }
}
