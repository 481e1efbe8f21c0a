/*
 * Draws a ticket-style background: its bounds are filled with the border color at alpha 200, and a
 * white triangular notch is cut into the middle of the right edge.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TicketBackgroundShape extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path backgroundPath = new Path();

	private final Rect bounds = new Rect();

	public TicketBackgroundShape(final int borderColor) {
		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.FILL);
		// The alpha is fixed here, which is why getOpacity reports the result as translucent.
		paint.setAlpha(200);
		backgroundPaint.setColor(0xffffffff);
		backgroundPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(final Canvas canvas) {
		copyBounds(bounds);
		canvas.drawRect(0, 0, bounds.right, bounds.bottom, paint);

		// white notch on the right edge
		backgroundPath.reset();
		// The notch runs from 20% to 80% of the height, with its tip 20 pixels in from the right.
		// For bounds of 300 by 100, the points are (300,20), (300,80) and (280,50).
		backgroundPath.moveTo(bounds.right, bounds.bottom * 0.2f);
		backgroundPath.lineTo(bounds.right, bounds.bottom * 0.8f);
		backgroundPath.lineTo(bounds.right - 20, bounds.bottom * 0.5f);
		backgroundPath.close();

		canvas.drawPath(backgroundPath, backgroundPaint);
	}


	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}


	@Override
	public void setAlpha(final int alpha) {
	}


	@Override
	public void setColorFilter(final ColorFilter cf) {

	}

}
