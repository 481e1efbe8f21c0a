package org.osmdroid.views.overlay;

import android.graphics.Canvas;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.Odv;

import org.osmdroid.views.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): the overlays of a map view, drawn
 * in their z-order, and the calls the map view hands on to each of them.
 */
public class OverlayManager extends ArrayList<Overlay> {

    public void onDraw(Canvas c, MapView mapView) {
        ArrayList<Overlay> sorted = new ArrayList<>(this);
        Collections.sort(sorted, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.getzOrder() - b.getzOrder();
            }
        });
        for (Overlay overlay : sorted) {
            if (overlay.isEnabled()) {
                overlay.draw(c, mapView, true);
                overlay.draw(c, mapView, false);
            }
        }
    }

    public void onViewportChanged(Odv center, int zoomlevel) {
        for (Overlay overlay : new ArrayList<>(this))
            overlay.updateViewport(center, zoomlevel);
    }

    public void onStructuralLevel(int level) {
        for (Overlay overlay : new ArrayList<>(this))
            overlay.setLevelFilter(level);
    }

    public void onMapConfig(MapConfiguration config) {
        for (Overlay overlay : new ArrayList<>(this))
            overlay.setMapConfig(config);
    }

    /** Beats every overlay; true when one of them asked to be drawn again. */
    public boolean onHeartbeat(long timeSinceLastBeat) {
        boolean repaint = false;
        for (Overlay overlay : new ArrayList<>(this)) {
            overlay.onHeartbeat(timeSinceLastBeat);
            repaint |= overlay.takeNeedsRepaint();
        }
        return repaint;
    }
}
