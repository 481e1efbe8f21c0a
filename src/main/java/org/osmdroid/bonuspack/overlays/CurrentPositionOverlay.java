/*
 * Draws the user's current position as an icon, optionally rotated to a compass bearing, with a
 * circle showing the position accuracy. onHeartbeat copies the latest fix from GlobalDataManager
 * into currentPosition, or hides it once updates go stale. onSensorChanged feeds the bearing from
 * the orientation sensor. draw projects the position to screen pixels, rotates a cached bitmap and
 * scales the accuracy circle by factorX. factorX and factorY are taken from the zoom configuration
 * three levels below the current one in onNewMapConfig, layoutOccured and updateViewport. Values
 * set by forceSetCurrentPosition take precedence over the sensor and heartbeat values, both in
 * draw and in getCurrentPosition.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay to draw the current position marker.
 */
public class CurrentPositionOverlay extends Overlay implements SensorEventListener {

	private Projection pj;
	private Bitmap icon;
	private final Paint paint;
	private final Paint accuracyPaint;
	private final Paint accuracyBorderPaint;
	private float bearing = 0;
	private final Odv currentPosition;
	/**
	 * How many milliseconds the last known position stays visible after updates stop arriving.
	 */
	private long delayBeforeHidingPositionIcon = 5000;
	int width;
	int height;
	protected double factorX;
	protected double factorY;
	private boolean isMoving;

	/**
	 * When set, this replaces the heartbeat position in draw and getCurrentPosition.
	 */
	private Odv forcedCurrentPosition; 
	private boolean isRotatingToBearing = true;
	
	/**
	 * The bitmap cache and the bearing it was rotated for; draw rotates the icon again only when
	 * the bearing drifts far enough from this value.
	 */
	private float lastDrawBearing = 0;
	private Bitmap rotated = null;
	private long lastPositionUpdate = 0;
	/**
	 * Float.MAX_VALUE means no bearing is forced, so the sensor bearing is used.
	 */
	private float forcedBearing = Float.MAX_VALUE;

	private final Handler mainHandler;

	/**
	 * These colors replace the constructor's accuracy colors once a position is forced.
	 */
	int accuracyColorBlue = 0x110000ff;
	int accuracyBorderColorBlue = 0xff0000ff;
	
	private MapView mapView;

	
	/**
	 * Constructor to draw the current position
	 * 
	 * @param context
	 * @param config
	 * @param accuracyBorderColor
	 * @param accuracyColor
	 * @param fixedBearing 
	 * @param mapView 
	 */
	public CurrentPositionOverlay(final Context context, final MapConfiguration config, int accuracyColor, int accuracyBorderColor, boolean fixedBearing, MapView mapView) {
		super(config, context);
		this.mapView = mapView;
		pj = mapView.getProjection();

		this.config = config;
		
		availableLevels.add(0);

		icon = ImageHelper.getBitmap(context, "compass");
		paint = new Paint();
		accuracyPaint = new Paint();
		accuracyPaint.setColor(accuracyColor);
		
		accuracyBorderPaint = new Paint();
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);

		accuracyBorderPaint.setAntiAlias(true);
		accuracyBorderPaint.setColor(accuracyBorderColor);

		currentPosition = new Odv();
		// (-1, -1) is the same value onHeartbeat sets to hide the icon, so nothing is drawn until
		// the first fresh fix.
		currentPosition.setCoords(-1, -1);
		isRotatingToBearing = !fixedBearing;
		
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	
	
	/**
	 * Reused on every draw so that projecting the position allocates no new Point each frame.
	 */
	private Point mTempPoint1 = new Point();

	Point screenPoint = new Point();
	@Override protected void draw(Canvas c, final MapView mapView, boolean shadow)
	{

		// Only the non-shadow pass draws, so the icon is not painted twice.
		if(shadow)
			return;
		
		int height = getHeight();
		int width = getWidth();		
		
		Odv currentPosition = this.currentPosition;
		float bearing = this.bearing;
		
		pj = this.mapView.getProjection();
		
		// Get current position location
		if (forcedCurrentPosition != null)
			currentPosition = forcedCurrentPosition;

		// Get current position bearing
		if (forcedBearing != Float.MAX_VALUE)
			bearing = forcedBearing;

		if (currentPosition == null || !currentPosition.hasValidCoordinates())
			return;
		

		// Screen coordinates of the current position
		screenPoint = pj.toPixels(new GeoPoint((int) currentPosition.getCoordY(), (int) currentPosition.getCoordX()), mTempPoint1);
		
		final int screenCenterX = screenPoint.x;
		final int screenCenterY = screenPoint.y;

		// The rotated bitmap is rebuilt only when there is no cache or the bearing moved by more
		// than 10 degrees: cached at 30, a bearing of 38 reuses it and 45 rebuilds it.
		if (rotated == null || Math.abs(lastDrawBearing - bearing) > 10)
		{
			// Create new matrix for rotation
			Matrix matrix = new Matrix();
			
			// Center icon so rotation looks at center of image not arbitrary corner
			if (isRotatingToBearing)
			{
				// Shifting to the center, rotating and shifting back turns the icon around its
				// middle; with rotation off the matrix stays identity and the icon is copied
				// unrotated.
				matrix.preTranslate(-(icon.getWidth() / 2), -(icon.getHeight() / 2));
				matrix.postRotate(bearing);
				matrix.postTranslate(icon.getWidth() / 2, icon.getHeight() / 2);
			}
			// Create rotated image
			rotated = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);			
			lastDrawBearing = bearing;
		}

		
		// Accuracy in real units times pixels per unit: 50 × 0.5 gives a 25 px radius. The circle
		// is drawn only when it fits within half the width and half the height, so with a size of
		// 0 × 0 it is never drawn.
		final float radius = (float) (GlobalDataManager.getInstance().getCurrentOdvAccuracy() * factorX);
		if (radius < width / 2 && radius < height / 2)
		{
			
			c.drawCircle(screenCenterX, screenCenterY, radius, accuracyPaint);
			c.drawCircle(screenCenterX, screenCenterY, radius, accuracyBorderPaint);
		}

		
		// The bitmap's top-left corner is offset by half its size so that its center sits on the
		// position.
		c.drawBitmap(rotated, screenCenterX - rotated.getWidth() / 2, screenCenterY - rotated.getHeight() / 2, paint);
	
	}

	/**
	 * Passing null and Float.MAX_VALUE lets sensor and heartbeat values show again, but the
	 * accuracy colors stay on the forced colors.
	 */
	public void forceSetCurrentPosition(Odv position, float bearing)
	{
		forcedCurrentPosition = position;
		forcedBearing = bearing;
		icon = ImageHelper.getBitmap(context, "compass");
		accuracyPaint.setColor(accuracyColorBlue);
		accuracyBorderPaint.setColor(accuracyBorderColorBlue);
	}
	
	public Odv getCurrentPosition() {
		if (forcedCurrentPosition != null)
			return forcedCurrentPosition;
		return currentPosition;
	}

	public long getDelayBeforeHidingPositionIcon() {
		return delayBeforeHidingPositionIcon;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only orientation events count, and changes of 5 degrees or less are ignored to avoid
		// constant repaints.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && Math.abs(event.values[0] - bearing) > 5 ) {
			bearing = event.values[0];
			setNeedsRepaint();
		}
	}

	@Override
	protected void onNewMapConfig() {
		// The three-level offset matches the one used in layoutOccured and updateViewport, so the
		// accuracy scale is the same whichever of them ran last.
		MapConfiguration.ZoomlevelConfiguration config = this.config
				.getZoomlevel(zoomlevel - 3);
		if ((config != null))
		{
			factorX = config.numberOfTilesX * 1d
					* config.tilePixelWidth / config.realWidth;
			factorY = config.numberOfTilesY * 1d
					* config.tilePixelHeight / config.realHeight;
		}
		setNeedsRepaint();
	}

	@Override public void setNeedsRepaint() {
		super.setNeedsRepaint();
		// The map view is invalidated as well, so Android schedules a new draw pass.
		mapView.invalidate();
	}
	

	public void setDelayBeforeHidingPositionIcon(long delayBeforeHidingPositionIcon) {
		this.delayBeforeHidingPositionIcon = delayBeforeHidingPositionIcon;
	}

	public void setRotateToBearing(boolean isRotateToBearing) {
		this.isRotatingToBearing = isRotateToBearing;
		// Dropping the cache forces draw to rebuild the bitmap with the new rotation setting.
		rotated = null;
	}

	public void resetRotation() {		
		// The cached bitmap changes only if the old bearing differed from 0 by more than 10
		// degrees.
		bearing = 0;
		setNeedsRepaint();
	}

	@Override
	public void layoutOccured(Odv center) {
		super.layoutOccured(center);
		
		if (this.center != null && center != null && config != null)
		{
			pj = mapView.getProjection();
			this.center.setCoords(center.getCoordX(), center.getCoordY());			
						
			if (this.zoomlevel != zoomlevel || factorX != 0 || factorY == 0)
			{
				this.zoomlevel = zoomlevel;
							
				MapConfiguration.ZoomlevelConfiguration config = this.config
						.getZoomlevel(zoomlevel - 3);
				if ((config != null))
				{
					factorX = config.numberOfTilesX * 1d
							* config.tilePixelWidth / config.realWidth;
					factorY = config.numberOfTilesY * 1d
							* config.tilePixelHeight / config.realHeight;
				}
			}
		}

	}
	@Override
	public void updateViewport(Odv center, int zoomlevel) {

		// Nothing changes unless this overlay, the caller and the configuration all supply a
		// center.
		if (this.center != null && center != null && config != null)
		{
			
			pj = mapView.getProjection();
			this.center.setCoords(center.getCoordX(), center.getCoordY());			
						
			if (this.zoomlevel != zoomlevel || factorX != 0 || factorY == 0)
			{
				this.zoomlevel = zoomlevel;
							
				MapConfiguration.ZoomlevelConfiguration config = this.config
						.getZoomlevel(zoomlevel - 3);
				if ((config != null))
				{
					factorX = config.numberOfTilesX * 1d
							* config.tilePixelWidth / config.realWidth;
					factorY = config.numberOfTilesY * 1d
							* config.tilePixelHeight / config.realHeight;
				}
			}
			setNeedsRepaint();

		}
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		// One redraw is requested when movement stops, not on each move.
		if (this.isMoving && !isMoving)
			mapView.invalidate();
		this.isMoving = isMoving;
	}
	
	@Override
	public void onHeartbeat(long time) {

		Odv currentTrueOdv = GlobalDataManager.getInstance().getCurrentOdv();
		// If the fix is missing, invalid or at least 60 seconds old, the icon is hidden only after
		// delayBeforeHidingPositionIcon has passed since the last copy; with the default 5000, a
		// fix copied 3 s ago stays shown at its old place.
		long lastPositionUpdateDifference = System.currentTimeMillis() - lastPositionUpdate;
		
		// Position never received OR Last position update received "long" time ago
		if (currentTrueOdv == null || !currentTrueOdv.hasValidCoordinates() || DateTimeHelper.now() - currentTrueOdv.getRealTime() >= 60000)
			if (lastPositionUpdateDifference > delayBeforeHidingPositionIcon)
				currentPosition.setCoords(-1, -1);
			else
				;
		else
		{
			// A fresh fix is copied and its time recorded, which restarts the countdown to hiding
			// the icon.
			currentPosition.setCoords(currentTrueOdv.getCoordX(), currentTrueOdv.getCoordY());		
			lastPositionUpdate = System.currentTimeMillis();
		}
		
	}

	@Override
	public void setSize(int width, int height) {
		// draw uses these dimensions to decide whether the accuracy circle fits on screen.
		this.width = width;
		this.height = height;
	}
}
