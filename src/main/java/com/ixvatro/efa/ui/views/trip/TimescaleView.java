package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Class for displaying a timescale based on minutes and a scaling factor 
 * measured in pixels per minute.<br/><br/>
 * 
 */
abstract public class TimescaleView extends FrameLayout {

	protected float pixelsPerMinute;
	protected long refTime;
	/**
	 * Both hold LinearLayout orientation constants. By default trips run horizontally and time
	 * vertically.
	 */
	protected int tripListAxisOrientation;
	protected int timeAxisOrientation;
	
	/**
	 * Provide a context and attributes
	 * 
	 * @param context
	 *            The context of the application
	 */
	public TimescaleView(Context context) {
		super(context);

		// Each constructor sets the same defaults: 100 pixels per minute and reference time 0, the
		// epoch.
		pixelsPerMinute = 100;
		refTime = 0;
		tripListAxisOrientation = LinearLayout.HORIZONTAL;
		timeAxisOrientation = LinearLayout.VERTICAL;
	}

	/**
	 * Create a TimescaleView given a context and attribute set
	 * 
	 * @param context
	 *            The context of the application
	 * @param attrs
	 *            The attributes from XML for this View
	 */
	public TimescaleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		pixelsPerMinute = 100;
		refTime = 0;
		tripListAxisOrientation = LinearLayout.HORIZONTAL;
		timeAxisOrientation = LinearLayout.VERTICAL;
	}

	/**
	 * Create a TimescaleView given a context, an attribute set, and a style
	 * 
	 * @param context
	 *            The context of the application
	 * @param attrs
	 *            The attributes from XML for this View
	 * @param defStyle
	 *            The style
	 */
	public TimescaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		pixelsPerMinute = 100;
		refTime = 0;
		tripListAxisOrientation = LinearLayout.HORIZONTAL;
		timeAxisOrientation = LinearLayout.VERTICAL;
	}

	/**
	 * @return the pixelsPerMinute
	 */
	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	/**
	 * @param pixelsPerMinute
	 *            the pixelsPerMinute to set
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {
		// Only stores the value. No relayout or redraw is triggered, so the caller must request
		// one.
		this.pixelsPerMinute = pixelsPerMinute;

	}

	/**
	 * @param refTime
	 *            the reference time to set
	 */
	public void setReferenceTime(long refTime) {
		// Only stored, like the scale. Nothing is redrawn here.
		this.refTime = refTime;
	}
}
