/*
 * Queries a coordinate service for stops, POIs and GIS points around the map center and adds each
 * returned place as a marker on the map view. requestPoints builds one request whose radius comes
 * from the visible bounding box and whose filters depend on zoom thresholds and the configured
 * draw classes and hierarchies. Results stream in one by one through onContentUpdate(Object,
 * Object), which keeps them only while the overlay is enabled and the latest request is active.
 * Viewport, movement, size and filter changes abort or replace that request, clear markers and
 * request again. Started request IDs are recorded so that disabling the overlay can cancel them
 * through the HttpRequestManager.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SurroundingPointsOverlay extends Overlay implements IHttpListener, LiveUpdateListener {

	/**
	 * IDs of started requests, kept so setEnabled(false) can cancel them; the buffer is sized for
	 * 100 entries.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<>(100);

	/**
	 * Pixels per real-world unit at the current zoom level, recomputed in onNewMapConfig.
	 */
	protected double factorX;
	protected double factorY;

	private int height;
	private int width;
	private boolean isMoving;

	/**
	 * null shows stops of every major mot; otherwise only stops whose major mot is in the list are
	 * added.
	 */
	protected ArrayList<Integer> shownStopMajorMots = null;
	protected boolean showStops = true;
	protected String poiDrawClasses;
	protected String poiHierarchies = null;

	private final String gisPointDrawClasses;

	private final MapView mapView;

	protected int minZoomlevelToShowPOIs;

	protected int minZoomlevelToShowBusPoints;

	/**
	 * Latest request; onContentUpdate accepts content only while this one is active, and clearing
	 * it to null makes further content be ignored.
	 */
	private CoordRequest request = null;

	/**
	 * Markers this overlay added to the map view, kept so removeAllPoints can take them off again
	 * and containsPoint can skip duplicates.
	 */
	private final ArrayList<Marker> pointList = new ArrayList<>();

	public SurroundingPointsOverlay(MapConfiguration mapConfig, Context context, MapView mapView, String poiDrawClasses, String gisPointDrawClasses) {
		super(mapConfig, context);
		this.mapView = mapView;
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;

		// -1 means unset; the default is two levels below the number of zoom levels, e.g. 18
		// levels gives 16.
		minZoomLevelToAppear = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		if (minZoomLevelToAppear == -1) {
			minZoomLevelToAppear = mapConfig.getNumberOfZoomlevels() - 2;
		}

		minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
		if (minZoomlevelToShowPOIs == -1) {
			minZoomlevelToShowPOIs = minZoomLevelToAppear;
		}

		// No fallback here; a value of -1 makes requestPoints never use the bus-point filter.
		minZoomlevelToShowBusPoints = AppConfig.getInstance().Map_Surroundings_BusPoint_MinZoomlevel;
	}

	/**
	 * Duplicates are found by comparing the full name without platform with marker titles, so two
	 * places with the same name count as one.
	 */
	private boolean containsPoint(Odv odv) {
		for (Marker point : pointList) {
			if (odv.getFullNameWithoutPlatform().equals(point.getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

	}

	protected CoordRequest generateRequest(Odv odv, int radius) {
		CoordRequest request = new CoordRequest(odv, radius, this, getContext());
		// At most 500 objects; registering this overlay as live listener is what routes single
		// results into onContentUpdate(Object, Object).
		request.setMaxObjectNum(500);
		request.setLiveListener(this);
		return request;
	}

	protected double getFactorX() {
		return factorX;
	}

	protected double getFactorY() {
		return factorY;
	}

	public int getHeight() {
		return height;
	}

	public ArrayList<Integer> getShownStopMajorMots() {
		return shownStopMajorMots;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.d("SurroundingPointsOverlay", "Aborted!");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(Object source, Object content) {
		if (!isEnabled())
			return;
		// The check is on the current request field, not on source, so content is accepted from
		// whatever delivers it while the latest request is active.
		if ((request != null) && request.isActive()) {
			if (content instanceof Odv) {
				Odv odv = (Odv) content;
				if (!containsPoint(odv)) {
					// Stops use the overlay threshold and the major mot filter; every other type
					// is shown from the POI threshold without that filter.
					if ("stop".equals(odv.getType())) {
						if ((shownStopMajorMots == null) || shownStopMajorMots.contains(odv.getMajorMot())) {
							Marker p = mapView.addPoint(odv, 1);
							p.setMinZoomLevelToAppear(minZoomLevelToAppear);
							pointList.add(p);
						}
					} else {
						Marker p = mapView.addPoint(odv, 1);
						p.setMinZoomLevelToAppear(minZoomlevelToShowPOIs);
						pointList.add(p);
					}
				}
			}

		}
	}

	@Override
	protected void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zoomlevelConfiguration = config.getZoomlevel(zoomlevel);
		if (zoomlevelConfiguration != null) {
			// Tiles times tile pixels over real extent, e.g. 4 tiles of 256 px spanning 1024 units
			// gives 1.0 pixel per unit.
			factorX = 1.0 * zoomlevelConfiguration.numberOfTilesX * zoomlevelConfiguration.tilePixelWidth / zoomlevelConfiguration.realWidth;
			factorY = 1.0 * zoomlevelConfiguration.numberOfTilesY * zoomlevelConfiguration.tilePixelHeight / zoomlevelConfiguration.realHeight;
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		final CoordRequest coordRequest = (CoordRequest) request;

		// By now each result has already been added through the live updates, so only the response
		// handler is reset.
		coordRequest.resetResponseHandler();
	}

	public void removeAllPoints() {
		for (Marker point : pointList) {
			mapView.removePoint(point);
		}
		pointList.clear();
	}

	protected void requestPoints() {

		if ((mapView.getMapCenterOdv() != null) && !isMoving) {

			// Coordinates are in E6 microdegrees; e.g. north 48,100,000 and south 48,000,000 give
			// a half-span of 50,000.
			final int latSpan = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
			final int lonSpan = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;

			if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
				// search radius is half of the larger bounding box span
				final int radius = (latSpan > lonSpan) ? latSpan : lonSpan;

				// The previous reference is overwritten, so from here on only this request's live
				// results pass the check in onContentUpdate.
				request = generateRequest(mapView.getMapCenterOdv(), radius);

				if (showStops) {
					// Bus points replace stops once zoom reaches their threshold; with the
					// threshold at -1, STOP is always used.
					if ((mapView.getZoomLevel() >= minZoomlevelToShowBusPoints) && (minZoomlevelToShowBusPoints != -1)) {
						request.addFilter("BUS_POINT");
					} else {
						request.addFilter("STOP");
					}
				}

				// Each POI, area and GIS filter is added only when its class or hierarchy string
				// is non-empty; hierarchies go to both POI_POINT and POI_AREA.
				if (mapView.getZoomLevel() >= minZoomlevelToShowPOIs) {
					if ((poiDrawClasses != null) && (poiDrawClasses.length() > 0)) {
						request.addFilter("POI_POINT", poiDrawClasses);
						request.addFilter("POI_AREA", poiDrawClasses);
					}
					if ((gisPointDrawClasses != null) && (gisPointDrawClasses.length() > 0)) {

						final String excludeLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;

						request.addFilter("GIS_POINT", gisPointDrawClasses, excludeLayers);
					}
					if ((poiHierarchies != null) && (poiHierarchies.length() > 0)) {
						request.addHierarchy("POI_POINT", poiHierarchies);
						request.addHierarchy("POI_AREA", poiHierarchies);
					}
				}

				// Added at any zoom, but only when the configured hierarchy string is a substring
				// of poiHierarchies.
				final String callABikeHierarchies = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
				if (callABikeHierarchies != null) {
					if ((poiHierarchies != null) && poiHierarchies.contains(callABikeHierarchies)) {
						request.addFilter("CALL_A_BIKE");
					}
				}

				// The ID is recorded before start, so a disable that comes after this point can
				// cancel the request.
				synchronized (requestIDs) {
					requestIDs.add(request.getRequestID());
				}
				request.start();
			}
		}

	}

	public void resetRequest() {
		if (request != null) {
			request.abort();
			request.resetResponseHandler();
			request = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Enabling requests nothing; points load again on the next viewport, size or movement
		// change.
		if (!enabled) {
			for (final Long reqID : requestIDs) {
				HttpRequestManager.getInstance().cancelRequest(reqID);
			}
		}
	}

	@Override
	public void setMoving(boolean moving) {
		super.setMoving(moving);
		// The old value is kept so the end of a movement (true then false) can be detected; any
		// call aborts the current request, so points load only once movement stops.
		final boolean wasMoving = isMoving;
		isMoving = moving;

		if (request != null) {
			request.abort();
			request = null;
		}

		if (wasMoving && !moving) {
			if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
				requestPoints();
			}
		}
	}

	public void setShowStops(boolean showStops) {
		this.showStops = showStops;

	}

	public void setPoiDrawClasses(String poiDrawClasses, boolean force) {
		// Each filter setter clears markers first, so points excluded by the new setting disappear
		// before the new request runs.
		removeAllPoints();
		this.poiDrawClasses = poiDrawClasses;
		if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
			requestPoints();
		}
	}

	public void setPOIHierarchies(String newPOIHierarchies, boolean tabletMode) {
		removeAllPoints();
		poiHierarchies = newPOIHierarchies;
		if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
			requestPoints();
		}

	}

	public void setPoiDrawClassesAndPoiHierarchies(String poiDrawClasses, boolean force) {
		removeAllPoints();
		this.poiDrawClasses = poiDrawClasses;
		// The same string serves as both draw classes and hierarchies.
		poiHierarchies = poiDrawClasses;
		if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
			requestPoints();
		}
	}

	public void setShownStopMajorMots(ArrayList<Integer> shownStopMajorMots) {
		// Affects only content that arrives later; markers already on the map stay.
		this.shownStopMajorMots = shownStopMajorMots;
	}

	@Override
	public void setSize(int x, int y) {
		super.setSize(x, y);
		width = x;
		height = y;

		// requestPoints returns early while moving or without a map center, so this is safe to
		// call during layout.
		requestPoints();
	}

	@Override
	public void updateViewport(Odv odv, int pZoomlevel) {
		Log.i("KA", "UpdateViewPort SurroundingPointsOverlay: " + odv.getCoordX() + " and zoomLevel: " + pZoomlevel);
		final boolean zoomlevelChanged = zoomlevel != pZoomlevel;
		if (zoomlevelChanged) {
			zoomlevel = pZoomlevel;
		}

		// True when the map view still reports a higher zoom level than the new one.
		final boolean zoomOut = mapView.getZoomLevel() > pZoomlevel;

		// the map center is only compared when the zoom level is unchanged
		final boolean viewportChanged = zoomlevelChanged || mapView.getMapCenterOdv().getCoordX() != odv.getCoordX() || mapView.getMapCenterOdv().getCoordY() != odv.getCoordY();

		// Below the threshold every marker is dropped; at or above it, zooming out clears markers
		// before the larger area is loaded again.
		if (pZoomlevel >= minZoomLevelToAppear) {
			if (zoomOut) {
				if (request != null) {
					request.abort();
					request = null;
				}
				removeAllPoints();
			}

			if (viewportChanged) {
				requestPoints();
			}
		} else {
			if (request != null) {
				request.abort();
				request = null;
			}
			removeAllPoints();
		}
	}
}
