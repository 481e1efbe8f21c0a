/*
 * Draws a vertical time axis. Each interval gets a row at y = leadingPixel + intervalPixel * i,
 * with its label at the left and a grid line running from just past the label to the right edge. A
 * red current-time row is added once more than half an interval has passed since timeFrom. The
 * scale and the reference time must be set on the base class first, and the paints come from init
 * in the attribute constructor.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Class for displaying and placing a vertical time labels
 * using the {@link TimeLabelAxis}.
 *
 */
public class TimeLabelYAxis extends TimeLabelAxis {

	public TimeLabelYAxis(Context context) {
		super(context);
	}

	public TimeLabelYAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// For example, a height of 800 with 30-minute intervals at 4.0 px per minute gives 800 /
		// 120 = 6 rows.
		int itemCount = (int) ((this.getHeight()) / (this.intervalMins * this.pixelsPerMinute));
		int y, x1, x2;
		long time;
		for (int i = 0; i < itemCount; i++) {
			
			x1 = 0;
			x2 = 0;
			
			y = leadingPixel + intervalPixel * i;

			time = firstTime + i * this.intervalMins*60*1000;
			if (this.showTimeLabels) {
                String stime = DateTimeHelper.getTimeString(time, null);
                // The text baseline sits 8 px below the row's y.
                canvas.drawText(stime, x1, y + 8, textPaint);
                x2 = (int) textPaint.measureText(stime);
            }
            if (showLines) {
                // The line begins 10 px after the label, or at x = 10 when labels are hidden and
                // x2 stays 0.
                canvas.drawLine(x2 + 10, y, getWidth(), y, textPaint);
            }

        }

		time = DateTimeHelper.now();
		// Counts whole minutes since timeFrom, truncated.
		int dv = (int) ((time - timeFrom) / (60*1000));
		
		// Integer division means intervalMins 15 gives 7, so the marker appears only from 8
		// minutes on.
		if (dv > this.intervalMins / 2) //at least half of an interval must have passed
		{
			// Like the grid rows, y is measured from timeFrom.
			y = (int) ((dv * this.pixelsPerMinute));
			
			x1 = 0;
			x2 = 0;
		
			if (this.showTimeLabels) {
                String stime = DateTimeHelper.getTimeString(time, null);
                canvas.drawText(stime, x1, y + 8, nowTextPaint);
                x2 = (int) textPaint.measureText(stime);
            }
            if (showLines) {
                canvas.drawLine(x2 + 10, y, getWidth(), y, nowTextPaint);
            }
		}
	}
}
