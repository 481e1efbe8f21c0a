package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Class for displaying a timescale based on minutes and a scaling factor 
 * measured in pixels per minute.<br/><br/>
 * 
 */
abstract public class TimeLabelAxis extends View {

	/**
	 * Interval defined in minutes to display.
	 */
	protected int intervalMins;
	
	/**
	 * Interval pixel size derived from {@link #intervalMins} and {@link #pixelsPerMinute}
	 */
	protected int intervalPixel;
	
	/**
	 * Scaling factor - how many pixels for 1 minute?
	 */
	protected float pixelsPerMinute;
	
	/**
	 * Leading pixels to be displayed - value less than the visual interval size
	 */
	protected int leadingPixel;
	
	/**
	 * Text paint for displaying drawings.
	 */
	protected Paint textPaint,nowTextPaint;
	
	
	/**
	 * Time in milliseconds from the first visible grid label.
	 */
	protected long firstTime;
	
	/**
	 * Reference (start)time in milliseconds of the timescale.
	 */
	protected long timeFrom;

    /**
     * Both are on by default. The subclasses' onDraw checks them before drawing labels and lines.
     */
    protected boolean showTimeLabels = true, showLines = true;


    /**
	 * Used to calculate LayoutParams
	 */
	private int desiredWidth, desiredHeight;

	/**
	 * Provide a context and attributes
	 * 
	 * @param context
	 *            The context of the application
	 */
	public TimeLabelAxis(Context context) {
		super(context);
	}

	/**
	 * Create a TimeLabelAxisView given a context and attribute set
	 * 
	 * @param context
	 *            The context of the application
	 * @param attrs
	 *            The attributes from XML for this View
	 */
	public TimeLabelAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a TimeLabelAxisView given a context, an attribute set, and a style
	 * 
	 * @param context
	 *            The context of the application
	 * @param attrs
	 *            The attributes from XML for this View
	 * @param defStyle
	 *            The style
	 */
	public TimeLabelAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @param desired
	 *            The size of the image
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	public static int getMeasurement(int measureSpec, int desired) {
		int measurement = 0;

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			// Return the desired size
			measurement = desired;
			break;
		case MeasureSpec.AT_MOST:
			// Return the minimum of the given size and the desired size
			measurement = Math.min(desired, MeasureSpec.getSize(measureSpec));
			break;
		case MeasureSpec.EXACTLY:
			// Strictly return the size
			measurement = MeasureSpec.getSize(measureSpec);
			break;
		}

		return measurement;
	}

	/**
	 * @return the desiredHeight
	 */
	private int getDesiredHeight() {
		return desiredHeight;
	}

	/**
	 * @return the desiredWidth
	 */
	private int getDesiredWidth() {
		return desiredWidth;
	}

	/**
	 * @return the firstVisibleTime
	 */
	public long getFirstVisibleTime() {
		return firstTime;
	}

	/**
	 * @return the intervalMins
	 */
	public int getIntervalMins() {
		return intervalMins;
	}

	/**
	 * @return the intervalPixel
	 */
	public int getIntervalPixel() {
		return intervalPixel;
	}

	/**
	 * @return the pixelsPerMinute
	 */
	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	/**
	 * Initialize the class setting defaults
	 */
	protected void init() {
        // Text sizes are in pixels. The X axis draws its labels at baseline 32 to match.
        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(32);

        nowTextPaint = new Paint();
        nowTextPaint.setColor(Color.RED);
        nowTextPaint.setTextSize(32);
    }

    public boolean isShowLines() {
        return this.showLines;
    }

    public boolean isShowTimeLabels() {
        return this.showTimeLabels;
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both desired sizes start at 0, so an axis whose size comes from its content measures to
        // 0 until setDesiredWidth/Height are called.
        setMeasuredDimension(getMeasurement(widthMeasureSpec, getDesiredWidth()),
                getMeasurement(heightMeasureSpec, getDesiredHeight()));
	}

	/**
	 * Calculates the first labelled time after {@link #timeFrom} and its pixel offset.
	 */
	protected void prepareLeading() {

		// Steps forward one minute at a time from timeFrom until getTimeAsInt of the time is a
		// multiple of intervalMins. intervalMins must be non-zero, or the modulo throws
		// ArithmeticException. It is 0 until updateDrawingIntervals has run, so setPixelsPerMinute
		// must come before setRefTime.
		firstTime = timeFrom;
		while (DateTimeHelper.getTimeAsInt(firstTime) % intervalMins != 0)
			firstTime += 60 * 1000;

		// Minutes are truncated to an int before scaling. For example, firstTime 8 minutes after
		// timeFrom at 2.5 pixels per minute gives leadingPixel 20.
		leadingPixel = (int) (((int) ((firstTime - timeFrom) / (60 * 1000)) * pixelsPerMinute));

		if (leadingPixel < 0) {
			leadingPixel = leadingPixel + intervalPixel;
			// Integer arithmetic. The largest interval, 180 minutes, gives 10,800,000 ms, well
			// within int range.
			firstTime += intervalMins * 60 * 1000;
		}
	}

	/**
	 * @param desiredHeight
	 *            the desiredHeight to set
	 */
	public void setDesiredHeight(int desiredHeight) {
		this.desiredHeight = desiredHeight;
	}

	/**
	 * @param desiredWidth
	 *            the desiredWidth to set
	 */
	public void setDesiredWidth(int desiredWidth) {
		this.desiredWidth = desiredWidth;
	}

	/**
	 * @param pixelsPerMinute
	 *            the pixelsPerMinute to set
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
		// Only the interval is recomputed, not leadingPixel. Call setRefTime afterwards so the
		// leading offset uses the new scale.
		updateDrawingIntervals();
	}

	/**
	 * @param refTime
	 *            the reference time to set
	 */
	public void setRefTime(long refTime) {
		this.timeFrom = refTime;
		// The result depends on intervalMins and intervalPixel, so the scale must already be set.
		prepareLeading();
	}


    public void setShowLines(boolean showLines) {
        this.showLines = showLines;
    }

    public void setShowTimeLabels(boolean showTimeLabels) {
        this.showTimeLabels = showTimeLabels;
    }

    /**
	 * Updates drawing intervals
	 */
	public void updateDrawingIntervals() {

		// Picks the smallest interval whose pixel width reaches 110. Index 0 is never used,
		// because the loop reads i+1. At 12 pixels per minute, 5 minutes gives 60 px and 10
		// minutes gives 120 px, so the result is 10 minutes and 120 px. If none reaches 110, 180
		// minutes is kept.
		int[] intervals = {0, 1, 2, 5, 10, 15, 20, 30, 60, 120, 180};
		for (int i = 0; i < 10; i++) {
			this.intervalMins = intervals[i+1];

			// Truncated. For example, 15 minutes at 2.5 pixels per minute gives 37, not 37.5.
			this.intervalPixel = (int) (this.intervalMins * pixelsPerMinute);
			if (this.intervalPixel >= 110) break;
		}
	}
}
