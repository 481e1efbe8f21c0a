/*
 * Draws the time columns of one departure row in a map departures tooltip: the planned time, then
 * either a coloured realtime or a "canceled" label. Each column both draws, when a canvas is
 * given, and adds its measured width plus tab to the inherited xOffset, so a null canvas yields a
 * measuring pass.
 */
package com.ixvatro.stuttgartjourneyplanner.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.stuttgartjourneyplanner.R;

/**
 * Departures tooltip variant that separates the time columns by a fixed pixel gap and labels
 * departures flagged by isOutfall.
 */
public class SJPDeparturesTooltip extends DeparturesTooltip {

    /**
     * Default tab to separate the columns.
     */
    protected int tab = 20;

    protected SJPDeparturesTooltip(Context context, int type) {
        super(context, type);
    }

    public SJPDeparturesTooltip(Context context, int type, int tooltipType) {
        super(context, type, tooltipType);
    }

    /**
     * The planned time is drawn at x itself, and later columns at x plus xOffset. Each column adds
     * its text width plus tab to xOffset.
     */
    @Override
    protected void drawPlannedAndRealtime(Canvas canvas, int x, int y, Departure departure) {
        plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null);
        if (canvas != null) {
            canvas.drawText(plannedTime, x, y, descriptionPaint);
        }
        xOffset = (int) (xOffset + (descriptionPaint.measureText(plannedTime) + tab));

        if (realtimeColumnPresent) {
            realtime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), null);
        }
        if (departure.isOutfall()) {
            if (canvas != null) {
                drawOutfall(canvas, x + xOffset, y, departure);
            }
            // A canceled row still reserves the realtime column width, using the planned-time
            // width when no realtime string was formatted, so rows stay aligned.
            if (realtimeColumnPresent) {
                if (realtime != null) {
                    xOffset = (int) (xOffset + (descriptionPaint.measureText(realtime) + tab));
                } else {
                    xOffset = (int) (xOffset + (descriptionPaint.measureText(plannedTime) + tab));
                }
            } else
                xOffset = xOffset + tab;
        } else {
            // Realtime is drawn in realtimeColor only when it differs from the planned value;
            // equal rows leave the column blank but still reserve its width below.
            if (realtimeColumnPresent && (departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime())) {
                descriptionPaint.setColor(realtimeColor);
                if (canvas != null) {
                    canvas.drawText(realtime, x + xOffset, y, descriptionPaint);
                }
                // descriptionPaint is shared by every column, so its default colour must be
                // restored here.
                descriptionPaint.setColor(getFontColorDescription());
            }
            if (realtimeColumnPresent) {
                xOffset = (int) (xOffset + (descriptionPaint.measureText(realtime) + tab));
            }
        }
    }

    /**
     * Draws the localized canceled text in realtimeColor, then resets the shared paint colour for
     * later text.
     */
    private void drawOutfall(Canvas canvas, int x, int y, Departure departure) {
        String sDistruptedInterval = context.getString(R.string.map_fragment_departure_tootip_canceled);
        descriptionPaint.setColor(realtimeColor);
        if (canvas != null) {
            canvas.drawText(sDistruptedInterval, x, y, descriptionPaint);
        }
        descriptionPaint.setColor(getFontColorDescription());
    }

}
