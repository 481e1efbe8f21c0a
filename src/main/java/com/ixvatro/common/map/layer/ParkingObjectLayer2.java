/*
 * Shows parking objects as map points, but only at or above a minimum zoom level. requestPoints
 * sends a coordinate request around the map center, using the larger visible span as its radius.
 * Parking objects arrive one at a time through the live listener in onContentUpdate, where each is
 * tagged, typed and given an occupancy icon before being added. A finished response only triggers
 * a repaint. Viewport changes, the end of a move and resizing abort the request held in the shared
 * field and request again, and zooming below the threshold clears all points.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.HashMap;

public class ParkingObjectLayer2 extends PointLayer implements IHttpListener, LiveUpdateListener
{
	/**
	 * Comes from AppConfig, where -1 means "derive from the map": two below the number of zoom
	 * levels, e.g. 18 levels give 16. If config is null it stays -1, and every zoom level passes
	 * the check.
	 */
	private int minZoomlevelToShow;
	CoordRequest request;
	
	public ParkingObjectLayer2(Context context, MapConfiguration config, int updateDelay)
	{
		super(context, config, updateDelay, false, true);
		minZoomlevelToShow = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;
		if (minZoomlevelToShow == -1 && config != null)
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
	}

	protected void requestPoints()
	{
		// No request is built while the map is panning or while the center is unknown or lacks
		// valid coordinates.
		if (getCenter() == null || isMoving() || !getCenter().hasValidCoordinates())
			return;
		
		// Dividing pixels by the pixels-per-world-unit factor gives the visible span in world
		// units; e.g. 800 px at factor 0.5 is 1600.
		int distanceX = (int)(getWidth()/getFactorX());
		int distanceY = (int)(getHeight()/getFactorY());
		
		if (getZoomlevel() >= minZoomlevelToShow)
		{
			int radius = (distanceX > distanceY ? distanceX : distanceY);
			// Only one request is kept; the previous one is aborted before it is replaced.
			if (request != null)
				request.abort();
			request = new CoordRequest(getCenter(), radius, this, getContext());
			// This layer gets both the response callbacks and the live per-object updates.
			request.setLiveListener(this);
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("parkingSearchMethod", "RADIAL");
			parameters.put("parkingMinDistance", "0");
			parameters.put("parkingMaxDistance", Integer.toString(radius));
			parameters.put("parkingType", "NEARSTART");
			parameters.put("parkObjInfoRealtime", "1");
			parameters.put("parkObjInfo", "1");
			request.setAdditionalParameters(parameters);
			request.start();
		}
	}
	
	@Override
	public void updateViewport(Odv centerOdv, int zoomlevel)
	{
		if (config == null || !centerOdv.hasValidCoordinates())
			return;
		
		// These comparisons must be made before super.updateViewport, after which getZoomlevel may
		// already report the new level.
		boolean zoomedOut = getZoomlevel() > zoomlevel;
		boolean zoomedIn = getZoomlevel() < zoomlevel;
		boolean valueChanged = getZoomlevel() != zoomlevel || getCenter().getCoordX() != centerOdv.getCoordX() || getCenter().getCoordY() != centerOdv.getCoordY();
		
		super.updateViewport(centerOdv, zoomlevel);
		
		if (zoomlevel >= minZoomlevelToShow)
		{
			// On zoom-out the old points and any pending request are dropped before the wider
			// request below.
			if (zoomedOut) 
			{
				if (request != null)
				{
					request.abort();
					request = null;
				}
				
				removeAll();
			}

			// A zoom change always triggers a request, but a pan at the same level does so only at
			// zoom level 0.
			if (valueChanged && (zoomedIn || zoomedOut || zoomlevel == 0))
			{
				requestPoints();
			}
		}			
		else
		{
			if (request != null)
			{
				request.abort();
				request = null;
			}
 			removeAll();
		}
	}	

	public void refreshParkingObjects()
	{
		requestPoints();
	}

	
	/**
	 * Points are added in onContentUpdate; the finished response only marks the layer for
	 * redrawing.
	 */
	public void onResponseReceived(HttpRequest request)
	{
		setNeedsRepaint();
	}

	public void onAborted(HttpRequest request) 
	{
		
	}

	public void onContentUpdate(HttpRequest request) 
	{
	}

	/**
	 * Content that is not an Odv is ignored.
	 */
	public void onContentUpdate(Object originator, Object content)
	{
		if (content instanceof Odv)
		{
			Odv pOdv = (Odv)content;
			pOdv.getTags().add("TAG_PARKING");
			pOdv.setType("poi");
			
			// only add it, if it isn't already in the list
			if (!containsPoint(pOdv))
			{
				// Icon suffix: "" when there is no usable realtime data, otherwise "_low", "_high"
				// or "_full"; e.g. 190 occupied and 15 free give "_high".
				String free = "";
				if (pOdv.getAttributes() != null && 
				    pOdv.getAttributes().containsKey("RealtimeAvailable") && 
					pOdv.getAttributes().get("RealtimeAvailable").equals("1") && 
					pOdv.getCoordInfoDetails() != null)
				{
					double numberOfFreePlaces = pOdv.getCoordInfoDetails().realTimeInfo.freePlaces;
					double numberOfOccupiedPlaces = pOdv.getCoordInfoDetails().realTimeInfo.occupiedPlaces;
					
					if ((numberOfOccupiedPlaces == -1) || (numberOfFreePlaces == -1))
						free = "";
					else
					{
						double occupiedPercent = numberOfOccupiedPlaces * 100 / (numberOfOccupiedPlaces + numberOfFreePlaces);
						// Both counts 0 give 0/0 = NaN, which fails both comparisons and yields
						// "_full"; 50 occupied and 50 free (50%) give "_low".
						if (occupiedPercent < 90 && numberOfFreePlaces > 10)
							free = "_low";
						else if (occupiedPercent < 100 && numberOfFreePlaces > 10)
							free = "_high"; 
						else 
							free = "_full";
					}
				}
				
				// The icon name is "parking_house" plus the suffix, e.g. "parking_house_full".
				pOdv.setIcon(ImageHelper.getBitmap(getContext(), "parking_house" + free));
				addPoint(pOdv);			
			}
		}
	}

	@Override
	public void setMoving(boolean moving)
	{
		// Read before super.setMoving, so that a change from moving to still can be detected.
		boolean wasMoving = isMoving();
		super.setMoving(moving);
		// Any call, whether a move starts or ends, aborts the pending request.
		if (request != null)
		{
			request.abort();
			request = null;
		}
		
		// New points are requested only when a move ends at a high enough zoom level.
		if (wasMoving && !moving && getZoomlevel() >= minZoomlevelToShow)
		{
			requestPoints();
		}
	}

	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		// While both center coordinates are still -1, the map view is asked to update all layers
		// before points are reloaded.
		if (myMapView != null && getCenter().getCoordX() == -1 && getCenter().getCoordY() == -1)
			myMapView.updateAllLayers();
		removeAll();
		requestPoints();
	}
}
