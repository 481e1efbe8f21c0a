/*
 * Pans the map for a single pointer with no dead zone: each move shifts the view by the pointer's
 * displacement since the previous event and marks every layer as moving. Release clears the moving
 * flags and the previous point. A release within 250 ms of the previous one zooms in at the touch
 * point.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.ILayer;

/**
 * MapViewSingleTouchHandler
 *
 *
 */
public class MapViewSingleTouchHandler extends MapViewTouchHandler {
	private long lastTabEvent;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		IMapView currentMapView = getMapView();
		PointF previousTouchPoint = getPreviousTouchPoint();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if(System.currentTimeMillis()-lastTabEvent<250){
				currentMapView.zoomInToLocation(event.getX(), event.getY());
			}
			
			getPreviousTouchPoint().set(-1, -1);
			for (ILayer layer : currentMapView.getLayers()) {
				layer.setMoving(false);
			}
			currentMapView.hasMoved();
			currentMapView.setHasMoved(false);
			lastTabEvent = System.currentTimeMillis();
		}

		if(event.getAction()==MotionEvent.ACTION_DOWN){
			currentMapView.setHasMoved(false);
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			getMapView().setHasMoved(true);
			for (ILayer layer : currentMapView.getLayers()) {
				layer.setMoving(true);
			}
			// A previous point of -1, set on release, means the first move of a drag only records
			// the position.
			if (previousTouchPoint.x != -1 && previousTouchPoint.y != -1) {
				currentMapView.moveViewByPixels(previousTouchPoint.x - event.getX(), previousTouchPoint.y
						- event.getY());
			}
			previousTouchPoint.set(event.getX(), event.getY());
			currentMapView.postInvalidate();
		}
		return true;
	}
	

}
