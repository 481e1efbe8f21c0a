/*
 * Abstract base for map layers that holds shared display state: visibility, zoom-level bounds, a
 * repaint flag, rotation, rotation and zoom centers, scale factor, screen size and map
 * configuration. Subclasses supply the center, size and per-axis pixels-per-world-unit factors.
 * From these, the class converts between world and screen coordinates around the screen center.
 * setMapConfig stores a new configuration, flags a repaint and then calls the subclass hook
 * onNewMapConfig.
 */
package com.ixvatro.common.map.layer;

import android.view.KeyEvent;

import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public abstract class RotatableLayer implements ILayer
{

	/**
	 * The constructor seeds this with level 0, and the getter returns this same list, so callers
	 * can change it.
	 */
	private final ArrayList<Integer> availableLevels = new ArrayList<Integer>();
	private boolean hasIndoorLevels = false;
	private boolean isVisible = true;
	/**
	 * The MAX_VALUE and MIN_VALUE defaults leave the layer unbounded by zoom level.
	 */
	private int maxVisibleZoomlevel = Integer.MAX_VALUE;
	private int minVisibleZoomlevel = Integer.MIN_VALUE;
	/**
	 * Starts true, so the first frame is drawn.
	 */
	private boolean needsRepaint = true;
	private float rotation;
	protected float scaleFactor = -1;
	protected int rotationCenterX = 0;
	protected int rotationCenterY = 0;
	protected int zoomCenterX = 0;
	protected int zoomCenterY = 0;
	protected int viewScreenWidth = 0;
	protected int viewScreenHeight = 0;
	protected MapConfiguration config;
	

	public abstract Odv getCenter();

	protected abstract double getFactorX();

	protected abstract double getFactorY();
	public abstract int getHeight();
	public abstract int getWidth();
	
	public static double getRotatedX(double x, double y, float rotationDegree)
	{
		// The degrees are negated and turned into radians, so the rotation goes against the usual
		// counterclockwise sense; e.g. (1, 0) at 90 degrees gives x ≈ 0 and, in getRotatedY, y =
		// -1.
		double rotationAngle = (float) (-rotationDegree * Math.PI / 180);
		return x * Math.cos(rotationAngle) - y * Math.sin(rotationAngle); 
	}
	
	public static double getRotatedY(double x, double y, float rotationDegree)
	{
		double rotationAngle = (float) (-rotationDegree * Math.PI / 180);
		return x * Math.sin(rotationAngle) + y * Math.cos(rotationAngle);
	}

	public RotatableLayer(MapConfiguration config)
	{
		this.config = config;
		availableLevels.add(0);
	}

	public ArrayList<Integer> getAvailableLevels()
	{
		return availableLevels;
	}

	public int getMaxVisibleZoomlevel()
	{
		return maxVisibleZoomlevel;
	}

	public int getMinVisibleZoomlevel()
	{
		return minVisibleZoomlevel;
	}

	/**
	 * @return the rotation
	 */
	protected float getRotation()
	{
		return rotation;
	}
	
	public boolean hasIndoorLevels()
	{
		return hasIndoorLevels;
	}

	public boolean isVisible()
	{
		return isVisible;
	}
	
	public boolean needsRepaint()
	{
		return needsRepaint;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	public void setHasIndoorLevels(boolean hasIndoorLevels)
	{
		this.hasIndoorLevels = hasIndoorLevels;
	}

	/**
	 * The config is stored before the hook runs, so onNewMapConfig sees the new one.
	 */
	public void setMapConfig(MapConfiguration config)
	{
		this.config = config;
		needsRepaint = true;
		onNewMapConfig();
	}

	public void setMaxVisibleZoomlevel(int maxZoomlevel)
	{
		maxVisibleZoomlevel = maxZoomlevel;
	}
	
	public void setMinVisibleZoomlevel(int minZoomlevel)
	{
		minVisibleZoomlevel = minZoomlevel;
	}

	public void setNeedsRepaint()
	{
		needsRepaint = true;
	}

	protected void setNeedsRepaint(boolean flag)
	{
		needsRepaint = flag;
	}

	public void setRotation(float rotationDegree)
	{
		rotation = rotationDegree;
	}

	public void setRotationCenter(int x, int y)
	{
		rotationCenterX = x;
		rotationCenterY = y;
	}

	public void setZoomCenter(int x, int y)
	{
		zoomCenterX = x;
		zoomCenterY = y;
	}

	public void setScaleFactor(float factor)
	{
		scaleFactor = factor;
	}
	
	public void setSize(int width, int height)
	{
		viewScreenWidth = width;
		viewScreenHeight = height;
	}

	public void setVisible(boolean visible)
	{
		isVisible = visible;
	}

	/**
	 * The center maps to mid-screen; e.g. width 800, factor 0.5 and a point 100 units right of
	 * center give 400 + 50 = 450. Rotation is not applied.
	 */
	protected int toPixelX(double x)
	{
		double diffX = (x - getCenter().getCoordX()) * getFactorX();
		return (int) (getWidth() / 2 + diffX);
	}

	protected int toPixelY(double y)
	{
		double diffY = (y - getCenter().getCoordY()) * getFactorY();
		return (int) (getHeight() / 2 + diffY);
	}

	/**
	 * Inverse of toPixelX; e.g. 450 on an 800-wide screen at factor 0.5 gives center + 100.
	 */
	protected double toWorldX(int x)
	{
		double diffX = (x - getWidth() / 2) / getFactorX();
		return getCenter().getCoordX() + diffX;
	}

	protected double toWorldY(int y)
	{
		double diffY = (y - getHeight() / 2) / getFactorY();
		return getCenter().getCoordY() + diffY;
	}
	
	public void resetCanvas()
	{
	}

	public void setTooltipListener(TooltipListener listener)
	{	
	}
	

	/**
	 * Called from setMapConfig after the new config is stored.
	 */
	abstract void onNewMapConfig();

}
