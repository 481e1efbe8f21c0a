/*
 * Loads bike- and car-sharing stations around the map center and adds them as markers on the map
 * view. requestPoints queues up to two requests with the same radius, one per enabled vehicle
 * type, and nextRequest starts them one at a time. onResponseReceived and onAborted clear
 * activeRequest and start the next queued request, so the queue drains in order. Live content from
 * the active request becomes markers unless an equal one is already listed. Movement, zooming out
 * and too-low zoom abort the active request and empty the queue, and setEnabled(false) cancels all
 * recorded request IDs.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class VehicleSharingOverlay extends Overlay implements IHttpListener, LiveUpdateListener {

	public static final String LOG_TAG = "VehicleSharingLayer";

	protected double factorX;
	protected double factorY;
	int height;
	private boolean isMoving;
	int width;

	/**
	 * Synchronized because callbacks and map calls both touch it; nextRequest also locks it so the
	 * empty check and removal happen under one lock.
	 */
	private final List<CoordRequest> requestQueue = Collections.synchronizedList(new ArrayList<CoordRequest>());
	/**
	 * null means idle; requestPoints starts the queue only in that state, and only this request's
	 * live content is accepted.
	 */
	private CoordRequest activeRequest;
	private boolean requestBikeStations = true;
	private boolean requestCarStations = true;

	/**
	 * Filled in nextRequest just before each start, so setEnabled(false) can cancel requests by
	 * ID.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<>(100);

	private final MapView mapView;

	private ArrayList<Marker> pointList = new ArrayList<>();

	public VehicleSharingOverlay(Context context, MapConfiguration mapConfig, MapView mapView) {
		super(mapConfig, context);

		this.mapView = mapView;
		// -1 means unset; the default is five levels below the number of zoom levels, e.g. 18
		// levels gives 13.
		minZoomLevelToAppear = AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel;
		if (minZoomLevelToAppear == -1) {
			minZoomLevelToAppear = mapConfig.getNumberOfZoomlevels() - 5;
		}
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

	}

	@Override
	protected void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zoomlevelConfiguration = config.getZoomlevel(zoomlevel);
		if (zoomlevelConfiguration != null) {
			factorX = 1.0 * zoomlevelConfiguration.numberOfTilesX * zoomlevelConfiguration.tilePixelWidth / zoomlevelConfiguration.realWidth;
			factorY = 1.0 * zoomlevelConfiguration.numberOfTilesY * zoomlevelConfiguration.tilePixelHeight / zoomlevelConfiguration.realHeight;
		}
	}

	protected double getFactorX() {
		return factorX;
	}

	protected double getFactorY() {
		return factorY;
	}

	/**
	 * Falls back in order: the point's own icon, the first tag in lower case as asset name,
	 * "map_type_" plus the type, then the type itself; the result is null if all of them fail.
	 */
	protected Bitmap getIcon(PointLayer.InteractablePoint point) {
		Bitmap icon = point.getIcon();
		if (icon == null && point.odv.getTags() != null && !point.odv.getTags().isEmpty()) {
			String assetPath = point.odv.getTags().get(0);
			icon = ImageHelper.getBitmap(context, assetPath.toLowerCase());
		}
		if (icon == null) {
			icon = ImageHelper.getBitmap(context, "map_type_" + point.odv.getType());
		}
		if (icon == null) {
			icon = ImageHelper.getBitmap(context, point.odv.getType());
		}
		return icon;
	}

	public boolean isRequestBikeStations() {
		return requestBikeStations;
	}

	public boolean isRequestCarStations() {
		return requestCarStations;
	}

	/**
	 * With an empty queue activeRequest is left as it is; callers have set it to null beforehand.
	 */
	private void nextRequest() {
		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				activeRequest = requestQueue.remove(0);
				synchronized (requestIDs) {
					requestIDs.add(activeRequest.getRequestID());
				}
				activeRequest.start();
			}
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.d(LOG_TAG, "Aborted!");
		// An aborted request hands over to the next queued one just as a finished one does.
		activeRequest = null;
		nextRequest();
	}

	@Override
	public void onContentUpdate(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(Object source, Object content) {
		if (!isEnabled())
			return;
		// Only the active request is checked, not source; content after the overlay is disabled is
		// dropped.
		if ((activeRequest != null) && activeRequest.isActive()) {
			if (content instanceof Odv) {
				Odv odv = (Odv) content;

				if (!containsPoint(odv)) {
					Marker p = mapView.addPoint(odv, 1);
					p.setMinZoomLevelToAppear(minZoomLevelToAppear);
					synchronized (pointList) {
						pointList.add(p);
					}
				}
			}
		}
	}

	/**
	 * Duplicates are found with equalsForEFA on the stored Odv rather than by title.
	 */
	private synchronized boolean containsPoint(Odv odv) {
		synchronized (pointList) {
			for (Marker point : pointList) {
				if (odv.equalsForEFA(point.odv)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		final CoordRequest coordRequest = (CoordRequest) request;
		// With both types enabled, e.g., the car request starts once the bike response has
		// arrived.
		activeRequest = null;
		nextRequest();
	}

	public void removeAllPoints() {
		synchronized (pointList) {
			for (Marker point : pointList) {
				mapView.removePoint(point);
			}
			pointList.clear();
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void requestPoints() {
		if ((mapView.getMapCenterOdv() != null) && !isMoving && (mapView.getZoomLevel() >= minZoomLevelToAppear)) {

			// Half-spans in E6 microdegrees; the larger one becomes the search radius.
			final int latSpan = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
			final int lonSpan = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;

			final int radius = (latSpan > lonSpan) ? latSpan : lonSpan;
			if (requestBikeStations) {
				CoordRequest bikeRequest = new CoordRequest(mapView.getMapCenterOdv(), radius, this, getContext());
				bikeRequest.setMaxObjectNum(500);
				bikeRequest.setLiveListener(this);
				if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
					// The bike request adds the CALL_A_BIKE filter as well as bike vehicle
					// sharing; the car request asks only for car vehicle sharing.
					bikeRequest.addFilter("CALL_A_BIKE");
					bikeRequest.addVehicleSharing("bike");
				}
				requestQueue.add(bikeRequest);
			}
			if (requestCarStations) {
				CoordRequest carRequest = new CoordRequest(mapView.getMapCenterOdv(), radius, this, getContext());
				carRequest.setMaxObjectNum(500);
				carRequest.setLiveListener(this);
				if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
					carRequest.addVehicleSharing("car");
				}
				requestQueue.add(carRequest);
			}
			// If a request is already running, the new ones wait behind it in the queue.
			if (activeRequest == null) {
				nextRequest();
			}
		}
	}

	@Override
	public void setMoving(boolean moving) {
		final boolean wasMoving = isMoving;
		isMoving = moving;

		if (activeRequest != null) {
			activeRequest.abort();
			activeRequest = null;
		}
		// Queued requests for the old viewport are dropped; a fresh pair is queued once movement
		// ends.
		requestQueue.clear();

		if (wasMoving && !moving) {
			if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
				requestPoints();
			}
		}
	}

	public void setRequestBikeStations(boolean request) {
		requestBikeStations = request;
		// Clears markers without requesting again; the new setting is used on the next viewport
		// change or movement end.
		removeAllPoints();
	}

	public void setRequestCarStations(boolean request) {
		requestCarStations = request;
		removeAllPoints();
	}

	@Override
	public void setSize(int x, int y) {
		super.setSize(x, y);
		width = x;
		height = y;

		requestPoints();
	}

	@Override
	public void updateViewport(Odv odv, int pZoomlevel) {
		final boolean zoomlevelChanged = zoomlevel != pZoomlevel;
		if (zoomlevelChanged) {
			zoomlevel = pZoomlevel;
		}
		final boolean zoomOut = mapView.getZoomLevel() > pZoomlevel;

		// the map center is only compared when the zoom level is unchanged
		final boolean viewportChanged = zoomlevelChanged || mapView.getMapCenterOdv().getCoordX() != odv.getCoordX() || mapView.getMapCenterOdv().getCoordY() != odv.getCoordY();
		// The flags above read the map view's state before Overlay handles the new viewport.
		super.updateViewport(odv, pZoomlevel);
		// Zooming out or going below the threshold aborts, empties the queue and clears markers;
		// only a changed viewport at or above the threshold requests again.
		if (pZoomlevel >= minZoomLevelToAppear) {
			if (zoomOut) {
				if (activeRequest != null) {
					activeRequest.abort();
					activeRequest = null;
				}
				requestQueue.clear();
				removeAllPoints();
			}

			if (viewportChanged) {
				requestPoints();
			}
		} else {
			if (activeRequest != null) {
				activeRequest.abort();
				activeRequest = null;
			}
			requestQueue.clear();
			removeAllPoints();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			// Held while iterating so nextRequest cannot add an ID during the cancel loop.
			synchronized (requestIDs) {
				for (final Long reqID : requestIDs) {
					HttpRequestManager.getInstance().cancelRequest(reqID);
				}
			}
		}
	}
}
