/*
 * Shows parking objects as map markers whose icon reflects live occupancy, using the same queue as
 * the park-and-ride overlay: requestPoints queues one area search, and nextRequest runs searches
 * one at a time while the response and abort callbacks move on to the next. Unlike that overlay,
 * the callbacks keep working through the queue only while the overlay is enabled. Each marker is
 * stamped with originOverlayTag, so the map can remove them by tag after the overlay is disabled.
 * Tapping a marker shows a "please wait" text, then fires a separate details request whose
 * listener fills the info window from the clicked object's attributes.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay for Parking Objects
 * 
 */
public class ParkingObjectOverlay extends Overlay implements IHttpListener,
		LiveUpdateListener, Marker.OnMarkerClickListener {

	public static final String LOG_TAG = "ParkingObjectOverlay";

	protected double factorX;
	protected double factorY;
	private final MapView mapView;
	private boolean isMoving;

	int width;
	int height;

	private final List<ParkObjectRequest> requestQueue = Collections
			.synchronizedList(new ArrayList<ParkObjectRequest>());

	private ParkObjectRequest activeRequest;
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
	private ArrayList<Marker> pointList = new ArrayList<Marker>();
	/**
	 * The object of the last clicked marker, captured by requestParkObjects.
	 */
	private Odv selectedParkingObject = null;

	public ParkingObjectOverlay(Context context, MapConfiguration config,
			MapView mapView) {
		super(config, context);
		// The tag stamped on every marker so that removePointsWithOriginOverlay can find them
		// without pointList.
		originOverlayTag = LOG_TAG;
		this.mapView = mapView;
		minZoomLevelToAppear = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;

		if (minZoomLevelToAppear == -1) {
			// Falls back to five levels below the deepest zoom when configured as -1.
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
	 * Runs the head of the queue and records its ID, or redraws the map once the queue is empty.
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
		activeRequest = null;
		
		// The queue is worked through only while enabled; once disabled, the remaining searches
		// wait until setMoving or updateViewport clears them.
		if (isEnabled()) {
			nextRequest();
		}
	}

	@Override
	public void onContentUpdate(HttpRequest arg0) {
	}

	@Override
	public void onContentUpdate(Object sender, Object response) {
		if (!isEnabled()) {
			return;
		}

		if (activeRequest != null && activeRequest.isActive()) {

			if (response instanceof Odv) {

				Odv dest = (Odv) response;
				// Changes the response object before the duplicate check, so the tag and type take
				// part in it and the marker is created with them.
				dest.getTags().add("TAG_PARKING");
				dest.setType("poi");

				if (!containsPoint(dest)) {
					String iconSuffix = "";

					// An occupancy icon is chosen only when all three attributes exist. For
					// example occ 50 and free 20 give _low, occ 95 and free 20 give _high, and
					// free 5 gives _full. A value that fails to parse stays 0, so an unparseable
					// free count gives _full.
					if (dest.getAttributes() != null
							&& dest.getAttributes().containsKey("PARKING_RT_FREE")
							&& dest.getAttributes().containsKey("PARKING_RT_OCC")
							&& dest.getAttributes().containsKey("NumberOfParkingPlaces")) {
						int free = 0;
						int occ = 0;

						try {
							free = Integer.parseInt(dest.getAttribute("PARKING_RT_FREE"));
							occ = Integer.parseInt(dest.getAttribute("PARKING_RT_OCC"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						if (occ < 90 && free > 10) {
							iconSuffix = "_low";
						} else 	if (occ < 100 && free > 10) {
							iconSuffix = "_high";
						} else {
							iconSuffix = "_full";
						}
					}
					
					dest.setIcon(ImageHelper.getBitmap(getContext(), "parking_house" + iconSuffix));
					
					// Passing this as the click listener sends taps on these markers to
					// onMarkerClick.
					Marker point = mapView.addPoint(dest, 1, false, this);

					point.setMinZoomLevelToAppear(minZoomLevelToAppear);
					point.setOverlayOrigin(originOverlayTag);

					synchronized (pointList) {
						pointList.add(point);
					}
				}
			}
		}
	}

	/**
	 * Check if a point equal to the given one (ignoring the name) is already
	 * added to the map.
	 * 
	 * @param dest
	 * @return true if the map contains the Point odv
	 */
	private synchronized boolean containsPoint(Odv dest) {
		for (Marker p : pointList) {
			if (p.odv.equalsIgnoreName(dest)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Frees the slot; the next search starts only if the overlay is still enabled.
	 */
	@Override
	public void onResponseReceived(HttpRequest arg0) {
		activeRequest = null;
		if (isEnabled()) {
			nextRequest();
		}
	}

	/**
	 * Removes only the markers tracked in pointList, then redraws.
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

	/**
	 * One area search per viewport, with no object cap or extra parameters; skipped when the map
	 * has no centre or is moving.
	 */
	public void requestPoints() {
		if (mapView.getMapCenterOdv() == null) {
			return;
		}

		if (isMoving) {
			return;
		}

		if (mapView.getZoomLevel() >= minZoomLevelToAppear) {
			// Half the latitude span in microdegrees; the larger of the two half-spans becomes the
			// radius.
			int radiusBoundsX = Math.abs(mapView.getProjection()
					.getBoundingBox().getLatSouthE6()
					- mapView.getProjection().getBoundingBox().getLatNorthE6())
					/ 2;

			int radiusBoundsY = Math.abs(mapView.getProjection()
					.getBoundingBox().getLonEastE6()
					- mapView.getProjection().getBoundingBox().getLonWestE6())
					/ 2;

			int radius = (radiusBoundsX > radiusBoundsY) ? radiusBoundsX
					: radiusBoundsY;

			ParkObjectRequest request = new ParkObjectRequest(
					mapView.getMapCenterOdv(), radius, (IHttpListener) this);
			request.setLiveListener((LiveUpdateListener) this);

			requestQueue.add(request);

			nextRequest();
		}
	}

	@Override
	public void setMoving(boolean moving) {
		super.setMoving(moving);
		boolean wasMoving = isMoving;
		isMoving = moving;

		// Any change of moving state aborts the running search and empties the queue.
		if (activeRequest != null) {
			activeRequest.abort();
			activeRequest = null;
		}

		requestQueue.clear();

		// When disabled, markers are removed by origin tag and the tracking list is emptied, so
		// none are left behind.
		if (!isEnabled()) {
			mapView.removePointsWithOriginOverlay(originOverlayTag);
			pointList.clear();
		}

		// A new search follows only when motion ends, the zoom is allowed and the overlay is
		// enabled.
		if (wasMoving && !moving
				&& mapView.getZoomLevel() >= minZoomLevelToAppear && isEnabled()) {
			requestPoints();
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.width = width;
		this.height = height;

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

		// Compares the map's zoom and centre with the incoming ones before super.updateViewport; a
		// lower incoming zoom discards markers and searches before searching again.
		boolean zoomedOut = (mapView.getZoomLevel() > zoomlevel) ? true : false;

		// did content move enough to be reloaded?

		boolean requestPoints = (zoomChanged
				|| (mapView.getMapCenterOdv().getCoordX() != mapCenterOdv
						.getCoordX()) || (mapView.getMapCenterOdv()
				.getCoordY() != mapCenterOdv.getCoordY()));

		super.updateViewport(mapCenterOdv, zoomlevel);

		if (zoomlevel >= minZoomLevelToAppear) {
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
			// Below the minimum zoom, searches and markers are dropped.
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
		// Cancels tracked searches at once. Marker removal by tag runs 500 ms later on a Handler
		// bound to the calling thread, which therefore needs a Looper.
		if (!enabled) {
			synchronized (requestIDs) {
				for (Long requestId : requestIDs) {
					HttpRequestManager.getInstance().cancelRequest(requestId);
				}
			}
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mapView.removePointsWithOriginOverlay(originOverlayTag);
					mapView.postInvalidate();
				}
			}, 500);
		}
	}

	/**
	 * Returning true marks the tap as handled.
	 */
	@Override
	public boolean onMarkerClick(Marker point, MapView mapView) {
		// set "please wait" status to the marker. Perform the http requests
		// and update the marker.
		selectedParkingObject = point.odv;

		point.setSubDescription(context.getResources().getString(R.string.please_wait_with_dots));
		point.showInfoWindow();

		requestParkObjects(point, mapView);
		return true;
	}

	protected void requestParkObjects(final Marker point, MapView mapView) {
		// The listener reads the object captured here, so a later click on another marker does
		// not change what this marker shows.
		final Odv parkingObject = selectedParkingObject;
		// The details listener builds the text only from attributes that exist; for example, with
		// only PARKING_RT_OCC "40" present it yields the OCC label, ": 40%" and a newline.
		ParkObjectRequest pok = new ParkObjectRequest(parkingObject, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				String description = "";

				if (parkingObject.getAttributes().containsKey("NumberOfParkingPlaces")) {
					description += I18n.get("Parking.NumberOfAvailableSlots") + ": " + parkingObject.getAttributes().get("NumberOfParkingPlaces") + "\n";
				}

				if (parkingObject.getAttributes().containsKey("PARKING_RT_FREE")) {
					description += I18n.get("Parking.NumberOfFreeSlots") + ": " + parkingObject.getAttributes().get("PARKING_RT_FREE") + "\n";
				}

				if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC")) {
					description += I18n.get("Parking.OCC") + ": " + parkingObject.getAttributes().get("PARKING_RT_OCC") + "%\n";
				}

				if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")) {
					// The trend label is looked up under "Parking.OCCTrend." plus the raw trend
					// value.
					String key = "Parking.OCCTrend." + parkingObject.getAttributes().get("PARKING_RT_OCC_TREND");
					String trend = I18n.get(key);
					description += I18n.get("Parking.OCCTrend") + ": " + trend + "\n";
				}

				// If no attribute was present, a fallback message is shown instead of an empty
				// text.
				if (description.length() == 0) {
					description += I18n.get("Parking.NoInformationAvailable");
				}				

				point.setSubDescription(description);

				// The background step does nothing. onPostExecute runs on the main thread, so the
				// info window refresh happens there.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						// refresh the info window
						point.showInfoWindow();
					}

					@Override
					protected Void doInBackground(Void... params) {

						return null;
					}
				}.execute();
			}

			@Override
			public void onAborted(HttpRequest request) {
				// nothing
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
				// nothing
			}
		});

		// This request bypasses the queue, activeRequest and requestIDs, so disabling the overlay
		// does not cancel it.
		pok.start();
	}
}
