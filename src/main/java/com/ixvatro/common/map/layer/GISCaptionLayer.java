/*
 * Labels points of interest around the map center by drawing their names as text. On each viewport
 * update at or above a minimum zoom level, it starts a CoordRequest for stops, and for GIS points
 * if draw classes are configured, within a radius that covers the visible area. Matches arrive one
 * by one through the live listener and are added if they are not already present. Below that zoom
 * level the pending request is aborted and the points are cleared, and any change in movement also
 * aborts the request.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

public class GISCaptionLayer extends PointLayer implements IHttpListener, LiveUpdateListener
{
	
// --------------------------------------------------------------------------------------------	
// local attributes
// --------------------------------------------------------------------------------------------	

	private final String poiDrawClasses;
	private final String gisPointDrawClasses;
	private CoordRequest request = null;
	private final Paint paint;
	private int minZoomlevelToShow;

// --------------------------------------------------------------------------------------------	
// constructor 
// --------------------------------------------------------------------------------------------	

	public GISCaptionLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisPointDrawClasses, int layerID)
	{
		super(context, config, layerID, false);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
		// A configured value of -1 makes the level depend on the map: two below its number of zoom
		// levels, so 16 for a map with 18 levels.
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		if(minZoomlevelToShow == -1)
		{
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
		}
		
		paint =  new Paint();
		// Dark grey text of size 14 with a 3-pixel white shadow behind it.
		paint.setTextSize(14);
		paint.setColor(Color.DKGRAY);
		paint.setShadowLayer(3, 0, 0, Color.WHITE);

	}

// --------------------------------------------------------------------------------------------	
// public interface
// --------------------------------------------------------------------------------------------	
	
	@Override
	public void drawLayer(Canvas canvas)
	{
		long start = System.currentTimeMillis();
		// The size comes from the canvas clip rectangle, not from the layer size.
		int height = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
		int width = canvas.getClipBounds().right - canvas.getClipBounds().left;
		
		// Holds the lock on the point list for the whole loop, so other code that locks the same
		// list waits until drawing is done.
		synchronized(getPoints())
		{
			for (InteractablePoint p : getPoints())
			{
				Odv poi = p.odv;
				double coordX = poi.getCoordX() - getCenter().getCoordX();
				double coordY = poi.getCoordY() - getCenter().getCoordY();
	
				coordX *= getFactorX();
				coordY *= getFactorY();
				double rotatedX = getRotatedX(coordX, coordY, getRotation());
				double rotatedY = getRotatedY(coordX, coordY, getRotation());
	
				// The screen position is the offset from the center, scaled by the factors,
				// rotated, then shifted to the middle of the view. It is stored on the point.
				p.pixelX = (int) (width / 2 + rotatedX);
				p.pixelY = (int) (height / 2 + rotatedY);
	
				int x;
				int y;
				
				int textWidth = (int)paint.measureText(poi.getName());
				
				// The name is centered horizontally on the point, and its baseline is at the
				// point's y.
				x = p.pixelX - textWidth / 2; 
				y = p.pixelY;
	
				canvas.drawText(poi.getName(), x, y, paint);
			}
		}
		
		setNeedsRepaint(false);
		long duration = System.currentTimeMillis() - start;
		Log.v("GISCaptionLayer", "draw() took " + duration  + "ms.");
	}
	
	@Override
	public void drawTooltips(Canvas canvas)
	{
		
	}
	
	@Override
	public void onContentUpdate(Object sender, Object result)
	{
		// Live results that are not Odv objects are ignored, and points already present are not
		// added again.
		if(result instanceof Odv)
		{
			Odv poi = (Odv)result;
			if(!containsPoint(poi))
			{
				addPoint(poi);
			}
		}
	}

	@Override
	public void onAborted(HttpRequest host)
	{
		
	}

	@Override
	public void onContentUpdate(HttpRequest host)
	{
		
	}

	@Override
	public void onResponseReceived(HttpRequest host)
	{
		CoordRequest request = (CoordRequest)host;
		// Only logs the number of matches; the points themselves come in through the live
		// listener.
		Log.d("GISCaptionsLayer", "Found " + request.getFoundMatches().size() + " points.");
	}

	protected void requestCaptions()
	{
		// No request is made while the map moves or when there is no center, and stopping movement
		// alone does not start one here.
		if (getCenter() == null || isMoving())
		{
			return;
		}
		
		// Converts the view size from pixels to map units. For example, 800 pixels at 0.5 pixels
		// per unit is 1600 units, and the larger of width and height becomes the search radius.
		int mapWidth = (int)(getWidth() / getFactorX());
		int mapHeight = (int)(getHeight() / getFactorY());

		int searchRadius = mapWidth > mapHeight ? mapWidth : mapHeight;
	
		request = new CoordRequest(getCenter(), searchRadius, this, getContext());
		request.setLiveListener(this);
		// Stops are always requested. GIS points are requested only when draw classes are
		// configured, and the configured excluded layers are passed along with them.
		request.addFilter("STOP");
		if(gisPointDrawClasses != null && gisPointDrawClasses.length() > 0)
		{
			String localExceptions = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
			request.addFilter("GIS_POINT", gisPointDrawClasses, localExceptions);
		}

		request.start();
	}

	@Override
	public void setMoving(boolean moving)
	{
		super.setMoving(moving);
		// A running request is aborted on every call, whether movement starts or stops.
		if(request != null)
		{
			request.abort();
		}
	}

	@Override
	public void updateViewport(Odv newCenter, int zoomlevel)
	{
		super.updateViewport(newCenter, zoomlevel);
		if(zoomlevel >= minZoomlevelToShow)
		{
			requestCaptions();
		}
		else
		{
			if(request != null)
			{
				request.abort();
			}
			removeAll();
		}
	}
	
}
