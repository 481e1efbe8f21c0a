package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import org.osmdroid.views.MapView;

import java.util.ArrayList;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): a layer drawn by a map view. It
 * keeps the map configuration, the viewport and the levels it has content on; the map view hands
 * it viewport, size, movement and heartbeat changes.
 */
public abstract class Overlay implements MainLoop.HeartbeatListener {

    /** The structural level of a map that shows no indoor level. */
    public static final int NO_STRUCTURAL_LEVEL = Integer.MIN_VALUE;

    protected MapConfiguration config;
    protected Context context;
    protected int zoomlevel;
    protected final Odv center = new Odv();
    protected int minZoomLevelToAppear = -1;
    protected int maxZoomLevelToAppear = Integer.MAX_VALUE;
    /** The structural (indoor) level the map shows. */
    protected int levelFilter = NO_STRUCTURAL_LEVEL;
    protected final ArrayList<Integer> availableLevels = new ArrayList<>();
    protected String originOverlayTag;
    private boolean enabled = true;
    private boolean needsRepaint = true;
    private int zOrder;

    public Overlay(Context context) {
        this.context = context;
    }

    public Overlay(MapConfiguration config, Context context) {
        this(context);
        this.config = config;
    }

    protected abstract void draw(Canvas c, MapView mapView, boolean shadow);

    /** A new map configuration has been set on the map view. */
    protected void onNewMapConfig() {
    }

    public Context getContext() {
        return context;
    }

    public int getMinZoomLevelToAppear() {
        return minZoomLevelToAppear;
    }

    public int getMaxZoomLevelToAppear() {
        return maxZoomLevelToAppear;
    }

    public ArrayList<Integer> getAvailableLevels() {
        return availableLevels;
    }

    @Override
    public void onHeartbeat(long timeSinceLastBeat) {
    }

    public void setNeedsRepaint() {
        needsRepaint = true;
    }

    /** True once after setNeedsRepaint. */
    boolean takeNeedsRepaint() {
        boolean result = needsRepaint;
        needsRepaint = false;
        return result;
    }

    public void layoutOccured(Odv center) {
        if (center != null)
            this.center.setCoords(center.getCoordX(), center.getCoordY());
    }

    public void updateViewport(Odv center, int zoomlevel) {
        layoutOccured(center);
        this.zoomlevel = zoomlevel;
        setNeedsRepaint();
    }

    public void setMoving(boolean moving) {
    }

    public void setSize(int width, int height) {
    }

    public void onDetach(MapView mapView) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getzOrder() {
        return zOrder;
    }

    void setLevelFilter(int level) {
        levelFilter = level;
        setNeedsRepaint();
    }

    void setMapConfig(MapConfiguration config) {
        this.config = config;
        onNewMapConfig();
    }
}
