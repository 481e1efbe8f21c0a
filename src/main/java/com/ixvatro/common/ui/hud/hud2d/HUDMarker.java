package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixvatro.efa.basic.Odv;

/**
 * Base for HUD markers. Each frame HUD2D calls one of the five draw methods, chosen by the
 * marker's angle from the view direction.
 */
public abstract class HUDMarker {

    /**
     * Shared by all markers and null until setMarker is called.
     */
    protected static Bitmap markerDown = null;
    protected static Bitmap markerLeft = null;
    protected static Bitmap markerRight = null;
    protected static Bitmap markerUp = null;

    public static void setMarker(Bitmap markerUp, Bitmap markerLeft, Bitmap markerDown, Bitmap markerRight) {
        HUDMarker.markerUp = markerUp;
        HUDMarker.markerLeft = markerLeft;
        HUDMarker.markerDown = markerDown;
        HUDMarker.markerRight = markerRight;
    }

    private Odv currentOdv;
    /**
     * Subclasses set this while drawing and test it in handleTouch. It is the same Rect object for
     * the marker's whole life.
     */
    private final Rect clickableArea;

    public HUDMarker() {
        this.clickableArea = new Rect();
    }

    @Override
    public boolean equals(Object o) {
        // Two markers are equal when their ODVs match ignoring names. HUD2D.addMarker relies on
        // this to skip duplicates.
        return ((o instanceof HUDMarker) && ((HUDMarker)o).getOdv().equalsIgnoreName(getOdv()));
    }

    /**
     * Implements the drawing of the marker when it is on the lower edge of the field of view.
     * @param canvas the canvas to draw on
     * @param offsetToCenterX the pixelOffset to center X (you have to add this to the center X)
     */
    public abstract void drawDownMarker(Canvas canvas, int offsetToCenterX);

    /**
     * Implements the drawing of the marker when it is on the left edge of the field of view.
     * @param canvas the canvas to draw on
     * @param degreesFromCenterX the bearing in degree
     */
    public abstract void drawLeftMarker(Canvas canvas, double degreesFromCenterX);

    /**
     * Implements the drawing of the marker when it is inside the field of view.
     * @param canvas the canvas to draw on
     * @param offsetToCenterX the pixelOffset to center X (you have to add this to the center X)
     */
    public abstract void drawOnscreenMarker(Canvas canvas, int offsetToCenterX);

    /**
     * Implements the drawing of the marker when it is on the right edge of the field of view.
     * @param canvas the canvas to draw on
     * @param degreesFromCenterX the bearing in degree
     */
    public abstract void drawRightMarker(Canvas canvas, double degreesFromCenterX);

    /**
     * Implements the drawing of the marker when it is on the upper edge of the field of view.
     * @param canvas the canvas to draw on
     * @param offsetToCenterX the pixelOffset to center X (you have to add this to the center X)
     */
    public abstract void drawUpMarker(Canvas canvas, int offsetToCenterX);

    /**
     * As each marker is different, you have to provide a method that gives the HUDMarker base class
     * the information about its position.
     *
     * @return the ODV at whose position this marker should be shown.
     */
    public abstract Odv getOdv();


    public Rect getClickableArea() {
        return clickableArea;
    }

    public Odv getCurrentOdv() {
        return currentOdv;
    }

    /**
     * Sets the odv, from which the marker should be anchored, i.e.
     * the point from which the marker gets drawn.
     * @param odv the odv to use
     */
    public void setView(Odv odv) {
        // Writes the same field as setCurrentOdv.
        this.currentOdv = odv;
    }

    public void setCurrentOdv(Odv currentOdv) {
        this.currentOdv = currentOdv;
    }

    /**
     * If the user touches in the clickableArea, your marker can in whatever way handle this.
     *
     * @param x the x coordinate on which the touch event occurred
     * @param y the y coordinate on which the touch event occurred
     * @return true if the touch was handled, i.e. in the clickableArea.
     */
    public abstract boolean handleTouch(int x, int y);
}
