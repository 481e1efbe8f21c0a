/*
 * Connects a collapsed map bar to a map overlay. Touches on the bar or its icons open the map at
 * half or full height, and closing hides the overlay and pauses drawing. mapStatus records CLOSED,
 * HALF or FULL, and opening from CLOSED is the only path that pushes the overlay, resumes drawing
 * and starts the map. New current positions trigger a StopFinderRequest, and a single matching
 * name is posted to both the bar and the overlay. Global values "SelectedTrip", "Origin",
 * "MapCenter" and "MapZoomlevel" decide where the map is centered.
 */
package com.ixvatro.common.map.bar;

import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class MapBarController implements View.OnTouchListener, OverlayActionListener, OverlayController.OverlayControllerListener, GlobalDataManager.CurrentOdvListener, IHttpListener, MainLoop.HeartbeatListener, MapSurfaceView.MapActionListener {

	public interface MapBarStatusListener {
		public void onMapMinimized(MapBarController mapBarController);
		public void onMapMaximized(MapBarController mapBarController);
		
		public void triggerMapOdvDialog(Odv odv);
		
		public void onTooltipClicked(MapBarController controller, Odv odv);
	}
	
	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper, which
	 * must exist; responses and location errors are posted through it to update views.
	 */
	private final Handler UI = new Handler();
	
	private MapBarStatusListener listener = null;
	private WindowManager windowManager;
	private final MapBarView mapBarView;
	private final OverlayController overlayController;
	/**
	 * The open methods push the overlay and start the map only when the previous value was CLOSED;
	 * otherwise they just resize.
	 */
	private MapBarView.MapStatus mapStatus;
	private final MapOverlay mapOverlay;
	private Odv currentOdv;
	/**
	 * When true, touches on the bar no longer open the map; set by disableMapBarButtons and
	 * cleared by enableMapBarButtons.
	 */
	public boolean disableMapBarButtons = false;

	
	/**
	 * Sets both the bar view and the tracked status to CLOSED and registers this controller with
	 * the overlay controller and the map overlay, so hide, show, command and map action callbacks
	 * arrive here.
	 */
	public MapBarController(WindowManager windowManager, MapBarView mapBarView, OverlayController overlayController, MapOverlay mapOverlay) {
		this.windowManager = windowManager;
		this.mapBarView = mapBarView;
		this.mapBarView.setStatus(MapBarView.MapStatus.CLOSED);
		this.overlayController = overlayController;
		this.overlayController.setListener(this);
		this.overlayController.setAnimations(R.anim.up_in_animation, R.anim.down_out_animation);
		this.mapStatus = MapBarView.MapStatus.CLOSED;
		this.mapOverlay = mapOverlay;
		this.mapOverlay.setOverlayListener(this);
		this.mapOverlay.setMapActionListener(this);
		
		// Each icon handler reacts only to ACTION_DOWN and consumes it; other actions fall
		// through.
		this.mapOverlay.getMapBar().getMinIcon().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					closeMap();
					return true;
				}
				return false;
			}
		});
		
		this.mapOverlay.getMapBar().getMaxIcon().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					openMapFully();
					return true;
				}
				return false;
			}
		});
		
		this.mapOverlay.getMapBar().getGpsStatusIcon().setOnTouchListener(new View.OnTouchListener() {
			

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mapOverlay.setViewportToCurrentPosition();

					return true;
				}
				return false;
			}
		});

		this.mapBarView.setOnTouchListener(this);
	}
	

	/**
	 * Hides the overlay with animation and pauses both map views; the bar becomes visible again
	 * only in onOverlayHidden.
	 */
	public void closeMap() {
		overlayController.hide(true);

		mapOverlay.getMapView().pauseDrawing();
		mapOverlay.getOsmDroidMapView().pauseMap();
		mapStatus = MapBarView.MapStatus.CLOSED;
	}
	
	/**
	 * Hides only the bar's maximize icon; the flag also blocks opening in onTouch.
	 */
	public void disableMapBarButtons() {

		disableMapBarButtons = true;
		mapBarView.getMaxIcon().setVisibility(View.GONE);


	}
	
	public void enableMapBarButtons() {

		disableMapBarButtons = false;
		mapBarView.getMaxIcon().setVisibility(View.VISIBLE);


	}
	

    /**
     * Unregisters from GlobalDataManager's location listeners when the object is finalized.
     */
    protected void finalize() throws Throwable
    {
        GlobalDataManager.getInstance().removeLocationListener(this);
        super.finalize();
    }

	public MapBarStatusListener getListener() {
		return listener;
	}

	public MapBarView.MapStatus getMapStatus() {
		return mapStatus;
	}

	@Override
	public void onCloseOverlay(OverlayView overlay) {
		closeMap();
	}

	@Override
	public void onCommandTriggered(OverlayView overlay, Command command) {
		// Only the tooltip-clicked command is handled, and only when a listener is set; the Odv is
		// read from the command parameter.
		if (command.getCommand().equals("COMMAND_TOOLTIP_CLICKED") == true) {
			if (listener != null) {
				Odv odv = (Odv)command.getParameter("PARAMETER_TOOLTIP_ODV");
				listener.onTooltipClicked(this, odv);
			}
		}	
	}

	@Override
	public void onHeartbeat(long timestamp) {
		updateCurrentLocationInfo();
	}
	
	@Override
	public void onNewCurrentOdv(Odv odv) {
		// Positions without valid coordinates are ignored. A lookup starts for the first position,
		// or when distanceTo the stored one exceeds 10; a move of 8 keeps the old name.
		if (odv.hasValidCoordinates()) {
			if (currentOdv == null || currentOdv.distanceTo(odv.getCoordX(), odv.getCoordY()) > 10) {	// only react to a move of more than 10
				currentOdv = odv.copy();
				// The request reports back to this controller, where onResponseReceived handles
				// the result.
				StopFinderRequest request = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), odv.getMapName(), true, this);
				request.start();
			}
		}
		
	}

	@Override
	public void onOverlayHidden(OverlayController sender) {
		mapBarView.setVisibility(View.VISIBLE);
		
		if (listener != null) {
			listener.onMapMinimized(this);
		}
	}

	/**
	 * Feeds the current position through the same distance check, so showing the overlay refreshes
	 * the name only after a real move.
	 */
	@Override
	public void onOverlayShowing(OverlayController sender) {
		onNewCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv());
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof StopFinderRequest) {
			StopFinderRequest sfr = (StopFinderRequest)request;
			
			// Only an unambiguous result is used; zero or several matches leave the bar text
			// unchanged.
			if (sfr.getPossibleMatches().size() == 1) {
				final Odv match = sfr.getPossibleMatches().get(0);
				
				UI.post(new Runnable() {
					
					@Override
					public void run() {
						// Skips names made only of commas and whitespace, such as ", ".
						if (match.getFullName().replace(",", "").trim().length() > 0) {
							mapBarView.setText(match.getFullName());
							mapOverlay.onNewCurrentOdv(match);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent evt) {
		if (view == mapBarView) {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				if (disableMapBarButtons == false) {
					// With an origin and no selected trip, the map centers on the origin; with
					// neither, it centers on the current position and the overlay is told to
					// follow it; with a trip, the no-argument form zooms to the route.
					if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == false && GlobalDataManager.getInstance().hasGlobalValue("Origin") == true) {
						mapOverlay.moveToCurrentLocation = false;
						openMapHalfway((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin"), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
					} else if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == false && GlobalDataManager.getInstance().hasGlobalValue("Origin")== false) {
						mapOverlay.moveToCurrentLocation = true;
						openMapHalfway(GlobalDataManager.getInstance().getCurrentOdv(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
					} else {
						mapOverlay.moveToCurrentLocation = false;
						openMapHalfway();
					}
						
					// A touch is consumed only when it lands on the bar while opening is enabled;
					// all others return false.
					return true;
				}
			}
		}	
		return false;
	}
	

	@Override
	public void onAvailableLevelsUpdated(View source, ArrayList<Integer> levels) {
		
		mapOverlay.onAvailableLevelsUpdated(source, levels);
		
	}

	@Override
	public void onOverlayStateChanged(OverlayView overlay) { }
	/**
	 * The error type is not inspected, so every stop shows the unknown-position text.
	 */
	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
		UI.post(new Runnable() {
			
			@Override
			public void run() {
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		});
	}

	@Override
	public void onAborted(HttpRequest request) { }

	@Override
	public void onContentUpdate(HttpRequest request) { }

	/**
	 * From CLOSED this hides the bar, pushes the overlay, resumes drawing and starts the map at
	 * the configured initial point with Y passed before X. It then restores a saved MapCenter and
	 * MapZoomlevel when the center exists and the zoom is at least 0, else the initial viewport.
	 * When the map is already open it only resizes and, with a selected trip, posts a redraw of
	 * all layers.
	 */
	public void openMapFully() {
		MapBarView.MapStatus oldStatus = mapStatus;
		Display display = windowManager.getDefaultDisplay();
		
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.FULL);
		mapStatus = MapBarView.MapStatus.FULL;
			
		if (oldStatus == MapBarView.MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);
			mapStatus = MapBarView.MapStatus.FULL;
			
			overlayController.pushView(mapOverlay, true);
			
			mapOverlay.getMapView().resumeDrawing();
			mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == true) {
				mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin") == true) {
				mapOverlay.getOsmDroidMapView().zoomToPoint();
			}
			Integer mapZl = (Integer)GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
			Odv mapCtr = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");
			
			if (mapCtr != null && mapZl >= 0) {
				mapOverlay.setViewport(mapCtr.getCoordX(), mapCtr.getCoordY(), mapZl);
			} else {
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}
				

			
			if (listener != null) {
				listener.onMapMaximized(this);
			}
		} else {
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == true) {
				UI.post(new Runnable() {

					@Override
					public void run() {
						mapOverlay.getMapView().invalidate();
						mapOverlay.getMapView().updateAllLayers();
					}
				});
			}
		}
	}

	/**
	 * Gives the overlay half the display height, e.g. 960 of 1920. Only when opening from CLOSED
	 * does it pick a viewport: the selected trip fitted to width by half height, else the origin
	 * at the interchange zoom, else the initial viewport. onMapMaximized is also sent for this
	 * half open.
	 */
	public void openMapHalfway() {
		MapBarView.MapStatus oldStatus = mapStatus;
		Display display = windowManager.getDefaultDisplay();
		int height = display.getHeight();
		
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 2));
		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.HALF);
		mapStatus = MapBarView.MapStatus.HALF;
			
		if (oldStatus == MapBarView.MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);
			
			overlayController.pushView(mapOverlay, true);
			
			mapOverlay.getMapView().resumeDrawing();
			
			mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == true) {
				mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin") == true) {
				mapOverlay.getOsmDroidMapView().zoomToPoint();
			}
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == true) {
				Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				mapOverlay.zoomToRoute(trip,display.getWidth(), height / 2);
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin") == true) {
				Odv coord = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				mapOverlay.setViewport(coord.getCoordX(), coord.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
			} else {
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}
			
			if (listener != null) {
				listener.onMapMaximized(this);
			}
		}
	}
	
	/**
	 * Unlike the no-argument form, this applies the viewport even when the map was already open.
	 */
	public void openMapHalfway(Odv center, int zoomlevel) {
		MapBarView.MapStatus oldStatus = mapStatus;
		Display display = windowManager.getDefaultDisplay();
		int height = display.getHeight();
		
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 2));
		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.HALF);
		mapStatus = MapBarView.MapStatus.HALF;
			
		if (oldStatus == MapBarView.MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);
			
			overlayController.pushView(mapOverlay, true);
			
			mapOverlay.getMapView().resumeDrawing();
			
			mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") == true) {
				mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin") == true) {
				mapOverlay.getOsmDroidMapView().zoomToPoint();
			}
			
			if (listener != null) {
				listener.onMapMaximized(this);
			}
		}
		
		// Falls back to the initial viewport when center is null, lacks valid coordinates or lies
		// outside the map view's valid area, or when zoomlevel is negative.
		if (center != null && center.hasValidCoordinates() && zoomlevel >= 0 && mapOverlay.getMapView().isValidCoordinate(center) == true) {
			mapOverlay.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
		} else {
			mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
		}
	}
	
	public void openTooltip(Odv odv) {
		mapOverlay.openTooltip(odv);
	}
	
	public void removeAllFromMap() {
		mapOverlay.removeAllFromMap();
	}
	
	/**
	 * Forwards to the overlay only while it is showing.
	 */
	public void resume() {
		if (overlayController.isShowing() == true) {
			mapOverlay.onComingToFront();
		}
	}
	
	public void setDeparture(Departure departure) {
		mapOverlay.setDeparture(departure);
	}
	
	public void setListener(MapBarStatusListener listener) {
		this.listener = listener;
	}
	
	public void setTrip(Trip trip) {
		mapOverlay.setTrip(trip);
	}

	public void setViewport(double x, double y, int zoomlevel) {
		mapOverlay.setViewport(x, y, zoomlevel);
	}
	
	/**
	 * Hiding closes the map before removing the bar.
	 */
	public void setVisible(boolean visible) {
		if (visible)
			mapBarView.setVisibility(View.VISIBLE);
		else {
			closeMap();
			mapBarView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on each heartbeat and writes status text only while the current position lacks valid
	 * coordinates, choosing "searching" or "unknown" by whether the location service is active.
	 */
	public void updateCurrentLocationInfo() {
		if (GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() == false) {
			if (GlobalDataManager.getInstance().isLocationServiceActive()) {
				mapBarView.setText(I18n.get("GPS.SearchingPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.SearchingPosition"));
			} else {
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		}
	}


	/**
	 * Always returns false after passing the pointed Odv to the listener.
	 */
	@Override
	public boolean onContextMenuShown(MapSurfaceView view, Odv pointedOdv, double x, double y) {
		
		if (listener != null) {
			listener.triggerMapOdvDialog(pointedOdv);
		}
		
		return false;
	}


	@Override
	public void onZoomlevelChanged(MapSurfaceView view, int zoomlevel) {
		mapOverlay.onZoomlevelChanged(view, zoomlevel);
	}
	
}
