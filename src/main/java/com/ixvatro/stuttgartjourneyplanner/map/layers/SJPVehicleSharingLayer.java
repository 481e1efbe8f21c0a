/*
 * Shows vehicle-sharing points on the map in two phases. First an OpareaRequest loads each
 * provider's operating areas into providerAreas, which is cached as a global value. Then
 * CoordRequests around the map centre list each enabled provider and area pair. Each returned Odv
 * is tagged, given an icon and provider links, and then either updates the shown point with the
 * same ID or is added as a new one. Requests run through the runnable r posted on handler, after
 * resizes, viewport changes and the end of a move; moving, zooming out and filter changes abort a
 * running request.
 */
package com.ixvatro.stuttgartjourneyplanner.map.layers;

import android.content.Context;
import android.os.Handler;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.OpArea;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.oparea.OpareaRequest;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SJPVehicleSharingLayer extends PointLayer implements IHttpListener, LiveUpdateListener {
        
	/**
	 * When an incoming point has exactly these coordinates, it is added with addPoint(odv, true)
	 * on the UI thread instead of plain addPoint.
	 */
	private Odv preOpenedTooltipForOdv;

	/**
	 * Provider IDs left out of point requests; setProviderFilterFromSettings replaces the whole
	 * list.
	 */
	private ArrayList<String> disabledProviders = new ArrayList<String>();
        
        private final Handler handler = new Handler();
        /**
         * Posted by startRequestTimer and onResponseReceived; stopRequestTimer removes any pending
         * post.
         */
        private final Runnable r = new Runnable() { @Override
		public void run() { requestPoints(); } };
        
        protected CoordRequest request;
        protected OpareaRequest opAreaRequest;

        protected int minZoomlevelToShow;
	
	/**
	 * Areas grouped by provider ID, kept in insertion order, so the numbered request parameters
	 * follow that order.
	 */
	protected LinkedHashMap<String, ArrayList<OpArea>> providerAreas = new LinkedHashMap<String, ArrayList<OpArea>>();
		
	public HashMap<String, ArrayList<OpArea>> getProviderAreas() {
		return providerAreas;
	}

	@SuppressWarnings("unchecked")
	public SJPVehicleSharingLayer(Context context, MapConfiguration config, int drawPriority, boolean showArrow) {
		super(context, config, drawPriority, showArrow);
		
		minZoomlevelToShow = StuttgartJourneyPlannerAppConfig.getInstance().Map_VehicleSharingLayer_MinZoomlevel;
		        
		// Reuses areas saved by an earlier layer's onResponseReceived, so the areas are not
		// fetched again.
		if (GlobalDataManager.getInstance().hasGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS")) {
			providerAreas = (LinkedHashMap<String, ArrayList<OpArea>>) GlobalDataManager.getInstance().getGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS");
		}
		
	}
	
	/**
	 * With no areas and no area request yet, only the area fetch starts; its response posts r,
	 * which calls back here for the point request. Points are requested only when the centre is
	 * valid, the map is still, areas are known and the zoom is at least minZoomlevelToShow.
	 */
	protected void requestPoints() {
		 // Get areas
        if (providerAreas.isEmpty() && opAreaRequest == null) {
                opAreaRequest = new OpareaRequest(this);
                opAreaRequest.start();
        }
        else if (getCenter() != null && !isMoving() && getCenter().hasValidCoordinates() && !providerAreas.isEmpty() && getZoomlevel() >= minZoomlevelToShow) {
                // The radius is the larger of the viewport width and height in map units. For
                // example, with a 1080 by 1920 pixel view and both factors 2, this gives 540 and
                // 960, so the radius is 960.
                int radius = (int) (getWidth()/getFactorX());
                int y_dist = (int) (getHeight()/getFactorY());
                if (radius <= y_dist) {
                        radius = y_dist;
                }
                request = new CoordRequest(getCenter().copy(),
                                radius, this, getContext());
                request.setLiveListener(this);
                request.addVehicleSharing(null);
                
                // Each accepted pair gets numbered keys starting at 1. Two areas of one enabled
                // provider give vehPId1, vehOpArId1, vehPId2 and vehOpArId2, leaving n at 3.
                int n = 1;
				for (Map.Entry<String, ArrayList<OpArea>> e : this.getProviderAreas().entrySet()) {
					for (OpArea a : e.getValue()) {
							// don't add vehicle sharing providers that are disabled by the user
							if (!disabledProviders.contains(e.getKey()) && AppConfig.getInstance().ModeSharing != null && AppConfig.getInstance().ModeSharing.get(e.getKey()) != null && AppConfig.getInstance().ModeSharing.get(e.getKey()).isEnabled()) {
								request.getAdditionalParameters().put("vehPId"+n, e.getKey());
								request.getAdditionalParameters().put("vehOpArId"+n, a.getId());
								n++;
							}
					}
				}
				
                // If no pair passed, n is still 1 and the request is built but never started.
                if (n > 1) {
                	request.start();
				}
        }
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		 if (request instanceof OpareaRequest) {
			 try {
				// Cleared first so a repeated response does not append areas twice.
				providerAreas.clear();
				for(OpArea area : ((OpareaRequest)request).getOpAreas()) {
					if (!providerAreas.containsKey(area.getProviderId())) {
						providerAreas.put(area.getProviderId(), new ArrayList<OpArea>());
					}
					
					providerAreas.get(area.getProviderId()).add(area);
				}
				
				GlobalDataManager.getInstance().saveGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS", providerAreas);
			} catch (Exception e) {
				e.printStackTrace();
			}
             // Posted even when building the map threw, so the point request still follows.
             handler.postDelayed(r, 0);
         }
	}
	
	@Override
	public void onContentUpdate(Object sender, Object content)
	{
		 // Results are dropped once the layer is hidden or the coordinate request has been
		 // aborted, set to null or has finished.
		 if (!isVisible())
             return;

         if (request != null && request.isActive() && content instanceof Odv) {
                 Odv odv = (Odv) content;
                 
                 // Without details there is no provider ID for the icon or the link lookup.
                 if (odv.getCoordInfoDetails() == null) {
                	 return;
                 }
                 
                 odv.getTags().add("TAG_VEHICLE_SHARING");
                 // The icon name is the prefix plus the provider ID, lowercased as a whole.
                 odv.setIcon(ImageHelper.getBitmap(context, ("live_map_vehicle_sharing_"+odv.getCoordInfoDetails().providerID).toLowerCase()));
                 
                 //find provider
                 if (providerAreas != null && providerAreas.containsKey(odv.getCoordInfoDetails().providerID)) {
                	 // The first area with a non-empty URL and the first with a non-empty app
                	 // supply the two attributes; the loop stops once both are found.
                	 boolean fUrlFound = false;
                	 boolean fAppFound = false;
                	 
                	 for (OpArea a : providerAreas.get(odv.getCoordInfoDetails().providerID)) {
                		 if (a.getProviderUrl() != null && !a.getProviderUrl().isEmpty() && !fUrlFound) {
                			 odv.getAttributes().put("PROVIDER_URL", a.getProviderUrl());
                			 fUrlFound = true;
                		 }
                		 
                		 if (a.getProviderApp() != null && !a.getProviderApp().isEmpty() && !fAppFound) {
                			 odv.getAttributes().put("PROVIDER_APP", a.getProviderApp());
                			 fAppFound = true;
                		 }
                		 
                		 if (fUrlFound && fAppFound) {
                			break; 
                		 }
                	 }
                 }

                 // if a point with the same ID is already shown, only update its details and position
                 for ( PointLayer.InteractablePoint ip : this.getPoints())
                 {
                         // A point with a matching ID is updated in place and the method returns,
                         // so no duplicate is added; points with a null ID never match.
                         if (ip.odv.getID() != null && ip.odv.getID().equals(odv.getID()))
                         {	
                                 ip.odv.setCoordInfoDetails(odv.getCoordInfoDetails());
                                 ip.odv.setCoords(odv.getCoordX(), odv.getCoordY());
                                 return ;
                         }
                 }

                 // preOpenedTooltipForOdv is not cleared here, so every later new point at the
                 // same coordinates also takes the addPoint(odv, true) path.
                 if (preOpenedTooltipForOdv != null){
                         // if we should open a tool tip for the current odv

                         if (odv.getCoordX() == preOpenedTooltipForOdv.getCoordX()
                                         && odv.getCoordY() == preOpenedTooltipForOdv.getCoordY())
                         {
                                 StuttgartJourneyPlannerMainActivity.context.runOnUiThread(new Runnable()
                                 {
                                         @Override
                                         public void run() {
                                                 addPoint(odv, true);

                                         }
                                 });
                         }
                         else
                         {
                                 addPoint(odv);
                         }

                 }
                 else
                 {
                         addPoint(odv);
                 }
         }
	}
	
	@Override
	public void setMoving(boolean isMoving)
	{
		// Read before super.setMoving changes it, so the check below can detect the change from
		// moving to still.
		boolean moved = isMoving();
        super.setMoving(isMoving);

        // Any change of the moving state aborts the running request, because its centre and radius
        // no longer fit the view.
        if (request != null){
                request.abort();
                request = null;
        }

        // A new fetch starts only when the map has just stopped moving at a high enough zoom.
        if (moved && !isMoving && getZoomlevel() >= minZoomlevelToShow) {
                requestPoints();
        }
	}
	
	@Override
	public void setSize(int w, int h) {
            super.setSize(w, h);
            // The first request after a resize waits 200 ms.
            startRequestTimer(200);
    }

	public void setProviderFilterFromSettings(ArrayList<String> disabledProviders) {
		this.disabledProviders = disabledProviders;

		if (request != null) {
			request.abort();
			request = null;
		}

		// Shown points are cleared so points of newly disabled providers vanish before the new
		// fetch.
		this.removeAll();
        this.requestPoints();
	}
	
	private void startRequestTimer(long dueTime) {
		handler.postDelayed(r, dueTime);
    }
	
	public void stopRequestTimer() {
		// Points are cleared only while the layer is visible; the pending post is removed in
		// either case.
		if (this.isVisible()){
	    	 this.removeAll();
	     }
		handler.removeCallbacks(r);
	 }

	public void setPreOpenedTooltipForOdv(Odv odv) {
		this.preOpenedTooltipForOdv = odv;
	}
	
	@Override
	public void updateViewport(Odv odv, int iZoom) {
        if (config != null && odv.hasValidCoordinates()) {

            // These flags compare the current zoom and centre with the requested ones before
            // super.updateViewport receives the new values.
            boolean zoomOut = getZoomlevel() > iZoom;
            boolean positionChanged = (getZoomlevel() != iZoom
                    || getCenter().getCoordX() != odv.getCoordX()
                    || getCenter().getCoordY() != odv.getCoordY());
            
            boolean zoomChanged = getZoomlevel() != iZoom;
            
            super.updateViewport(odv, iZoom);

            if (iZoom >= minZoomlevelToShow) {
                    // When zooming out at or above the minimum zoom, shown points are removed; a
                    // running request is also aborted and its pending post removed.
                    if (zoomOut && zoomChanged) {
                        if (request != null && zoomOut) {
                                request.abort();
                                request = null;
                                this.stopRequestTimer();
                                removeAll();
                        }
                            removeAll();
                    }

                    // Schedules an immediate request when the view changed or nothing is shown.
                    if (positionChanged || getPoints().size() == 0) {
                            startRequestTimer(0);
                    }
            } else {
            	// Below the minimum zoom, any running request is aborted and all points are
            	// removed.
            	if (request != null) {
    				request.abort();
    				request = null;
    				this.stopRequestTimer();
    			}
            	removeAll();
            }
        }
}
	
}
