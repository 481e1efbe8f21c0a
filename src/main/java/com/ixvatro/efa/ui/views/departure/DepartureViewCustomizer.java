/*
 * Base for per-view customization: holds the DepartureView it serves and offers no-op hooks that
 * subclasses override.
 */
package com.ixvatro.efa.ui.views.departure;

import android.graphics.Canvas;

import com.ixvatro.efa.basic.Departure;

import java.io.Serializable;

public abstract class DepartureViewCustomizer implements Serializable {
    protected DepartureView departureView;

    public DepartureView getDepartureView() {
        return departureView;
    }

    public void setDepartureView(DepartureView departureView) {
        this.departureView = departureView;
    }

    /**
     * The default draws nothing and returns the given countdown width unchanged.
     */
    public int drawDepartureTimeForDeparturesTooltip(Canvas canvas, int x, int y, Departure departure, int widthOfCountdown) {
        return widthOfCountdown;
    }

    public void refreshView() {
        // set missing fields here
    }
}
