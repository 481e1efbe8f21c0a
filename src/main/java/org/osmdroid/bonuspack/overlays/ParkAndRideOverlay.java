/*
 * Shows park-and-ride and bike-and-ride places as map markers, fetched by coordinate searches
 * around the map centre whenever the view settles at or above a minimum zoom level. requestPoints
 * queues one search per enabled kind, and nextRequest runs them strictly one at a time: the
 * response and abort callbacks clear activeRequest and start the next one. Results arrive one by
 * one through onContentUpdate, which adds a marker for each new place and keeps it in pointList so
 * it can be removed later. Movement aborts the running search and empties the queue. Zooming out,
 * or dropping below the minimum zoom, also removes the markers. Disabling cancels every request ID
 * still held in requestIDs.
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

/**
 * Overlay for Park & Ride Objects
 * 
 */
public class ParkAndRideOverlay extends Overlay implements IHttpListener,
		LiveUpdateListener {

	public static final String LOG_TAG = "ParkAndRideOverlay";

	/**
	 * Pixels per real-world unit at the current zoom, set in onNewMapConfig; for example 4 tiles
	 * of 256 px over a real width of 1024 gives 1.0.
	 */
	protected double factorX;
	protected double factorY;
	private final MapView mapView;
	private boolean isMoving;

	int width;
	int height;

	/**
	 * Searches waiting to run, in order; nextRequest also locks the list so that its empty check
	 * and removal happen as one step.
	 */
	private final List<CoordRequest> requestQueue = Collections
			.synchronizedList(new ArrayList<CoordRequest>());

	/**
	 * The one search now running; while it is non-null, nextRequest starts nothing, so searches
	 * never overlap.
	 */
	private CoordRequest activeRequest;
	private boolean requestParkAndRide = true;
	private boolean requestBikeAndRide = true;
	/**
	 * IDs of started searches, with room for 100, which setEnabled reads to cancel them.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
	/**
	 * Markers this overlay added, used for duplicate checks and removeAllPoints.
	 */
	private ArrayList<Marker> pointList = new ArrayList<Marker>();

	public ParkAndRideOverlay(Context context, MapConfiguration config,
			MapView mapView) {
		super(config, context);
		this.mapView = mapView;
		minZoomLevelToAppear = AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel;

		// A configured value of -1 means five levels below the deepest zoom; for example 18 levels
		// gives 13.
		if (minZoomLevelToAppear == -1) {
			minZoomLevelToAppear = config.getNumberOfZoomlevels() - 5;
		}
	}

	@Override
	protected void onNewMapConfig() {
		final MapConfiguration.ZoomlevelConfiguration zlc = config.getZoomlevel(zoomlevel);
		if (zlc != null) {
			factorX = (1.0 * zlc.numberOfTilesX * zlc.tilePixelWidth / zlc.realWidth);
			factorY = (1.0 * zlc.numberOfTilesY * zlc.tilePixelHeight / zlc.realHeight);
		}
	}

	@Override
	protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
	}

	protected double getFactorX() {
		return factorX;
	}

	protected double getFactorY() {
		return factorY;
	}

	/**
	 * Icon lookup order: the item's own icon, then its first tag in lower case, then "map_type_"
	 * plus the type, then the bare type; the result is null if none resolve.
	 */
	protected Bitmap getIcon(PointLayer.InteractablePoint item) {
		Bitmap bmp = item.getIcon();

		if (bmp == null) {
			if (item.odv.getTags() != null && !item.odv.getTags().isEmpty()) {
				bmp = ImageHelper.getBitmap(context, item.odv.getTags().get(0)
						.toLowerCase());
			}
		}

		if (bmp == null) {
			bmp = ImageHelper.getBitmap(context, "map_type_"
					+ item.odv.getType());

			if (bmp == null) {
				bmp = ImageHelper.getBitmap(context, item.odv.getType());
			}
		}

		return bmp;
	}

	public boolean isRequestParkAndRide() {
		return requestParkAndRide;
	}

	public boolean isRequestBikeAndRide() {
		return requestBikeAndRide;
	}

	/**
	 * Starts the head of the queue and records its ID. When the queue is empty it asks the map to
	 * redraw so the gathered markers show.
	 */
	private void nextRequest() {

		if (activeRequest != null) {
			return;
		}

		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				activeRequest = requestQueue.remove(0);
				synchronized (requestIDs) {
					requestIDs.add(activeRequest.getRequestID());
				}
				activeRequest.start();
			} else {
				mapView.postInvalidate();
			}
		}
	}

	@Override
	public void onAborted(HttpRequest arg0) {
		Log.d(LOG_TAG, "Aborted!");
		// activeRequest must be cleared before nextRequest, or the queue would stall behind the
		// aborted search.
		activeRequest = null;
		nextRequest();
	}

	@Override
	public void onContentUpdate(HttpRequest arg0) {
	}

	@Override
	public void onContentUpdate(Object sender, Object response) {
		// Results that arrive after the overlay is disabled are dropped.
		if (!isEnabled()) {
			return;
		}

		// A result is accepted only while the overlay's current search reports itself active, so
		// output from an aborted search is ignored.
		if (activeRequest != null && activeRequest.isActive()) {
			if (response instanceof Odv) {
				Odv dest = (Odv) response;
				if (!containsPoint(dest)) {
					Marker point = mapView.addPoint(dest, 1);

					point.setMinZoomLevelToAppear(minZoomLevelToAppear);

					synchronized (pointList) {
						pointList.add(point);
					}
				}
			}
		}
	}

	/**
	 * Check if a point with same name and same AllowedMOT is already added to
	 * the map, based on the name of the point and the title of the Marker.
	 * 
	 * @param dest
	 * @return true if the map contains the Point odv
	 */
	private synchronized boolean containsPoint(Odv dest) {
		// A marker without AllowedMOT never counts as a match, so a place found under both kinds
		// gets two markers when its AllowedMOT values differ.
		for (Marker p : pointList) {
			if (dest.getFullNameWithoutPlatform().equals(p.getTitle())) {

				if (p.odv.getAttributes().containsKey("AllowedMOT")
						&& p.odv.getAttributes().get("AllowedMOT")
								.equals(((String) dest.getAttributes().get(
										"AllowedMOT")))) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onResponseReceived(HttpRequest arg0) {
		CoordRequest request = (CoordRequest) arg0;
		// Same hand-off as onAborted: free the slot, then run the next queued search.
		activeRequest = null;
		nextRequest();
	}

	/**
	 * Takes each tracked marker off the map, empties the list, then redraws.
	 */
	public void removeAllPoints() {
		synchronized (pointList) {
			for (Marker p : pointList) {
				mapView.removePoint(p);
			}
			pointList.clear();
		}
		mapView.postInvalidate();
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Skipped while the map has no centre or is moving; setMoving(false) calls it again once
	 * motion ends.
	 */
	public void requestPoints() {
		if (mapView.getMapCenterOdv() == null) {
			return;
		}

		if (isMoving) {
			return;
		}

		if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
			// Half the latitude span in microdegrees; for example north 48200000 and south
			// 48100000 gives 50000.
			int radiusBoundsX = Math.abs(mapView.getProjection()
					.getBoundingBox().getLatSouthE6()
					- mapView.getProjection().getBoundingBox().getLatNorthE6())
					/ 2;

			int radiusBoundsY = Math.abs(mapView.getProjection()
					.getBoundingBox().getLonEastE6()
					- mapView.getProjection().getBoundingBox().getLonWestE6())
					/ 2;

			// The larger half-span becomes the radius; for example 50000 by latitude and 80000 by
			// longitude gives 80000.
			int radius = (radiusBoundsX > radiusBoundsY) ? radiusBoundsX
					: radiusBoundsY;

			if (requestParkAndRide) {
				CoordRequest request = new CoordRequest(
						mapView.getMapCenterOdv(), radius, this,
						getContext());
				// Caps each search at 500 objects.
				request.setMaxObjectNum(500);
				request.setLiveListener(this);

				if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
					// A radial parking search around the centre; the two kinds of search differ
					// only in parkObjMOT_1.
					request.getAdditionalParameters().put("parkingSearchMethod",
							"RADIAL");
					request.getAdditionalParameters()
							.put("parkingObjectType", "16");
					request.getAdditionalParameters().put("parkObjMOT_1", "106");
					request.getAdditionalParameters().put("parkingMaxDistance",
							"" + radius);
				}

				requestQueue.add(request);
			}
			if (requestBikeAndRide) {
				CoordRequest request = new CoordRequest(
						mapView.getMapCenterOdv(), radius, this,
						getContext());
				request.setMaxObjectNum(500);
				request.setLiveListener(this);

				if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
					request.getAdditionalParameters().put("parkingSearchMethod",
							"RADIAL");
					request.getAdditionalParameters()
							.put("parkingObjectType", "16");
					request.getAdditionalParameters().put("parkObjMOT_1", "107");
					request.getAdditionalParameters().put("parkingMaxDistance",
							"" + radius);
				}

				requestQueue.add(request);
			}

			// Starts the first queued search, but only if none is running.
			nextRequest();
		}
	}

	@Override
	public void setMoving(boolean moving) {
		super.setMoving(moving);
		boolean wasMoving = isMoving;
		isMoving = moving;

		// Any change of moving state drops the running and queued searches; a new search follows
		// only when motion stops at an allowed zoom.
		if (activeRequest != null) {
			activeRequest.abort();
			activeRequest = null;
		}

		requestQueue.clear();

		if (wasMoving && !moving && mapView.getZoomLevel() >= minZoomLevelToAppear) {
			requestPoints();
		}
	}

	/**
	 * Toggling a kind clears all markers but does not request new ones by itself.
	 */
	public void setRequestBikeAndRide(boolean requestBikeAndRide) {
		this.requestBikeAndRide = requestBikeAndRide;
		removeAllPoints();
	}

	public void setRequestParkAndRide(boolean requestParkAndRide) {
		this.requestParkAndRide = requestParkAndRide;
		removeAllPoints();
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.width = width;
		this.height = height;

		// A new size changes the bounding box, and so the radius, so the points are requested
		// again.
		requestPoints();
	}

	@Override
	public void updateViewport(Odv mapCenterOdv, int zoomlevel) {
		boolean zoomChanged = false;

		if (this.zoomlevel != zoomlevel) {
			zoomChanged = true;
		}

		if (zoomChanged) {
			this.zoomlevel = zoomlevel;
		}

		// Both flags compare the map's current values with the incoming ones before
		// super.updateViewport runs; for example map zoom 15 with incoming 14 counts as zoomed
		// out.
		boolean zoomedOut = (mapView.getZoomLevel() > zoomlevel) ? true : false;

		// did content move enough to be reloaded?

		boolean requestPoints = (zoomChanged
				|| (mapView.getMapCenterOdv().getCoordX() != mapCenterOdv
						.getCoordX()) || (mapView.getMapCenterOdv()
				.getCoordY() != mapCenterOdv.getCoordY()));

		super.updateViewport(mapCenterOdv, zoomlevel);

		if (zoomlevel >= minZoomLevelToAppear) {
			// On zoom-out, markers and pending searches are discarded before a fresh search for
			// the larger area.
			if (zoomedOut) {
				if (activeRequest != null) {
					activeRequest.abort();
					activeRequest = null;
				}

				requestQueue.clear();
				removeAllPoints();
			}

			if (requestPoints) {
				requestPoints();
			}

		} else {
			// Below the minimum zoom, nothing is shown or fetched.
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
		
		// Only cancels searches; markers stay on the map until removed elsewhere.
		if (!enabled) {
			synchronized (requestIDs) {
				for (Long requestId : requestIDs) {
					HttpRequestManager.getInstance().cancelRequest(requestId);
				}
			}
		}
	}

}
