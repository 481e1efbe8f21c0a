/*
 * Holds one caption line of a tooltip list. It draws the caption with padding above and below and
 * records the vertical band it took, so a tap's y can be matched to it. setPaint must run before
 * draw, getHeight or getWidth.
 */
package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.util.TextHelper;

public class TooltipItem {
	Paint paint;
	int padding = 15;
	int top     =  0;
	int bottom  =  0;
	private final String caption;
	
	public TooltipItem(String caption) {
		super();
		this.caption = caption;
	}

    public String getCaption() {
		return caption;
	}

    /**
     * The baseline sits one padding plus one line height below posY, and the returned bottom adds
     * another padding; e.g. posY 100, padding 15 and a 30 px line give baseline 145 and return
     * 160.
     */
    public int draw(Canvas canvas, int posX, int posY) {
        top = posY;
        int bottom = top+padding+(int)(-paint.ascent()+paint.descent());
        if (canvas != null)
        	canvas.drawText(caption, posX, bottom, paint);
        return this.bottom = bottom + padding;
    }

	public int getHeight() {
		// Measures by drawing with no canvas at y 0, which also resets top and bottom to that band
		// until the next real draw.
		return draw(null,0,0);
	}
	
	public int getWidth() {
		return (int)paint.measureText(caption);
	}
	
	public boolean onClicked(int x, int y) {
		// Both edges are excluded, and the band is the one recorded by the latest draw.
		return ( y>top && y<bottom);
	}
	
	public void setPaint(Paint paint) {
		this.paint = paint;
		// A link caption gets its own copy of the Paint, so other users of that Paint are unaffected.
		if (TextHelper.isHtmlLink(caption)) {
			this.paint = new Paint(paint);
			this.paint.setColor(Color.BLUE);
			this.paint.setUnderlineText(true);
		}
	}

	@Override
	public String toString() {
		return "TooltipItem [padding=" + padding + ", top=" + top + ", bottom=" + bottom + ", caption=" + caption + "]";
	}

}
