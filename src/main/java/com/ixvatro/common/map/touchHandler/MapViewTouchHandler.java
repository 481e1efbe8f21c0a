package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;

/**
 * Turns the touch events of a map view into moves and zooms of that view. The previous touch point
 * is (-1, -1) while no finger has moved since the last UP.
 */
public abstract class MapViewTouchHandler {
	private IMapView mapView;
	private final PointF previousTouchPoint = new PointF(-1, -1);

	public abstract boolean onTouchEvent(MotionEvent event);

	public IMapView getMapView() {
		return mapView;
	}

	public PointF getPreviousTouchPoint() {
		return previousTouchPoint;
	}

	public void setMapView(IMapView mapView) {
		this.mapView = mapView;
	}
}
