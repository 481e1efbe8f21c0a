/*
 * Turns touch events into map panning, flinging and zooming. Single-pointer moves pan the map once
 * they pass a 10-pixel dead zone. A release within 250 ms of the previous release zooms in at the
 * touch point, and a fast enough release starts a fling. Two-pointer moves adjust a live scale
 * factor about the midpoint where the pinch began; on release this factor becomes one discrete
 * zoom step about a derived centre, and the live scale is cleared. Touch distance, zoom centre and
 * scale persist across events and are reset on down or up.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;

/**
 * MapViewMultiTouchHandler
 *
 * 
 */
public class MapViewMultiTouchHandler extends MapViewTouchHandler {
	/**
	 * Time of the last ACTION_UP, used to detect a double tap.
	 */
	private long lastTabEvent;
	/**
	 * Pointer distance at the last baseline; 0 means no baseline yet, and it is reset on release.
	 */
	private double touchDistance;
	/**
	 * -1 marks the pinch centre as unset; it is fixed at the first two-pointer move of a gesture.
	 */
	private double zoomCenterX = -1;
	private double zoomCenterY = -1;
	VelocityTracker velocityTracker = null;
	float currentScaleFactor = 1f;
	/**
	 * Cleared by a pinch move and set again on release, so a finger left down after a pinch does
	 * not pan the map.
	 */
	private boolean fingerRemovedFromDisplaySinceLastZoom = true;
	
	/**
	 * Steps the zoom once each time the pointer distance changes by more than 100 pixels from the
	 * baseline, e.g. baseline 300 shrinking to 190 zooms out and rebases at 190; the first call
	 * only sets the baseline.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event){
		int xP1 = (int) event.getX(0);
		int yP1 = (int) event.getY(0);
		int xP2 = (int) event.getX(1);
		int yP2 = (int) event.getY(1);

		double newTouchDistance = Math.sqrt((xP1 - xP2) * (xP1 - xP2) + (yP1 - yP2) * (yP1 - yP2));

		if (touchDistance != 0) {
			if (touchDistance - newTouchDistance > 100) {
				getMapView().zoomOut();
				touchDistance = newTouchDistance;

			} else if (touchDistance - newTouchDistance < -100) {
				getMapView().zoomIn();
				touchDistance = newTouchDistance;
			}
		} else {
			touchDistance = newTouchDistance;
		}
	}

	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Each gesture gets a fresh tracker, and the previous one is recycled first.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(velocityTracker!=null){
				velocityTracker.recycle();
			}
			velocityTracker = VelocityTracker.obtain();
		}
		if(velocityTracker!=null){
			velocityTracker.addMovement(event);
		}
		
		IMapView currentMapView = getMapView();
		PointF previousTouchPoint = getPreviousTouchPoint();
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			currentMapView.setHasMoved(false);
			currentScaleFactor = 1f;
		}
		
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if(System.currentTimeMillis()-lastTabEvent<250){
				currentMapView.zoomInToLocation(event.getX(), event.getY());
			}

			getPreviousTouchPoint().set(-1, -1);
			currentMapView.setMoving(false);
			currentMapView.hasMoved();
			currentMapView.setHasMoved(false);
			touchDistance = 0;
			lastTabEvent = System.currentTimeMillis();
			if(velocityTracker!=null){
				// Velocities are in pixels per second and capped at 1000; a fling starts if either
				// axis exceeds 600.
				velocityTracker.computeCurrentVelocity(1000, 1000);
				final float xVelocity = velocityTracker.getXVelocity();
				final float yVelocity = velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				
				Log.v("MapViewMultiTouchHandler","x,y "+xVelocity+","+yVelocity);
				
				if(Math.abs(xVelocity)>600 ||Math.abs(yVelocity)>600){
					currentMapView.fling(xVelocity,yVelocity);
					Log.v("MapViewMultiTouchHandler","FLING velocity x,y "+xVelocity+","+yVelocity);
				}
				
			}
			
			// Maps the screen centre through the inverse of the preview scale about the pinch
			// centre, e.g. centre 500, zoomCenterX 300, factor 2 gives 300 + 200/2 = 400. Only a
			// factor above 1.3 or below 0.7 zooms; anything in between just snaps back.
			if(currentScaleFactor != 1){
				double cX = currentMapView.getWidth()/2;
				double cY = currentMapView.getHeight()/2;
				cX = zoomCenterX + (cX - zoomCenterX)/currentScaleFactor;
				cY = zoomCenterY + (cY - zoomCenterY)/currentScaleFactor;
				if(currentScaleFactor > 1.3){
					currentMapView.zoomInToLocation((float) cX, (float) cY);
				}
				if(currentScaleFactor < 0.7){
					currentMapView.zoomOutFromLocation((float) cX, (float) cY);
				}
			}			
			zoomCenterX = -1;
			zoomCenterY = -1;
			// A scale factor of -1 clears the live preview.
			this.getMapView().setScaleFactor(-1, zoomCenterX, zoomCenterY);
			fingerRemovedFromDisplaySinceLastZoom = true;
		}

		
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int count = event.getPointerCount();
			if (count == 2) {
				scalingDuringZoomGesture(event);
				fingerRemovedFromDisplaySinceLastZoom = false;
			} else if(fingerRemovedFromDisplaySinceLastZoom){
				// A previous point of -1, set on release, means there is nothing to pan from yet,
				// so only the position is stored.
				if (previousTouchPoint.x != -1 && previousTouchPoint.y != -1) {
					double dx = previousTouchPoint.x - event.getX();
					double dy = previousTouchPoint.y - event.getY();
					// Jitter compensation
					if (!(dx <= 10 && dx >= -10 && dy <= 10 && dy >= -10)) {
						getMapView().setHasMoved(true);
						getMapView().setMoving(true);
						currentMapView.moveViewByPixels(dx, dy);
					} else {
						// Returning here keeps the old previous point, so small moves add up until
						// they exceed 10 pixels.
						return true;
					}
				}
				previousTouchPoint.set(event.getX(), event.getY());
				currentMapView.postInvalidate();
			}
		}

		return true;
	}
	
	protected void scalingDuringZoomGesture(MotionEvent event){
		int xP1 = (int) event.getX(0);
		int yP1 = (int) event.getY(0);
		int xP2 = (int) event.getX(1);
		int yP2 = (int) event.getY(1);

		double newTouchDistance = Math.sqrt((xP1 - xP2) * (xP1 - xP2) + (yP1 - yP2) * (yP1 - yP2));

		if (zoomCenterX == -1 && zoomCenterY == -1) {
			zoomCenterX = (xP1 + xP2) / 2;
			zoomCenterY = (yP1 + yP2) / 2;
		}

		if (touchDistance != 0) {
			
			// Each pixel of distance change moves the factor by 0.0025, e.g. spreading from 200 to
			// 240 adds 0.1; the result is then clamped to the range 0.5 to 2.
			currentScaleFactor -= (touchDistance - newTouchDistance) * 0.0025;
			touchDistance = newTouchDistance;
			if (currentScaleFactor > 2) {
				currentScaleFactor = 2;
			}
			if (currentScaleFactor < 0.5) {
				currentScaleFactor = 0.5f;
			}
			getMapView().setScaleFactor(currentScaleFactor, zoomCenterX, zoomCenterY);
			if (touchDistance - newTouchDistance > 100) {
				touchDistance = newTouchDistance;
			} else if (touchDistance - newTouchDistance < -100) {
				touchDistance = newTouchDistance;
			}
		} else {
			touchDistance = newTouchDistance;
		}
	}

}
