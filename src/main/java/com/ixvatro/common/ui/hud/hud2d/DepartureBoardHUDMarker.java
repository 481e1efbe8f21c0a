/*
 * Draws a HUD marker for a stop that, once tapped, expands from the base marker drawing into a
 * small departure board. While expanded, each draw checks whether 20 seconds have passed and, if
 * so, starts a DepartureRequest with this object as its listener. onResponseReceived later swaps
 * in the returned list, which the next draw reads into a local and locks while laying it out.
 * Until the first response arrives, the box shows the stop name with a waiting line, and a second
 * tap inside the drawn box collapses it again.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;

import java.util.ArrayList;

public class DepartureBoardHUDMarker extends OdvHUDMarker implements IHttpListener {

    /**
     * Null until the first departure response arrives; drawing checks this to choose the waiting
     * layout.
     */
    private ArrayList<Departure> departures = null;
    private boolean isMaximized = false;
    /**
     * Time in milliseconds of the last request start; -1 makes the first expanded draw request at
     * once.
     */
    private long lastDepartureUpdate = -1;
    /**
     * Sent as the request's limit parameter, so a change takes effect only on the next request.
     */
    private int numberOfDepartures = 3;

    public DepartureBoardHUDMarker(Odv odv) {
        super(odv);
    }

    @Override
    public void drawOnscreenMarker(Canvas canvas, int offset) {
        if (!isMaximized) {
            super.drawOnscreenMarker(canvas, offset);
            return;
        }
        // Both the viewer position, handed in by HUD2D, and the marker's stop are needed for the
        // distance label, so nothing is drawn without them.
        if (getCurrentOdv() == null || getOdv() == null) {
            return;
        }

        // Throttles requests to one per 20000 ms while expanded; the time is stamped when a
        // request starts rather than when it answers, so an aborted request is also followed by a
        // 20-second wait.
        if (System.currentTimeMillis() - lastDepartureUpdate > 20000) {
            DepartureRequest request = new DepartureRequest(getOdv(), this);
            request.getAdditionalParameters().put("limit", "" + numberOfDepartures);
            request.getAdditionalParameters().put("deleteAssignedStops_dm", "0");
            request.getAdditionalParameters().put("useProxFootSearch", "1");
            request.start();
            lastDepartureUpdate = System.currentTimeMillis();
        }

        int distance = getCurrentOdv().distanceTo(getOdv());
        Paint paint = normalPaint;
        String name = getOdv().getName();
        // Whole kilometres by integer division above 1000: 2600 gives "2km", while exactly 1000
        // stays "1000m".
        if (distance > 1000) {
            name += " (" + distance/1000 + "km)";
        } else {
            name += " (" + distance + "m)";
        }

        int textSize = (int) paint.measureText(name);
        int textHeight = (int) (-paint.ascent() + paint.descent());
        // The vertical shift grows with the roll's distance from 90 degrees, scaled by pixels per
        // degree of FIELD_OF_VIEW_Y: a 700 px canvas gives 20 px per degree, so a roll of 80
        // shifts by 200 px, and the sign is flipped unless the pitch magnitude exceeds 90.
        int adjustmentToCompensateRollAndPitch = (int) (90 - GlobalDataManager.getInstance().getRoll());
        int adjustmentHeight = (int) (((float) canvas.getHeight() / HUD2D.FIELD_OF_VIEW_Y) * adjustmentToCompensateRollAndPitch);
        if (!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90d)) {
            adjustmentHeight = -adjustmentHeight;
        }
        int adjX = canvas.getWidth() / 2 + offset;
        int adjY = canvas.getHeight() / 2 + adjustmentHeight;

        // The name baseline sits three text heights above the shifted centre, and the box adds 5
        // px of padding to the left and above.
        int topX = adjX - textSize / 2;
        int leftY = adjY - 3 * textHeight;

        int leftX = topX - 5;
        int topY = leftY - textHeight - 5;
        int rightX;
        int rightY;

        ArrayList<Departure> departures = this.departures;
        // Before any response arrives, the box holds only the name and a waiting line, two text
        // heights tall.
        if (departures == null) {
            rightX = topX + textSize + 5;
            rightY = leftY + textHeight + 5;
            getClickableArea().set(leftX, topY, rightX, rightY);
            canvas.drawRect(getClickableArea(), backPaint);
            canvas.drawRect(getClickableArea(), borderPaint);
            canvas.drawText(name, topX + textSize / 2, leftY, normalPaint);
            canvas.drawText("Please wait...", topX + textSize / 2, leftY + textHeight, smallerPaint);
            return;
        }

        rightX = topX + textSize + 5;
        // The box height grows by one text height per departure below the name line.
        rightY = leftY + departures.size() * textHeight + 5;

        // The list was read once into a local above, so a swap by onResponseReceived does not
        // change what this drawing uses.
        synchronized (departures) {
            // widen the box to the widest departure line
            int widestText = textSize;
            for (Departure departure : departures) {
                // Minutes until the planned departure, treated as milliseconds and truncated:
                // 150000 ms ahead gives 2, and 30000 ms past it gives 0.
                String departureName = (int)((departure.getPlannedDepartureTime() - System.currentTimeMillis()) / (1000 * 60)) + "min " + " " + departure.getLineName() + " " + departure.getTowardsText();
                int departureNameSize = (int) smallerPaint.measureText(departureName);
                if (departureNameSize > widestText) {
                    int diff = departureNameSize - widestText;
                    rightX += diff;
                    widestText += diff;
                }
            }

            getClickableArea().set(leftX, topY, rightX, rightY);
            canvas.drawRect(getClickableArea(), backPaint);
            canvas.drawRect(getClickableArea(), borderPaint);
            // The down-pointing bitmap is centred under the box, hanging from its bottom edge.
            canvas.drawBitmap(markerDown, (leftX + rightX - markerDown.getWidth())/2, rightY, normalPaint);
            canvas.drawText(name, topX + textSize / 2, leftY, normalPaint);
            int i = 1;
            for (Departure departure : departures) {
                String departureTime = (int)((departure.getPlannedDepartureTime() - System.currentTimeMillis()) / (1000 * 60)) + "min ";
                // A length of 5 means a one-digit count such as "5min ", so a leading space lines
                // it up with two-digit counts like "12min ".
                if (departureTime.length() == 5) {
                    departureTime = " " + departureTime;
                }
                String departureText = departureTime + "  " + departure.getLineName() + " " + departure.getTowardsText();

                int departureNameSize = (int) smallerPaint.measureText(departureText);
                canvas.drawText(departureText, topX + departureNameSize / 2, leftY + i * textHeight, smallerPaint);
                i++;
            }
        }
    }

    public int getNumberOfDepartures() {
        return numberOfDepartures;
    }

    @Override
    public boolean handleTouch(int x, int y) {
        // The clickable area is the box from the most recent draw, so a tap there toggles between
        // the expanded board and the base marker.
        if (getClickableArea().contains(x, y)) {
            isMaximized = !isMaximized;
            return true;
        }
        return false;
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Only departure responses change state; the aborted and content-update callbacks leave
        // the current list in place.
        if (request instanceof DepartureRequest) {
            DepartureRequest departureRequest = (DepartureRequest) request;
            if (departures == null) {
                departures = departureRequest.getDepartures();
            } else {
                synchronized (departures) {
                    this.departures = departureRequest.getDepartures();
                }
            }
        }
    }

    /**
     * Affects only requests made after the call; the list already shown keeps its length until the
     * next response.
     */
    public void setNumberOfDepartures(int numberOfDepartures) {
        this.numberOfDepartures = numberOfDepartures;
    }
}
