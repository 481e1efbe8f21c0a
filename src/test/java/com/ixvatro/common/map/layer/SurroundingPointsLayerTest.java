/*
 * Starts the journey planner server through EfaStub and places a SurroundingPointsLayer at its
 * centre with PointLayerTest's one-level configuration. The test then polls the layer every 100
 * ms, for up to ten seconds, until four points have come in, and expects their names in a fixed
 * order.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's stops around its centre come from the journey planner's coordinate search (the
 * stand-in of stubs/efa): every stop within the shown area becomes a point of the layer.
 */
@RunWith(RobolectricTestRunner.class)
public class SurroundingPointsLayerTest {
    private EfaStub stub;

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void stopsWithinTheShownAreaBecomePoints() throws Exception {
        stub = new EfaStub();
        // A minimum zoom of 0 lets the layer search at the configuration's only level.
        AppConfig.getInstance().Map_Surroundings_MinZoomlevel = 0;

        SurroundingPointsLayer layer = new SurroundingPointsLayer(ApplicationProvider.getApplicationContext(), PointLayerTest.oneZoomLevel(), null, null, 100, false);
        Odv center = new Odv();
        center.setCoords(3513420, 755620);
        layer.updateViewport(center, 0);
        // At one pixel per unit, a 1200-pixel square covers 1200 world units around the centre.
        layer.setSize(1200, 1200);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && names.size() < 4; i++) {
            Thread.sleep(100);
            names.clear();
            // Walks a copy of the layer's list, which may still be filling while the loop reads
            // it.
            for (PointLayer.InteractablePoint point : new ArrayList<>(layer.getPoints())) names.add(point.odv.getName());
        }
        assertEquals("[Schlossplatz, Charlottenplatz, Hauptbahnhof, Stadtmitte]", names.toString());
    }
}
