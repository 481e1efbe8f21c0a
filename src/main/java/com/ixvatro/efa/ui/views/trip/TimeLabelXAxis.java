/*
 * Draws a horizontal time axis. It places a label and a vertical grid line every intervalMins
 * minutes, starting at firstTime at x = leadingPixel + intervalPixel * i, and then draws a red
 * marker for the current time. The spacing fields come from the base class, so setPixelsPerMinute
 * and setRefTime must run before drawing. The paints are created by init, which only the attribute
 * constructor calls.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Class for displaying and placing a horizontal time labels
 * using the {@link TimeLabelAxis}.
 *
 */
public class TimeLabelXAxis extends TimeLabelAxis {

	public TimeLabelXAxis(Context context) {
		super(context);
	}

	public TimeLabelXAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// Count of whole intervals that fit the view's width. For example, 600 / (15 × 2.0) gives
		// 20.
		int itemCount = (int) ((this.getWidth()) / (this.intervalMins * this.pixelsPerMinute));
		int x;
		long time;
		for (int i = 0; i < itemCount; i++) {
			
			// For example, leadingPixel 12, intervalPixel 120 and i 2 give x = 252.
			x = leadingPixel + intervalPixel * i;

			time = firstTime + i * this.intervalMins * 60 * 1000;
			if (this.showTimeLabels) {
                String stime = DateTimeHelper.getTimeString(time, null);
                // Half the label width is subtracted so the label is centred on its grid line, and
                // 32 matches the text size.
                canvas.drawText(stime, x - (int) textPaint.measureText(stime) / 2, 32, textPaint);
            }
            if (showLines) {
                canvas.drawLine(x, 20, x, this.getHeight(), textPaint);
            }
		}
			
		time = DateTimeHelper.now();
		// Minutes are cut to whole numbers before scaling, so 45.9 minutes after timeFrom at 2.0
		// px per minute gives x = 90.
		x = (int) ((int) ((time - timeFrom) / (60 * 1000)) * this.pixelsPerMinute);
        if (this.showTimeLabels) {
            String stime = DateTimeHelper.getTimeString(time, null);
            // The label ends at x, so it sits left of the marker. It is measured with textPaint,
            // which has the same text size as nowTextPaint.
            canvas.drawText(stime, x - (int) textPaint.measureText(stime), 32, nowTextPaint);
        }
        if (showLines) {
            // The marker line starts at 36, below the label, while the grid lines start at 20.
            canvas.drawLine(x, 36, x, this.getHeight(), nowTextPaint);
        }

    }
}
