package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Point layer filled by coord requests around the map center. Found points arrive one by one
 * through the live listener, not in onResponseReceived.
 */
public class SurroundingPointsLayer extends PointLayer implements IHttpListener, LiveUpdateListener
{	
	/**
	 * POI hierarchies added to the requests or null
	 */
	protected String poiHierarchies = null;
	
	/**
	 * Coord Request which is currently being processed or null
	 */
	private CoordRequest request = null;
	
	/**
	 * Flag which indicates if stops should be queried for
	 */
	protected boolean showStops = true;
	
	
	/**
	 * Unique IDs of all coord requests sent for this layer
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
		
	/**
	 * A list of allowed stop major mots or null if all stops should be shown on the map
	 */
	protected ArrayList<Integer> shownStopMajorMots = null;
	
	/**
	 * String which defines how POIs are classified	
	 */
	protected String poiDrawClasses;

	/**
	 * Assigned only in the constructor. When it is null or empty, requests get no GIS_POINT
	 * filter.
	 */
	private final String gisPointDrawClasses;

	/**
	 * Defines from which zoomlevel contents of the surrounding layer should be displayed
	 */
	protected int minZoomlevelToShow;
	
	/**
	 * Defines from which zoomlevel on POIs are displayed
	 * Normally this will be same as minZoomlevelToShow, 
	 * but it could be higher if you'd like to show POIs 
	 * just like below a threshold but display stops for example completely.
	 */
	protected int minZoomlevelToShowPOIs;
	
	/**
	 * Defines from which zoomlevel on bus points are displayed
	 */
	protected int minZoomlevelToShowBusPoints;
	
	/**
	 * Holds references to all stops with custom icons
	 */
	protected HashMap<String, String> stopsWithCustomIcon;
	
	public SurroundingPointsLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisDrawClasses, int maxEntries, boolean turnable)
	{
		super(context, config, maxEntries, turnable);
		
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisDrawClasses;
		
		// Set minimum zoomlevel from config or two below the number of zoomlevels
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel != -1 ? AppConfig.getInstance().Map_Surroundings_MinZoomlevel : config.getNumberOfZoomlevels() - 2; 
		
		// A config value of -1 falls back to minZoomlevelToShow, so this must be set after that
		// field.
		minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel  != -1 ? AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel  : minZoomlevelToShow;
	
		// Every zoomlevel is >= -1, so requestPoints also checks for -1 explicitly. Without that
		// check BUS_POINT would always replace STOP.
		minZoomlevelToShowBusPoints = AppConfig.getInstance().Map_Surroundings_BusPoint_MinZoomlevel; // Note, that bus points are only shown, if minZoomlevelToShowBusPoints saved in config is not -1!
	}
	
	/**
	 * Returns a list of allowed stop major mots or null if all stops are shown on the map
	 * @return
	 */
	public ArrayList<Integer> getShownStopMajorMots()
	{
		return shownStopMajorMots;
	}
	
	@Override
	public void onAborted(HttpRequest sender)
    {
    	Log.d("SurroundingPointsLayer", "Aborted!");
    }

	@Override
	public void onContentUpdate(HttpRequest sender)
	{
		//do nothing
	}
	
	/**
	 * Handles a content update for a single viewport item
	 */
	@Override
	public void onContentUpdate(Object orgRequest, Object sender) 
	{		
		// Updates that arrive while hidden or after the request was aborted or replaced are
		// dropped.
		if(!isVisible())
			return;
		
		
		//request is still active?
		if(request == null || !request.isActive())
			return;
		
		//check if object is of type Odv
		if(sender instanceof Odv)
		{
			Odv odv = (Odv) sender;
			
			// Points already on the layer are skipped, so repeated updates for the same Odv never
			// add it twice.
			if(!containsPoint(odv))
			{
				//add point to layer?
				if("stop".equals(odv.getType()))
				{
					// A null list accepts every major mot. Only stops are filtered; other types
					// are added unconditionally below.
					if(shownStopMajorMots == null || shownStopMajorMots.contains(odv.getMajorMot()))
					{
						//check if there is a custom icon for this stop
						//if so set this custom bitmap
						if(stopsWithCustomIcon != null && stopsWithCustomIcon.containsKey(odv.getID()))
							odv.setIcon(ImageHelper.getBitmap(context,stopsWithCustomIcon.get(odv.getID())));
						
						// The custom icon is set before adding, so stops added before
						// setStopsWithCustomIcon keep their default icon.
						addPoint(odv);
					}
				}else
					addPoint(odv);
			}			
		}
	}
	
	/**
	 * Handles a filled response within active nearstop request
	 * @param sender Associated request object
	 */
	@Override
	public void onResponseReceived(HttpRequest sender) 
	{
		MDVLogger.v("SorroundingPointsLayer", "Found " + ((CoordRequest)sender).getFoundMatches().size() + " points. Size of existing points: " + getPoints().size());
		((CoordRequest) sender).resetResponseHandler();
	}
	
	/**
	 * Pulls all surrounding points from the server
	 */
	protected void requestPoints()
	{
		//center not set?
		if(getCenter() == null || isMoving())
		{
			// No request while the center is unknown or the map is moving. setMoving requests
			// again once movement stops.
			return;
		}
		else
		{	
			// Viewport size divided by this layer's X and Y factors.
			int centerWidthWithoutPadding = (int) (this.getWidth() / getFactorX());
			int centerHeightWithoutPadding = (int) (this.getHeight() / getFactorY());
			
			{
				// only do request, if zoomlevel is OK
				if (getZoomlevel() >= minZoomlevelToShow)
				{
					// The larger side is used so the request covers the whole rectangle. For
					// example, 800 by 480 gives 800.
					int size = centerWidthWithoutPadding > centerHeightWithoutPadding ? centerWidthWithoutPadding : centerHeightWithoutPadding;
					
					//create corresponding coord request
					request = generateRequest(getCenter(), size);
	
					// only show stops on map, if checker is set AND if allowed at this zoomlevel
					if (showStops && this.getZoomlevel() >= minZoomlevelToShowBusPoints
							&& minZoomlevelToShowBusPoints != -1)
						request.addFilter("BUS_POINT");
					else if (showStops)
						request.addFilter("STOP");

					
					//If zoomlevel is not reached no additional POI infos need to be requested
					int zoomedInLevel = getZoomlevel();
					int conditionZoom = minZoomlevelToShowPOIs;
					
					if(zoomedInLevel >= conditionZoom)
					{
						// POI point and area filters are added only for a non-empty draw class
						// string and only at or above minZoomlevelToShowPOIs.
						if(poiDrawClasses != null && poiDrawClasses.length() > 0)
						{
							//Use the same drawclass string to 
							//filter for areas as for showing points
							request.addFilter("POI_POINT", poiDrawClasses); 
				    		request.addFilter("POI_AREA", poiDrawClasses);
						}
						
						//GIS points
						if(gisPointDrawClasses != null && gisPointDrawClasses.length() > 0){
							// The configured excluded layers are passed together with the GIS draw
							// classes.
							String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
							request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);
						}
						
						//only add hierarchy if #poiHierarchies has content
						if(poiHierarchies != null && poiHierarchies.length() > 0)
						{
							// Hierarchies are added for both POI types, matching the two filters
							// above.
							request.addHierarchy("POI_POINT", poiHierarchies);
							request.addHierarchy("POI_AREA", poiHierarchies);
						}	
					}
					
					// Not bound to the POI zoomlevel. It needs poiHierarchies to contain the
					// configured string as a substring.
					String callABikeHierarchies = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
			        if(callABikeHierarchies != null && poiHierarchies != null && poiHierarchies.contains(callABikeHierarchies))
			        {
		                // Add filter for Call a Bike points
		                request.addFilter("CALL_A_BIKE");
			        }
			        
	
					// store request ID
					synchronized (requestIDs)
					{
						// The ID is recorded before start so setVisible(false) can cancel it. The
						// buffer was created with capacity 100.
						requestIDs.add(request.getRequestID());
					}
					request.start();	
					
				}
			}			
		}		
	}
	
	/**
	 * Generates the request which is used to request surrounding points
	 * @return
	 */
	protected CoordRequest generateRequest(Odv center, int size)
	{
		// create corresponding coord request
		CoordRequest request = new CoordRequest(center, size, this,getContext());
		// The server is asked for at most 500 objects per request.
		request.setMaxObjectNum(500);
		// The live listener is this layer, so each found Odv reaches onContentUpdate(Object,
		// Object).
		request.setLiveListener(this);
		return request;
	}
	
	@Override
	public void setMoving(boolean moving)
	{
		// Read before super.setMoving, which changes what isMoving returns.
		boolean oldValue = isMoving();
				
		super.setMoving(moving);
		
		// stop capturing data, if the map is moving
		if (request != null)
		{
			// Any running request is aborted on every call, both when movement starts and when it
			// stops.
			request.abort();
			request = null;
		}
		//request points, if the movement has been stopped and the map zoomlevel is high enough
		if (oldValue && !moving && getZoomlevel() >= minZoomlevelToShow)
			requestPoints();
	}
	
	
	/**
	 * Refreshs the layer with a new set of POI classes
	 * @param poiDrawClasses String defining which POI classes to show
	 * @param requestStops Flag which indicates if stops should be requested as well
	 */
	public void setPoiDrawClasses(String poiDrawClasses, boolean requestStops)
	{
		this.showStops = requestStops;
		
		// Points of the old draw classes are removed before the new request, so the two sets never
		// mix.
		removeAll();
		this.poiDrawClasses = poiDrawClasses;	
		
		if (getZoomlevel() >= minZoomlevelToShow)
		{
			requestPoints();
			setNeedsRepaint(true);
		}
	}
	
	/**
	 * Updates the list of qualified POI HiearChy
	 * @param POIHierarchies A String representing a list of allowed POI Hierarchies
	 * @param requestStops Flag which indicates if stops should be requested as well
	 */
	public void setPOIHierarchies(String POIHierarchies, boolean requestStops)
	{
		this.showStops = requestStops;
		
		// Existing points are cleared so only points matching the new hierarchies remain.
		removeAll();
		this.poiHierarchies = POIHierarchies;	
		
		if (getZoomlevel() >= minZoomlevelToShow)
		{
			requestPoints();
			setNeedsRepaint(true);
		}
	}
	
	
	/**
	 * Sets a list of stop major mots which are shown on the map. 
	 * All stop points with a different major mot will not be shown!
	 * @param lShownMajorMots List of allowed major mots or null if all stops should be shown
	 */
	public void setShownStopMajorMots(ArrayList<Integer> lShownMajorMots)
	{
		// The list is kept by reference and checked in onContentUpdate. Points already on the
		// layer are not filtered again.
		shownStopMajorMots = lShownMajorMots;
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.map.layer.Layer#setSize(int, int)
	 */
	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		
		// A new size changes the request extent, so points are requested again.
		requestPoints();
	}
	
	/**
	 * Sets a list of all stop points which have a custom icon assigned to them
	 * Caution: Use setStopsWithCustomIcon _before_ any stops will be loaded!
	 * @param lStopsWithCustomIcon
	 */
	public void setStopsWithCustomIcon(HashMap<String, String> lStopsWithCustomIcon)
	{
		stopsWithCustomIcon = lStopsWithCustomIcon;
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.map.layer.Layer#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		
		// Hiding cancels every recorded request ID. The request field itself is left untouched.
		if (!visible)
		{
			// abort all current requests
			for (Long requestID : requestIDs)
				HttpRequestManager.getInstance().cancelRequest(requestID);
		}
	}
	
	@Override
	public void updateViewport(Odv center, int zoomlevel)
	{
		if (config == null)
			return;
		
		// The zoom and center comparisons must be taken before super.updateViewport overwrites
		// them.
		boolean zoomedOut = getZoomlevel() > zoomlevel;
		boolean centerChanged = getZoomlevel() != zoomlevel || getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY();
		boolean zoomlevelChanged = getZoomlevel() != zoomlevel;

		super.updateViewport(center, zoomlevel);	
		
		//request points if needed
		if (zoomlevel >= minZoomlevelToShow)
		{
			//delete all found points or bus stops when zooming out or 
			//just before the zoomlevel change to bus_Points
			if ((zoomlevel == minZoomlevelToShowBusPoints || zoomedOut) && zoomlevelChanged)
			{
				// Reaching the bus point zoomlevel clears the points but keeps the running
				// request. Only zooming out aborts it.
				if (request != null && zoomedOut)
				{
					request.abort();
					request = null;
				}
				
				removeAll();
			}
			
			// Pure repaint calls with an unchanged viewport do not send new requests.
			if (centerChanged)
				requestPoints();
		}
		else
		{
			// abort any current activity and clear points
			if (request != null)
			{
				// Below the minimum zoomlevel nothing is shown, so the request is aborted and all
				// points are dropped.
				request.abort();
				request = null;
			}
			
			removeAll();			
		}	
	}
	
	/**
	 * Resets any current request to allow later points requestions
	 */
	public void resetRequest()
	{
		// Does nothing when no request is running.
		if (request ==null)
			return;
		
		request.abort();
		request.resetResponseHandler();
		request = null;
	}

}
