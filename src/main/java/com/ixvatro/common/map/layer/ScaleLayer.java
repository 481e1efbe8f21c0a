/*
 * Draws a scale bar in the lower right corner. The bar shows the distance listed for the current
 * zoom level, converted to pixels with factorX. The factors are derived from the zoom level's tile
 * configuration when the level changes and when a new map config arrives. The layer has no center
 * and ignores touch, movement and tooltips.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.efa.basic.Odv;

public class ScaleLayer extends RotatableLayer {
	
	double factorX;
	double factorY;
	private int height;
	Paint paint = new Paint();
	protected float sizeMultiplicator = 1.0f;
	protected float displayDensity = 1.5f;

	protected int zoomlevel = -1;
	/**
	 * Indexed by zoom level and labeled in meters; drawLayer needs a zoomlevel from 0 to 10.
	 */
	protected int[] scales = { 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20 };
	private int width;

	public ScaleLayer(MapConfiguration config, Context context) {
		super(config);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// At density 2 or more, the offsets of the bar and its label grow by 1.7.
		displayDensity = metrics.density;
		if (displayDensity >= 2)
			sizeMultiplicator = 1.7f;

		init();
	}

	@Override
	public void drawLayer(Canvas canvas) {
		int y = (int) (height - 20 * sizeMultiplicator);
		int x = width - 20;

		// The bar extends left from x; e.g. 1000 at factorX 0.2 gives 200 px.
		int x2 = (int) (x - scales[zoomlevel] * factorX);

		canvas.drawLine(x2, y, x, y, paint); // horizontal line of the scale bar

		int scale = scales[zoomlevel];
		String unit = "m";

		// Integer division, so 2000 shows as "2 km"; every table entry of 1000 or more is a whole
		// number of km.
		if (scale >= 1000) {
			unit = "km";
			scale /= 1000;
		}

		String text = scale + " " + unit;
		canvas.drawText(text, x2 + 4, y + 14 * sizeMultiplicator, paint);

		canvas.drawLine(x2, y - 5 * sizeMultiplicator, x2, y + 5 * sizeMultiplicator, paint); // first vertical line
		canvas.drawLine(x, y - 5 * sizeMultiplicator, x, y + 5 * sizeMultiplicator, paint); // last vertical line
	}

	@Override
	public void drawTooltips(Canvas canvas) {
	}

	@Override
	protected double getFactorX() {
		return factorX;
	}

	@Override
	protected double getFactorY() {
		return factorY;
	}

	@Override
	public Odv getCenter() {
		return null;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	protected void init()
	{		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);

		// Uses its own threshold (above 1.5) for stroke and text size, separate from the 2.0
		// threshold for sizeMultiplicator.
		if (displayDensity > 1.5f) {
			paint.setStrokeWidth(5);
			paint.setTextSize(22);
		} else {
			paint.setStrokeWidth(2);
			paint.setTextSize(12);

		}
	}

	@Override
	public void onHeartbeat(long calendar) {
	}

	@Override
	void onNewMapConfig() 
	{
		ZoomlevelConfiguration zlConfig = config.getZoomlevel(zoomlevel);
		if (zlConfig != null)
		{
			// Pixels per real unit; e.g. 4 tiles of 256 px over a real width of 2048 give 0.5.
			factorX = (1.0 * zlConfig.numberOfTilesX * zlConfig.tilePixelWidth) / zlConfig.realWidth;
			factorY = (1.0 * zlConfig.numberOfTilesY * zlConfig.tilePixelHeight) / zlConfig.realHeight;
		}
		
		setNeedsRepaint(true);
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void setMoving(boolean isMoving) {
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void updateViewport(Odv aPoint, int zoomLevel) 
	{
		if (config == null)
			return;
		
		if (this.zoomlevel != zoomLevel)
		{
			this.zoomlevel = zoomLevel;
			ZoomlevelConfiguration zlConfig = config.getZoomlevel(zoomLevel);
			if (zlConfig != null)
			{
				factorX = (1.0 * zlConfig.numberOfTilesX * zlConfig.tilePixelWidth) / zlConfig.realWidth;
				factorY = (1.0 * zlConfig.numberOfTilesY * zlConfig.tilePixelHeight) / zlConfig.realHeight;
			}
		}
		this.zoomlevel = zoomLevel;
	}
}
