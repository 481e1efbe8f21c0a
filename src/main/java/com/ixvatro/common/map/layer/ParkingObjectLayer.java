/*
 * Map layer that shows parking garages as points, fetched as a JSON list from one configured URL
 * and hidden below a minimum zoom level. Requests start when the map stops moving or the zoom
 * changes, and movement or zooming out aborts the pending one. onResponseReceived turns each entry
 * into a tagged point with an occupancy icon.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingObjectLayer extends PointLayer implements IHttpListener {

	public ParkingObjectLayer(Context context, MapConfiguration config, int priority) {
		super(context, config, priority, false, true);
		
		// A value of -1 means derive it from the config as two below the level count, e.g. 18
		// levels give 16. The field initializer below runs right after super(...), before this
		// body, so it does not overwrite these values.
		minZoomlevelToShow = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;
		
		if (minZoomlevelToShow == -1 && config != null)
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
	}

	private HttpRequest parkingObjectListRequest;
	private int minZoomlevelToShow = 0;

	@Override
	public void setMoving(boolean moving) {
		// Every call aborts a pending request; new points are requested only on the change from
		// moving to stopped, at or above the minimum level.
		boolean wasMoving = isMoving();
		super.setMoving(moving);

		if (parkingObjectListRequest != null) {
			parkingObjectListRequest.abort();
			parkingObjectListRequest = null;
		}

		if (wasMoving && !moving) {
			if (getZoomlevel() >= minZoomlevelToShow)
				requestPoints();
		}
	}

	private void requestPoints() {
		parkingObjectListRequest = HttpGetRequest.request(AppConfig.getInstance().Map_ParkingObject_Url, false, this);
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		// Prevent handling of update when config isn't set yet
		if (config == null)
			return;

		// The old zoom and centre are compared before super.updateViewport replaces them. A pure
		// pan sets zoomChanged but neither zoomIn nor zoomOut, so no request is made here.
		boolean zoomChanged = false;

		boolean zoomOut = false;
		if (getZoomlevel() > zoomlevel)
			zoomOut = true;
		boolean zoomIn = false;
		if (getZoomlevel() < zoomlevel)
			zoomIn = true;

		// Zoomlevel changed
		if (getZoomlevel() != zoomlevel)
			zoomChanged = true;

		// Center coordinates changed
		if (getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY()) {
			zoomChanged = true;
		}

		super.updateViewport(center, zoomlevel);

		if (zoomlevel >= minZoomlevelToShow) {
			if (zoomOut) {
				// Drop the pending request and all shown points
				if (parkingObjectListRequest != null) {
					parkingObjectListRequest.abort();
					parkingObjectListRequest = null;
				}

				removeAll();
			}

			if (zoomChanged && (zoomIn || zoomOut)) {
				requestPoints();
			}
		} else {
			if (parkingObjectListRequest != null) {
				parkingObjectListRequest.abort();
				parkingObjectListRequest = null;
			}

			// Below the minimum level the layer is emptied and stays empty until a request is made
			// at a high enough level.
			removeAll();
		}
	}

	@Override
	public void onAborted(HttpRequest req) {
		// Do NOTHING
	}

	@Override
	public void onContentUpdate(HttpRequest req) {
		// Do NOTHING
	}

	/**
	 * Each entry needs name, id, x, y and hasRealtime. An exception stops at the failing entry,
	 * keeping points already added, and a repaint is still requested.
	 */
	@Override
	public void onResponseReceived(HttpRequest req) {
		try {
			JSONArray arr = new JSONArray(req.getResponseAsString("UTF-8"));

			for (int i = 0; i < arr.length(); i++) {
				JSONObject y = arr.getJSONObject(i);


				final String name = y.getString("name");
				final int id = y.getInt("id");
				final int x = y.getInt("x");
				final int posY = y.getInt("y");
				final boolean hasRealtime = y.getBoolean("hasRealtime");

				Odv odv = new Odv();
				odv.setType("poi");
				odv.setID("" + id);
				odv.getTags().add("TAG_PARKING");
				odv.setName(name);

				odv.setCoords(x, posY);

				if (hasRealtime) {
					final int occPercent = y.getInt("realtimeOccPercentage");
					final int freeParking = y.getInt("realtimeFreeParkingSpaces");

					// E.g. 50% occupancy with 20 free gives low, 95% with 20 free gives high, and
					// 5 free gives full at any occupancy.
					if (occPercent < 90 && freeParking > 10) {
						odv.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_low"));
					} else if (occPercent < 100 && freeParking > 10) {
						odv.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_high"));
					} else {
						odv.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_full"));
					}
				} else {
					odv.setIcon(ImageHelper.getBitmap(getContext(), "parking_house"));
				}

				addPoint(odv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setNeedsRepaint();
	}
}
