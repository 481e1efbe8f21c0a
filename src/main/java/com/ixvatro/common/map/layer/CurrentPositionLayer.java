/*
 * Draws the user's position on the map as a compass icon with an accuracy circle. Each heartbeat
 * copies the global current position when it is valid and less than a minute old. Once no fresh
 * fix has arrived for delayBeforeHidingPositionIcon, the position goes back to (-1,-1). Viewport
 * updates store the map center and the pixels-per-unit factors of the zoom level. Drawing offsets
 * the position from that center, scales and rotates it, and places it relative to the middle of
 * the view. Orientation sensor events set the bearing used to rotate the icon, and
 * forceSetCurrentPosition can override both the position and the bearing.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class CurrentPositionLayer extends RotatableLayer implements SensorEventListener 
{

// --------------------------------------------------------------------------------------------	
// local attributes
// --------------------------------------------------------------------------------------------	
	
	private float bearing = 0;
	protected int height;
	protected final Odv center = new Odv();
	/**
	 * Milliseconds without a fresh fix before the position is reset to (-1,-1); 60000 by default.
	 */
	private long delayBeforeHidingPositionIcon = 60000;
	private boolean isRotatingToBearing = true;
	/**
	 * Pixels per map unit on the X axis at the current zoom level: the number of tiles across
	 * times the tile width, divided by the real width they cover.
	 */
	protected double factorX;
	protected double factorY;
	private final Paint paint;
	private final Paint accuracyPaint;
	private final Paint accuracyBorderPaint;
	private final Odv currentPosition;
	private final Bitmap icon;
	protected int width;
	/**
	 * Cached copy of the icon rotated to lastDrawBearing. It is rebuilt only when the bearing
	 * moves more than 10 degrees, or after setRotateToBearing clears it.
	 */
	private Bitmap rotated = null;
	private float lastDrawBearing = 0;
	private int zoomlevel;
	private long lastPositionUpdate = 0;
	/**
	 * Float.MAX_VALUE means no bearing is forced; any other value replaces the sensor bearing
	 * while drawing.
	 */
	private float forcedBearing = Float.MAX_VALUE;
	/**
	 * When not null, this replaces the tracked position both for drawing and in
	 * getCurrentPosition.
	 */
	private Odv forcedCurrentPosition;
	
// --------------------------------------------------------------------------------------------	
// constructor 
// --------------------------------------------------------------------------------------------	
	
	public CurrentPositionLayer(Context context, MapConfiguration config, int fill, int stroke, boolean neverRotate)
	{
		super(config);
		
		icon = ImageHelper.getBitmap(context, "compass");
		
		paint = new Paint();
		accuracyPaint = new Paint();
		accuracyPaint.setColor(fill);
			
		accuracyBorderPaint = new Paint();
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		accuracyBorderPaint.setAntiAlias(true);
		accuracyBorderPaint.setColor(stroke);

		currentPosition = new Odv();
		// (-1,-1) is also the value the heartbeat resets to after a stale fix, so the layer holds
		// it until the first fresh fix arrives.
		currentPosition.setCoords(-1, -1);
		isRotatingToBearing = !neverRotate;
		
	}

// --------------------------------------------------------------------------------------------	
// public interface
// --------------------------------------------------------------------------------------------	
	
	@Override
	public void drawLayer(Canvas canvas)
	{
		// getHeight and getWidth return the size given to setSize, not a measured view size.
		int height = getHeight();
		int width = getWidth();
		Odv currentPosition = this.currentPosition;
		float bearing = this.bearing;
		if(forcedCurrentPosition != null)
		{
			currentPosition = forcedCurrentPosition;
		}
		if(forcedBearing != Float.MAX_VALUE)
		{
			bearing = forcedBearing;
		}
		if (currentPosition != null && currentPosition.hasValidCoordinates())
		{
			// Example: center X 1000, position X 1100 and factorX 0.5 give 50 pixels, so with no
			// rotation and a width of 480 the icon is drawn at x 240 + 50 = 290.
			double coordX = currentPosition.getCoordX() - center.getCoordX();
			double coordY = currentPosition.getCoordY() - center.getCoordY();

			coordX *= factorX;
			coordY *= factorY;
			double rotatedX = getRotatedX(coordX, coordY, getRotation());
			double rotatedY = getRotatedY(coordX, coordY, getRotation());

			int pixelX = (int) (width / 2 + rotatedX);
			int pixelY = (int) (height / 2 + rotatedY);

			// The bitmap is not re-rendered for small bearing changes; differences of up to 10
			// degrees reuse the cached image.
			if(rotated == null || Math.abs(lastDrawBearing - bearing) > 10)
			{
				Matrix iconMatrix = new Matrix();
				// With rotation off, the matrix stays the identity and the cached bitmap is an
				// unrotated copy of the icon.
				if(isRotatingToBearing)
				{
					// Moves the icon's center to the origin, rotates around it and moves it back,
					// so the compass turns around its own center.
					iconMatrix.preTranslate(-(icon.getWidth()/2), -(icon.getHeight()/2)); 
					iconMatrix.postRotate(bearing);
					iconMatrix.postTranslate(icon.getWidth()/2, icon.getHeight()/2);
				}
				rotated = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), iconMatrix, true); 
				lastDrawBearing = bearing;
			}
			
			// Accuracy is converted to pixels with the X factor only. The circle is skipped when
			// its radius reaches half the width or half the height; for example, a 300-pixel
			// radius is skipped on a 480-pixel-wide view.
			float radius = (float)(GlobalDataManager.getInstance().getCurrentOdvAccuracy() * factorX);
			if(radius < this.width/2 && radius < this.height/2)
			{
				canvas.drawCircle(pixelX, pixelY, radius, accuracyPaint);
				canvas.drawCircle(pixelX, pixelY, radius, accuracyBorderPaint);
			}

			// A rotated bitmap can be larger than the icon, so it is centered on the point using
			// its own size.
			canvas.drawBitmap(rotated, pixelX - rotated.getWidth() / 2, pixelY - rotated.getHeight() / 2, paint);
		}
		// The repaint flag is cleared even when nothing was drawn because the position was not
		// valid.
		setNeedsRepaint(false);
	}
	
	/**
	 * A bearing of Float.MAX_VALUE keeps the sensor bearing, and a null position switches back to
	 * the tracked one.
	 */
	public void forceSetCurrentPosition(Odv position, float bearing)
	{
		forcedCurrentPosition = position;
		forcedBearing = bearing;
	}
	
	public Odv getCurrentPosition()
	{
		if(forcedCurrentPosition != null)
		{
			return forcedCurrentPosition;
		}
		return currentPosition;
	}
	
	
	public long getDelayBeforeHidingPositionIcon()
	{
		return delayBeforeHidingPositionIcon;
	}
	
	@Override
	protected double getFactorX()
	{
		return factorX;
	}
	
	@Override
	protected double getFactorY()
	{
		return factorY;
	}
	
	@Override
	public int getHeight()
	{
		return height;
	}
	
	@Override
	public int getWidth()
	{
		return width;
	}
	
	@Override
	public void onHeartbeat(long millis)
	{
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		long now = System.currentTimeMillis();
		// A fix is used only if its coordinates are valid and its real time is less than 60
		// seconds behind DateTimeHelper.now().
		if(currentOdv != null && currentOdv.hasValidCoordinates() 
				&& DateTimeHelper.now() - currentOdv.getRealTime() < 60000)
		{
			currentPosition.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
			lastPositionUpdate = System.currentTimeMillis();
			setNeedsRepaint();
		}
		else
		{
			// A stale fix leaves the last position in place until the delay has passed since the
			// last accepted update.
			if (now - lastPositionUpdate > delayBeforeHidingPositionIcon)
			{
				currentPosition.setCoords(-1, -1);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}
	
	@Override
	void onNewMapConfig()
	{
		// Recomputes the factors for the stored zoom level from the new configuration; if that
		// level is unknown, the previous factors stay.
		MapConfiguration.ZoomlevelConfiguration currentZoomlevel =  config.getZoomlevel(zoomlevel);
		if(currentZoomlevel != null)
		{
			factorX = currentZoomlevel.numberOfTilesX * 1.0 * currentZoomlevel.tilePixelWidth / currentZoomlevel.realWidth;
			factorY = currentZoomlevel.numberOfTilesY * 1.0 * currentZoomlevel.tilePixelHeight / currentZoomlevel.realHeight;
		}
		setNeedsRepaint();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only the orientation sensor is read, and values[0] is its azimuth in degrees.
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			bearing = event.values[0];
			setNeedsRepaint();
		}
	}

	public void setDelayBeforeHidingPositionIcon(long delayBeforeHidingPositionIcon)
	{
		this.delayBeforeHidingPositionIcon = delayBeforeHidingPositionIcon;
	}
	
	public void setRotateToBearing(boolean isRotatingToBearing)
	{
		this.isRotatingToBearing = isRotatingToBearing;
		// Dropping the cache makes the next draw rebuild the icon with or without rotation.
		rotated = null;
		setNeedsRepaint();
	}

	@Override
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public void resetRotation()
	{
		this.bearing = 0;
		setNeedsRepaint();
	}
	
	@Override
	public void updateViewport(Odv newCenter, int zoomlevel)
	{
		// Does nothing until a configuration and a new center are present. The center's
		// coordinates are copied, so later changes to newCenter do not move the layer.
		if (center != null && newCenter != null && config != null)
		{
			center.setCoords(newCenter.getCoordX(), newCenter.getCoordY());
			if (this.zoomlevel != zoomlevel || factorX != 0 || factorY == 0)
			{
				this.zoomlevel = zoomlevel;
				MapConfiguration.ZoomlevelConfiguration currentZoomlevel =  config.getZoomlevel(zoomlevel);
				if(currentZoomlevel != null)
				{
					factorX = currentZoomlevel.numberOfTilesX * 1.0 * currentZoomlevel.tilePixelWidth / currentZoomlevel.realWidth;
					factorY = currentZoomlevel.numberOfTilesY * 1.0 * currentZoomlevel.tilePixelHeight / currentZoomlevel.realHeight;
				}
			}
			
			setNeedsRepaint();
		}
	}

	@Override
	public void drawTooltips(Canvas canvas) 
	{
		
	}

	@Override
	public Odv getCenter() 
	{
		// Returns null; drawing uses the layer's own center field instead.
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	@Override
	public void setMoving(boolean moving) 
	{
		
	}

	@Override
	public void reset() 
	{
		
	}

}
