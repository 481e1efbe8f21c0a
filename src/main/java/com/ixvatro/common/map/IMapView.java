/*
 * Declares what a map view offers its gesture code: its size, zoom level, configuration and
 * layers; panning by deltas; flinging with a velocity; zooming stepwise or about a screen point;
 * scaling during a pinch; and a moved flag with its setter.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

/**
 * The built-in map views as their touch handlers move and zoom them.
 */
public interface IMapView {
	public void fling(float velocityX, float velocityY);

	public MapConfiguration getConfig();

	public int getHeight();

	public List<RotatableLayer> getLayers();

	public int getWidth();

	public int getZoomlevel();

	public boolean hasMoved();

	public boolean isMapRotationEnabled();

	public void moveView(double dx, double dy);

	public void moveViewByPixels(double dx, double dy);

	public void postInvalidate();

	public void setHasMoved(boolean hasMoved);

	public void setMoving(boolean moving);

	public void setScaleFactor(double scaleFactor, double centerX, double centerY);

	public void zoomIn();

	public void zoomInToLocation(float x, float y);

	public void zoomOut();

	public void zoomOutFromLocation(float x, float y);
}
