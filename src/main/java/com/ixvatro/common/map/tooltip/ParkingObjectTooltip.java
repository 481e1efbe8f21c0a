/*
 * Shows a parking object and fills in its details from an asynchronous ParkObjectRequest started
 * in the constructor. When the description is empty and dynamic info is not flagged as loaded, a
 * please-wait text is set instead; onResponseReceived rebuilds the description from the object's
 * attributes. drawDescription serves both measuring with a null canvas and drawing, and
 * determineDescriptionDimensions reads determinedHeight and determinedWidth from the measuring
 * pass.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

/**
 * Acts as listener of its own park-object request; onAborted and onContentUpdate do nothing, so
 * only a received response changes the text.
 */
public class ParkingObjectTooltip extends Tooltip implements IHttpListener {

    protected Odv parkingObject = null;
    protected int determinedHeight = 0;
    protected int determinedWidth = 0;
    protected boolean isDynamicInfoLoaded = false;

    public ParkingObjectTooltip(Context context, Odv parkingObject, int priority) {
        super(context, priority);
        this.parkingObject = parkingObject;
        // The request is started during construction, with this tooltip as its listener.
        requestParkObjects();
    }

    public Odv getParkingObject() {
        return parkingObject;
    }

    protected void drawDescription(Canvas stringWriter, int x, int y) {
        try {
            int dif = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            y = y + dif;
            // An empty list or a blank first line triggers setDescription instead of drawing, so
            // that pass draws nothing and y stays one line down.
            if (descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals("")) {
                if (!isDynamicInfoLoaded) {
                    setDescription(context.getResources().getString(R.string.please_wait_with_dots));
                } else {
                    setDescription(parkingObject.getName());
                }
            } else {
                for (int i = 0; i < descriptionLines.size(); i++) {
                    if (stringWriter != null) {
                        stringWriter.drawText(descriptionLines.get(i), x, y, descriptionPaint);
                    }
                    // Widths are only tracked in the measuring pass: each line counts as x plus
                    // its text width, floored at the current width.
                    if (stringWriter == null) {
                        int w = (int) (x + descriptionPaint.measureText(descriptionLines.get(i)));
                        if (w > determinedWidth) {
                            determinedWidth = w;
                        }
                        if (this.width > determinedWidth) {
                            determinedWidth = this.width;
                        }
                    }
                    y = y + dif;
                }
            }
            if (stringWriter == null) {
                determinedHeight = y;
            }
        } catch (Exception e) {
            MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
        }
    }

    protected void determineDescriptionDimensions() {
        if (isRightToLeft) {
            drawDescriptionRTL(null, 0, 0);
        } else {
            drawDescription(null, 0, 0);
        }
        height += determinedHeight;
        // Width only grows here, so a wider header width is kept.
        if (determinedWidth > this.width) {
            this.width = determinedWidth;
        }
    }

    public void onAborted(HttpRequest httpRequest) {

    }

    public void onContentUpdate(HttpRequest httpRequest) {

    }

    public void onResponseReceived(HttpRequest httpRequest) {
        refreshDescription();
    }

    protected void refreshDescription() {
        String description = "";
        // Each known attribute adds one line, and occupancy gets a percent sign; the trend value
        // becomes part of an I18n key, so a trend of X looks up "Parking.OCCTrend.X".
        if (parkingObject.getAttributes().containsKey("NumberOfParkingPlaces")) {
            description += I18n.get("Parking.NumberOfAvailableSlots") + ": " + parkingObject.getAttributes().get("NumberOfParkingPlaces") + "\n";
        }
        if (parkingObject.getAttributes().containsKey("PARKING_RT_FREE")) {
            description += I18n.get("Parking.NumberOfFreeSlots") + ": " + parkingObject.getAttributes().get("PARKING_RT_FREE") + "\n";
        }
        if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC")) {
            description += I18n.get("Parking.OCC") + ": " + parkingObject.getAttributes().get("PARKING_RT_OCC") + "%\n";
        }
        if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")) {
            String occTrend = I18n.get("Parking.OCCTrend." + parkingObject.getAttributes().get("PARKING_RT_OCC_TREND"));
            description += I18n.get("Parking.OCCTrend") + ": " + occTrend + "\n";
        }
        // With none of the four attributes present, a single no-information line is shown.
        if (description.length() == 0) {
            description += I18n.get("Parking.NoInformationAvailable");
        }
        setDescription(description);
    }

    protected void requestParkObjects() {
        new ParkObjectRequest(parkingObject, this).start();
    }

}
