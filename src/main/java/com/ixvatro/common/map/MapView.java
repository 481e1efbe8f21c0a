/*
 * Shows a tiled map as a stack of rotatable layers that share one center coordinate, zoom level
 * and rotation. Viewport changes go through setViewport or moveView, which store the center;
 * updateAllLayers then pushes center and zoom to each layer and marks it for repaint. onDraw
 * paints the visible layers in list order and then paints their tooltips. A touch goes to the
 * exclusive layer while a lock is held; otherwise it goes to the gesture detector, then to the
 * layers topmost first, then to the touch handler. Fling, smooth scroll and smooth rotation are
 * chains of Handler posts that step this shared state, and a touch cancels the scrolls by clearing
 * inScrollingMode.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View implements IMapView, MainLoop.HeartbeatListener,
		GlobalDataManager.CurrentOdvListener {

	private final static String TAG = "MapView";

	/**
	 * Receives the map location and pixel position for a context menu; showContextMenu passes its
	 * boolean result back to the caller, or returns false when no listener is set.
	 */
	public interface ContextMenuListener {
		public boolean onContextMenuShown(MapView mapView, Odv odv, double x,
				double y);
	}

	/**
	 * Current map center in map units. setViewport stores the given object itself and moveView
	 * changes it in place, so onNewCurrentOdv hands over currentOdv.copy() rather than the
	 * listener's own object.
	 */
	private Odv center = new Odv();

	// Persistent zoomlevels
	private int[] persistentZoomlevels;

	/**
	 * Ordered bottom to top: drawn in list order so later entries paint over earlier ones, while
	 * key and touch events are offered from the end first. The copy-on-write list lets the
	 * heartbeat, draw loop and animations iterate while layers are added or removed.
	 */
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();

	ContextMenuListener contextMenuListener;
	
	/**
	 * Rotation in degrees (moveViewByPixels converts it with PI / 180); it reaches the layers
	 * through setMapRotation only while isMapRotating is true.
	 */
	private float rotation = 0;
	/**
	 * Stays null unless set elsewhere, and then onSizeChanged rotates every layer about the middle
	 * of the view.
	 */
	private Point rotationCenter = null;
	private MapViewTouchHandler touchHandler = null;
	private int zoomlevel = 0;
	private GestureDetector gestureDetector = null;
	/**
	 * Set by fling and scrollSmoothlyTo and cleared at the start of every touch event; pending
	 * animation steps check it, so touching the map stops a running fling or smooth scroll.
	 */
	private boolean inScrollingMode = false;
	private MapConfiguration config;
	private boolean navigationMode = false;
	/**
	 * True from a touch until 2 s after the last touch; while set, navigation-mode recentering and
	 * zoomToPoint do nothing. Only views built with a non-null interactionHandler ever set it.
	 */
	private boolean userIsInteracting = false;
	private Handler interactionHandler = null;
	
	private boolean hasMoved;
	/**
	 * Posted 2 s after each touch. Every touch removes and reposts it, so it fires 2 s after the
	 * last touch only.
	 */
	private final Runnable runnable = new Runnable() {

		@Override
		public void run() {
			userIsInteracting = false;
		}
	};
/**
 * While true, onTouchEvent routes every event to exclusiveTouchEventsLayer alone and skips the
 * gesture detector, the other layers and the touch handler.
 */
private boolean movingRoute;


	/**
	 * Leaves config null, so moveViewByPixels does nothing and isValidCoordinate accepts any
	 * coordinate until setMapConfiguration is called. It installs the touch handler but creates no
	 * interactionHandler.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		
		initTouchHandler();
		
	}


	/**
	 * Creates the multi-touch handler by reflection from its class name and binds it to this view;
	 * protected so a subclass can install a different handler.
	 */
	protected void initTouchHandler() {
		try {
			touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		touchHandler.setMapView(this);
		
	}

	/**
	 * With handleGestures false, touchHandler and interactionHandler stay null, so touches reach
	 * only the gesture detector and the layers, and userIsInteracting never becomes true.
	 */
	public MapView(Context context, AttributeSet attrs, MapConfiguration config, boolean handleGestures) {
		super(context, attrs);
		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		
		if (handleGestures) {
			initTouchHandler();
			interactionHandler = new Handler();
		}
		
	}

	public MapView(Context context, MapConfiguration config, boolean handleGestures) {
		super(context);
		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		if (handleGestures) {
			initTouchHandler();
			interactionHandler = new Handler();
		}
	}

	/**
	 * Passing true routes all touches to l; passing false drops both the exclusive routing and the
	 * stored layer.
	 */
	public void acquireExclusiveTouchEventLock(boolean moving, ILayer l) {
		movingRoute = moving;
		if (!moving)
			exclusiveTouchEventsLayer = null;
		else
			exclusiveTouchEventsLayer = l;
	}

	/**
	 * The new layer gets the current rotation only while rotating. Size and viewport are not
	 * pushed here; the layer receives them on the next onSizeChanged and updateAllLayers.
	 */
	public void addLayer(int pos, RotatableLayer layer) {
		if (isMapRotating)
			layer.setRotation(rotation);
		layers.add(pos, layer);
	}

	public void addLayer(RotatableLayer layer) {
		if (isMapRotating)
			layer.setRotation(rotation);
		layers.add(layer);
	}

	/**
	 * Precomputes the whole animation: the Scroller's duration is split into steps spaced
	 * ANIMATION_FPS ms apart, and one runnable per step is posted up front. Offsets are bounded to
	 * ±500 px around the origin.
	 */
	@Override
	public void fling(float velocityX, float velocityY) {
		// Start fling
		prevFlingX = -1;
		prevFlingY = -1;
		inScrollingMode = true;
		final Handler h = new Handler();
		final Scroller scroller = new Scroller(getContext());
		final int ANIMATION_FPS = 30;
		scroller.fling(0, 0, (int) velocityX, (int) velocityY, -500, 500, -500,
				500);
		// For example, a 900 ms fling gives max = 30, so 31 runnables are posted at 0, 30, … 900
		// ms.
		int max = scroller.getDuration() / ANIMATION_FPS;
		for (int i = 0; i <= max; i++) {
			class FlingRunnable implements Runnable {
				int index;

				public FlingRunnable(final int index) {
					this.index = index;
				}

				public void run() {
					if (index == 0)
						// Set flags
						for (ILayer layer : getLayers())
							layer.setMoving(true);
					// A touch cleared the flag: this step and all later ones only clear the moving
					// flags and return.
					if (!inScrollingMode) {
						h.removeCallbacks(this);
						for (ILayer layer : getLayers())
							layer.setMoving(false);
						return;
					} else if (scroller.computeScrollOffset()) {
						// The first step that finds prevFlingX at -1 only records the offset.
						// Later steps move by previous minus current, e.g. 40 → 55 gives diffX =
						// -15 px, so the center moves against the scroll offset.
						if (prevFlingX != -1) {
							int diffX = prevFlingX - scroller.getCurrX();
							int diffY = prevFlingY - scroller.getCurrY();
							if (Math.abs(diffX) > 0 || Math.abs(diffY) > 0)
								moveViewByPixels(diffX, diffY);
						}
						prevFlingX = scroller.getCurrX();
						prevFlingY = scroller.getCurrY();
					} else {
						h.removeCallbacks(this);
						prevFlingX = -1;
						prevFlingY = -1;
					}
					// The last scheduled step clears the moving flags even when the scroller ended
					// earlier.
					if (index == max)
						// Remove moving flags at the end of animation
						for (ILayer layer : getLayers())
							layer.setMoving(false);
				}
			}
			h.postDelayed(new FlingRunnable(i), i * ANIMATION_FPS);
		}
	}

	public void freeMemory() {
		for (ILayer layer : layers) {
			layer.reset();
		}
	}

	public final Odv getCenter() {
		return center;
	}

	@Override
	public MapConfiguration getConfig() {
		return config;
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	@Override
	public List<RotatableLayer> getLayers() {
		return layers;
	}

	public MapConfiguration getMapConfiguration() {
		return config;
	}

	public float getMapRotation() {
		return rotation;
	}

	@Override
	public final int getZoomlevel() {
		return zoomlevel;
	}

	public boolean hasLayers() {
		return !layers.isEmpty();
	}
	

	
	@Override
	public boolean hasMoved() {
		return hasMoved;
	}
	

	@Override
	public boolean isMapRotationEnabled() {
		return isMapRotating;
	}

	/**
	 * Accepts every coordinate when no configuration is set and rejects every coordinate when the
	 * current level has none. Otherwise the bounds are inclusive: with realOffsetX 1000 and
	 * realWidth 500, x from 1000 to 1500 passes and 1500.1 fails.
	 */
	protected boolean isValidCoordinate(double x, double y) {

		if ( config == null)
			return true;
		
		// Check limits
		MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(zoomlevel);
		if (zlc == null)
			return false;
		if (x < zlc.realOffsetX)
			return false;
		if (x > zlc.realOffsetX + zlc.realWidth)
			return false;
		if (y < zlc.realOffsetY)
			return false;
		return !(y > zlc.realOffsetY + zlc.realHeight);
	}

	/**
	 * Changes the shared center object in place with no bounds check, then pushes the new center
	 * to all layers.
	 */
	@Override
	public void moveView(double dx, double dy) {
		center.setCoordX(center.getCoordX() + dx);
		center.setCoordY(center.getCoordY() + dy);
		updateAllLayers();
	}

	/**
	 * Converts screen pixels to map units with realWidth / (numberOfTilesX * tilePixelWidth) and
	 * uses that factor for both axes. For example, realWidth 8192 over 4 tiles of 256 px gives 8
	 * units per pixel, so dx = 10 moves the center by 80 units.
	 */
	@Override
	public void moveViewByPixels(double dx, double dy) {

		if (getConfig() == null)
			return;

		MapConfiguration.ZoomlevelConfiguration zlc = getConfig().getZoomlevel(getZoomlevel());
		if (zlc != null) {

			 double unitsPerPixel = zlc.realWidth
					 / (zlc.numberOfTilesX * zlc.tilePixelWidth);
			 // Rotates the pixel delta by the map rotation before scaling; at 90° a delta of (10,
			 // 0) becomes about (0, 10).
			 if (isMapRotationEnabled()) {
			 float rotation = (float) (getMapRotation() * Math.PI / 180.0);
			 double newDX = Math.cos(rotation) * dx - Math.sin(rotation) * dy;
			 double newDY = Math.sin(rotation) * dx + Math.cos(rotation) * dy;
			 MDVLogger.v("MapRotation", "rot=" + getMapRotation() + "/" + rotation + ", dx=" + newDX + ", dy=" + newDY);
			 moveView(newDX * unitsPerPixel, newDY * unitsPerPixel);
			 } else {
			 moveView(dx * unitsPerPixel, dy * unitsPerPixel);
			 }

		}

	}

	/**
	 * Two passes: every layer's tooltips are painted after every layer's content, so tooltips are
	 * never covered by a higher layer.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		for (ILayer layer : layers) {
			if (layer.isVisible() && canvas != null)
				layer.drawLayer(canvas);
		}
		for (ILayer layer : layers) {
			if (layer.isVisible() && canvas != null)
				layer.drawTooltips(canvas);
		}

	}

	/**
	 * Every layer gets the tick even after one has asked for a repaint. A single postInvalidate,
	 * which works from any thread, redraws all layers.
	 */
	@Override
	public void onHeartbeat(long currentTime) {
		// Repaint needed?
		boolean performPostInvalidate = false;
		for (ILayer layer : layers) {
			layer.onHeartbeat(currentTime);
			if (layer.needsRepaint())
				performPostInvalidate = true;
		}
		if (performPostInvalidate)
			postInvalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);
		if (result == false) {
			// config must be set here. Each D-pad press moves by 3 pixels' worth of map units, and
			// up decreases y. Without a configuration for the current zoom level it does not pan.
			MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(zoomlevel);
			// Transform pixel to map coordinates
			double realTileSizeX = zlc != null ? zlc.realWidth
					/ (zlc.numberOfTilesX * zlc.tilePixelWidth) : 0;
			// Each press pans by three pixels' worth of map units: at 8 units per pixel that is 24
			// units. A D-pad press pans but still returns false.
			double deltaX = realTileSizeX * 3;
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				moveView(deltaX, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				moveView(-deltaX, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				moveView(0, -deltaX);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				moveView(0, deltaX);
			} else {
				// Send event to layers
				for (int i = layers.size() - 1; i >= 0; i--) {
					ILayer layer = layers.get(i);
					if (layer.onKeyDown(keyCode, event)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * width is not used. EXACTLY and AT_MOST both return specSize, because the min with
	 * Integer.MAX_VALUE is specSize; UNSPECIFIED returns Integer.MAX_VALUE.
	 */
	private int measureHeight(int measureSpec, int width) {
		// Setup default parameters
		int result = Integer.MAX_VALUE;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size
			result = Math.min(Integer.MAX_VALUE, specSize);
		} else {
			// No can be as big as you want
			result = Integer.MAX_VALUE;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {

		// Setup default parameters
		int result = Integer.MAX_VALUE;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size
			result = Math.min(Integer.MAX_VALUE, specSize);
		} else {
			// No can be as big as you want
			result = Integer.MAX_VALUE;
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int measuredWidth = measureWidth(widthMeasureSpec);
			int measuredHeight = measureHeight(heightMeasureSpec, measuredWidth);
			setMeasuredDimension(measuredWidth, measuredHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignored outside navigation mode and for 2 s after a touch; setViewport stores the copy by
	 * reference.
	 */
	@Override
	public void onNewCurrentOdv(Odv currentOdv) {
		// If we have navigation mode, set viewport to current GPS position
		if (navigationMode && !userIsInteracting)
			setViewport(currentOdv.copy());
	}

	/**
	 * onDraw skips invisible layers. onResume makes every layer visible, including one that was
	 * hidden before the pause.
	 */
	public void onPause() {
		for (ILayer layer : layers) {
			layer.setVisible(false);
		}
	}

	public void onResume() {
		for (ILayer layer : layers) {
			layer.setVisible(true);
		}
	}

	/**
	 * A 0×0 size is ignored. Otherwise each layer gets the new size and a rotation center, which
	 * is the middle of the view unless rotationCenter is set.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 && h == 0)
			// Ignore
			return;

		for (ILayer layer : layers) {
			layer.setSize(getWidth(), getHeight());
			if (rotationCenter == null)
				layer.setRotationCenter(getWidth() / 2, getHeight() / 2);
			else
				layer.setRotationCenter(rotationCenter.x, rotationCenter.y);
		}
	}

	/**
	 * Every touch first cancels scroll animations and restarts the 2 s interaction window.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		inScrollingMode = false;
		if (interactionHandler != null) {
			userIsInteracting = true;
			interactionHandler.removeCallbacks(runnable);
			// Run after 2 sec.
			interactionHandler.postDelayed(runnable, 2000);
		}
		if (movingRoute) {
			// only call touch event for editing layer
			exclusiveTouchEventsLayer.onTouchEvent(event);
			updateAllLayers();
			return true;
		} else {

			// Let gesturedetector handle event
			if (gestureDetector != null)
				if (gestureDetector.onTouchEvent(event))
					// Gesture event recognized
					return true;

			// Send touch event to layers, topmost first
			for (int i = layers.size() - 1; i >= 0; i--) {
				if (layers.get(i).onTouchEvent(event)) {
					result = true;
					break;
				}
			}

			//	 Send touch event to touch handlers
			if (touchHandler != null)
				if (touchHandler.onTouchEvent(event))
					result = true;

			
			// Layers are refreshed only when a layer or the touch handler consumed the event. The
			// superclass is called as well, and either result counts as handled.
			if (result)
				updateAllLayers();

			// Return value for superclass
			boolean superResult = super.onTouchEvent(event);
			return (superResult || result) ? true : false;
		}
	}

	public void removeLayer(ILayer layer) {
		layers.remove(layer);

	}

	/**
	 * Steps 6° every 10 ms until within 6° of the target, then snaps to it; a 6° step always
	 * clears setMapRotation's 5° threshold. From 0 to 20 the steps are 6, 12, 18, then a snap to
	 * 20. When rotation is disabled, the first run jumps straight to degree.
	 */
	public void rotateSmoothlyTo(final float degree) {
		final Handler h2 = new Handler();
		h2.post(new Runnable() {

			@Override
			public void run() {

				if (isMapRotating && rotation < degree - 6) {

					setMapRotation(rotation + 6);
					h2.postDelayed(this, 10);
				} else if (isMapRotating && rotation > degree + 6) {
					setMapRotation(rotation - 6);
					h2.postDelayed(this, 10);
				} else {

					rotation = degree;
					for (ILayer layer : layers)
						layer.setRotation(rotation);

					postInvalidate();
				}

			}
		});

	}

	/**
	 * Plans up to 50 steps of at least 10 units on the longer axis. With dX 300 and dY 100 there
	 * are 30 steps of 10 and 3.33 units; with dX 2000 there are 50 steps of 40. When both
	 * distances are under 10, steps is 0 and nothing moves.
	 */
	public void scrollSmoothlyTo(final double x, final double y) {

		inScrollingMode = true;
		final Handler h = new Handler();
		// The local class named Scroller hides the imported android.widget.Scroller inside this
		// method.
		class Scroller implements Runnable {
			final int MAX_STEPS = 50;
			double metersPerStepX = 10;
			double metersPerStepY = 10;
			int steps = 0;
			int index = 0;

			public Scroller() {
				double dX = Math.abs(x - center.getCoordX());
				double dY = Math.abs(y - center.getCoordY());
				steps = (int) Math.max(dX / metersPerStepX, dY / metersPerStepY);
				steps = Math.min(steps, MAX_STEPS);
				metersPerStepX = dX / steps;
				metersPerStepY = dY / steps;
			}

			public void run() {
				if (index < steps) {
					// MoveViewport
					double coordX = center.getCoordX() < x ? center.getCoordX() + metersPerStepX
							: center.getCoordX() - metersPerStepX;
					double coordY = center.getCoordY() < y ? center.getCoordY() + metersPerStepY
							: center.getCoordY() - metersPerStepY;
					index++;
					setViewport(coordX, coordY);
					// Slower during the first 30% and the last 20% of the steps
					int delay = 5;
					if (index < steps * 0.3 || index > steps * 0.8)
						delay = 25;

					if (inScrollingMode)
						h.postDelayed(this, delay);
					else
						h.removeCallbacks(this);
				} else
					h.removeCallbacks(this);
			}
		}
		;
		h.post(new Scroller());
	}

	public void setContextMenuListener(ContextMenuListener listener) {
		this.contextMenuListener = listener;
	}

	public void setGestureDetector(GestureDetector detector) {
		gestureDetector = detector;
	}

	@Override
	public void setHasMoved(boolean hasMoved) {
		this.hasMoved = hasMoved;
	}

	public void setMapConfiguration(MapConfiguration config) {
		this.config = config;
	}

	public void setMapRotating(boolean isMapRotating) {
		this.isMapRotating = isMapRotating;
	}

	private boolean isMapRotating;

	/**
	 * Rotations that differ from the current one by 5° or less are dropped: 10 → 14 keeps 10,
	 * while 10 → 16 applies. Nothing changes while rotation is disabled.
	 */
	public void setMapRotation(float rotation) {
		if (isMapRotating) {
			float diff = Math.abs(this.rotation - rotation);

			if (diff > 5) {
				MDVLogger.v(TAG, "Rotation=" + rotation + ", diff=" + diff);
				this.rotation = rotation;
				for (ILayer layer : layers)
					layer.setRotation(rotation);

				postInvalidate();
			}
		}
	}

	/**
	 * Starting navigation mode registers this view for location updates, which arrive through
	 * onNewCurrentOdv; leaving it unregisters the view.
	 */
	public void setNavigationMode(boolean navigationMode) {
		this.navigationMode = navigationMode;
		if (navigationMode) {
			// We start location listener
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		} else {
			// Remove listener
			GlobalDataManager.getInstance().removeLocationListener(this);
		}
	}

	public void setPersistentZoomlevels(int[] localZoomlevels) {
		this.persistentZoomlevels = localZoomlevels;
		postInvalidate();
	}

	/**
	 * Passing -1 for either center coordinate sets only the scale and leaves each layer's zoom
	 * center as it was.
	 */
	@Override
	public void setScaleFactor(double scaleFactor, double centerX,
			double centerY) {
		for (ILayer layer : layers) {
			layer.setScaleFactor((float) scaleFactor);
			if (centerX != -1 && centerY != -1)
				layer.setZoomCenter((int) centerX, (int) centerY);
		}
	}

	/**
	 * Returns false and leaves the view unchanged when the point fails isValidCoordinate;
	 * otherwise it centers on a new "coord" Odv.
	 */
	public boolean setViewport(double lon, double lat) {
		if (!isValidCoordinate(lon, lat))
			return false;
		MDVLogger.d(TAG, "Set center " + lon + "," + lat);

		Odv odv = new Odv();
		odv.setCoords(lon, lat);
		odv.setType("coord");
		setViewport(odv);
		return true;
	}

	public boolean setViewport(double lon, double lat, int zoomlevel) {
		if (!isValidCoordinate(lon, lat))
			return false;
		MDVLogger.d(TAG, "Set center " + lon + "," + lat);

		Odv odv = new Odv();
		odv.setCoords(lon, lat);
		odv.setType("coord");
		setViewport(odv, zoomlevel);
		return true;
	}

	/**
	 * Stores the object itself, and later moveView calls modify it in place.
	 */
	public void setViewport(Odv odv) {
		this.center = odv;
		updateAllLayers();
		MDVLogger.d(TAG, "Viewport updated.");
	}

	public void setViewport(Odv odv, int zoomlevel) {
		this.center = odv;
		this.zoomlevel = zoomlevel;
		updateAllLayers();
		MDVLogger.d(TAG, "Viewport updated.");
	}

	/**
	 * There is no range check on the level here; asking for the current level does nothing.
	 */
	public void setZoomlevel(int zoomlevel) {
		if (getZoomlevel() != zoomlevel) {
			setViewport(center, zoomlevel);
		}
	}

	public boolean showContextMenu(Odv odv, double pixelX, double pixelY) {
		if (contextMenuListener != null)
			return contextMenuListener
					.onContextMenuShown(this, odv, pixelX, pixelY);
		return false;
	}

	public void turnRotationOff() {
		final Handler h2 = new Handler();
		h2.post(new Runnable() {

			@Override
			public void run() {

				if (isMapRotating && rotation < -6) {
					setMapRotation(rotation + 6);
					h2.postDelayed(this, 10);
				} else if (isMapRotating && rotation > 6) {
					setMapRotation(rotation - 6);
					h2.postDelayed(this, 10);
				} else {
					rotation = 0;
					for (ILayer layer : layers)
						layer.setRotation(rotation);

					isMapRotating = false;
					postInvalidate();
				}

			}
		});

	}

	public void turnRotationOn() {
		isMapRotating = true;
	}

	/**
	 * Each layer receives the center object and zoom level, then is flagged so the next heartbeat
	 * triggers a redraw.
	 */
	public void updateAllLayers() {
		for (ILayer layer : layers) {
			layer.updateViewport(center, zoomlevel);
			layer.setNeedsRepaint();
		}
	}

	/**
	 * Zooms only when the next level is configured, but always requests a redraw.
	 */
	@Override
	public void zoomIn() {
		// Do we have zoom level +1 available?
		int newZoomlevel = zoomlevel + 1;
		if (config.getZoomlevel(newZoomlevel) != null) {
			MDVLogger.v(TAG, "Zooming in...");
			setViewport(center, newZoomlevel);
			MDVLogger.d(TAG, "Zoom level is now: " + newZoomlevel);
		}
		postInvalidate();
	}

	/**
	 * Recenters on the tapped point and zooms in one level when possible. The tap is shifted 25 px
	 * up and rotated back by the map rotation, then divided by pixels per map unit. Example: view
	 * 480×800, rotation 0, 1024 px over 8192 units, tap (340, 425) gives deltaX 100, deltaY 0 and
	 * a center shift of +800 units. If the new center fails validation, neither the center nor the
	 * zoom changes.
	 */
	@Override
	public void zoomInToLocation(float x, float y) {
		// Do we have a configuration for the current zoom level?
		MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(zoomlevel);
		if (zlc != null) {
			// Transform pixel to map coordinates
			double unitsPerTileX = 1.0 * zlc.numberOfTilesX
					* zlc.tilePixelWidth / zlc.realWidth;
			double unitsPerTileY = 1.0 * zlc.numberOfTilesY
					* zlc.tilePixelHeight / zlc.realHeight;
			// Transform android coords to map coords
			int deltaX = (int) x - getWidth() / 2;
			int deltaY = (int) y - 25 - getHeight() / 2;
			int rotatedX = (int) RotatableLayer.getRotatedX(deltaX, deltaY,
					-getMapRotation());
			deltaY = (int) RotatableLayer.getRotatedY(deltaX, deltaY,
					-getMapRotation());
			deltaX = rotatedX;
			// Calculate pixel value to center map to this location
			int pixelX = getWidth() / 2 + deltaX;
			int pixelY = getHeight() / 2 + deltaY;
			deltaX = pixelX - getWidth() / 2;
			deltaY = pixelY - getHeight() / 2;
			setViewport(center.getCoordX() + deltaX * 1.0 / unitsPerTileX,
					center.getCoordY() + deltaY * 1.0 / unitsPerTileY,
					config.getZoomlevel(zoomlevel + 1) != null ? zoomlevel + 1 : zoomlevel);
		} else
			zoomIn();
	}

	/**
	 * Same mapping as zoomInToLocation, but it steps down one level when that level is configured.
	 */
	@Override
	public void zoomOutFromLocation(float x, float y) {
		// Do we have a configuration for the current zoom level?
		MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(zoomlevel);
		if (zlc != null) {
			// Transform pixel to map coordinates
			double unitsPerTileX = 1.0 * zlc.numberOfTilesX
					* zlc.tilePixelWidth / zlc.realWidth;
			double unitsPerTileY = 1.0 * zlc.numberOfTilesY
					* zlc.tilePixelHeight / zlc.realHeight;
			// Transform android coords to map coords
			int deltaX = (int) x - getWidth() / 2;
			int deltaY = (int) y - 25 - getHeight() / 2;
			int rotatedX = (int) RotatableLayer.getRotatedX(deltaX, deltaY,
					-getMapRotation());
			deltaY = (int) RotatableLayer.getRotatedY(deltaX, deltaY,
					-getMapRotation());
			deltaX = rotatedX;
			// Calculate pixel value to center map to this location
			int pixelX = getWidth() / 2 + deltaX;
			int pixelY = getHeight() / 2 + deltaY;
			deltaX = pixelX - getWidth() / 2;
			deltaY = pixelY - getHeight() / 2;
			setViewport(center.getCoordX() + deltaX * 1.0 / unitsPerTileX,
					center.getCoordY() + deltaY * 1.0 / unitsPerTileY,
					config.getZoomlevel(zoomlevel - 1) != null ? zoomlevel - 1 : zoomlevel);
		} else
			zoomOut();
	}

	@Override
	public void zoomOut() {
		// Do we have zoom level -1 available?
		int newZoomlevel = zoomlevel - 1;
		if (config.getZoomlevel(newZoomlevel) != null) {
			MDVLogger.v(TAG, "Zooming out...");
			setViewport(center, newZoomlevel);
			MDVLogger.d(TAG, "Zoom level is now: " + newZoomlevel);
		}
		postInvalidate();
	}

	/**
	 * Walks from the current level down to level 1 and takes the first level where the point lands
	 * strictly inside the view, rotated forward by the map rotation. If that is the current level,
	 * nothing changes. A lower level is applied with the center unchanged, and if no level fits,
	 * nothing happens.
	 */
	public void zoomToPoint(double x, double y) {
		if (userIsInteracting == true)
			return;
		try {
			// Calculate pixel x,y of point
			// Calculate difference to current center
			double realDeltaX = x - getCenter().getCoordX();
			double realDeltaY = y - getCenter().getCoordY();
			// from zoomlevel to 0, check if pixel are out of range
			for (int i = getZoomlevel(); i > 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(i);
				if (zlc == null)
					continue;
				// Transform map coords to android coords
				double unitsPerTileX = 1.0 * zlc.numberOfTilesX
						* zlc.tilePixelWidth / zlc.realWidth;
				double unitsPerTileY = 1.0 * zlc.numberOfTilesY
						* zlc.tilePixelHeight / zlc.realHeight;

				double deltaX = unitsPerTileX * realDeltaX;
				double deltaY = unitsPerTileY * realDeltaY;
				// Check rotation
				double rotationX = RotatableLayer.getRotatedX(deltaX, deltaY,
						getMapRotation());
				double rotationY = RotatableLayer.getRotatedY(deltaX, deltaY,
						getMapRotation());
				// Calculate pixel value
				int pixelX = (int) (getWidth() / 2 + rotationX);
				int pixelY = (int) (getHeight() / 2 + rotationY);
				boolean validX = (pixelX > 0 && pixelX < getWidth());
				boolean validY = (pixelY > 0 && pixelY < getHeight());
				boolean validPoint = validX && validY;
				MDVLogger.v(TAG, "Zooming to point: "
						+ (validPoint && i != getZoomlevel()) + " level: " + i
						+ " pixelX: " + pixelX + " pixelY" + pixelY
						+ " deltaX: " + rotationX + " deltaY: " + rotationY);
				if (validPoint && i == getZoomlevel()) {
					// Current zoom level is sufficient
					return;
				} else if (validPoint && i != getZoomlevel()) {
					// we can zoom to the smaller level
					setViewport(getCenter(), i);
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MDVLogger.e(TAG, "zoomToRoute failed", ex);
		}
	}


	/**
	 * Stopped location updates are ignored; navigation mode stays on and the view keeps its last
	 * center.
	 */
	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {
		
	}


	

	/**
	 * Set only by acquireExclusiveTouchEventLock and used only while movingRoute is true.
	 */
	private ILayer exclusiveTouchEventsLayer;

	@Override
	public void setMoving(boolean moving) {
		
	}

	private long lastTabEvent;
	/**
	 * Last Scroller offset seen by the running fling; -1 means no step has recorded one yet.
	 */
	int prevFlingX = -1;
	int prevFlingY = -1;
}
