/*
 * Loads vehicle-sharing bike and car points for the area around the map center through coord
 * requests that run one at a time from a queue. requestPoints queues a bike request and a car
 * request, and nextRequest starts the head of the queue when nothing is active. Points arrive one
 * by one through onContentUpdate while the active request runs, and a response or abort starts the
 * next request. requestIDs keeps the IDs of the last 100 started requests so that setVisible can
 * cancel them when the layer is hidden. A change in moving state, or a viewport change that drops
 * the zoom or goes below the minimum zoom, aborts the active request and clears the queue.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.Collections;
import java.util.List;

public class VehicleSharingLayer extends PointLayer implements IHttpListener, LiveUpdateListener
{
	public static final String LOG_TAG = "VehicleSharingLayer";

	private CoordRequest activeRequest;

	private final List<CoordRequest> requestQueue = Collections.synchronizedList(new ArrayList<CoordRequest>());

	private boolean requestBikeStations = true;

	private boolean requestCarStations = true;

	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);

	private int minZoomlevelToShow;

	public VehicleSharingLayer(Context context, MapConfiguration config, int myLayerType)
	{
		super(context, config, myLayerType, false);

		if(AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel == -1)
		{
			// With no configured minimum, points show from five levels below the number of zoom
			// levels, e.g. 18 zoom levels give 13.
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 5;
		}
		else
		{
			minZoomlevelToShow = AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel;
		}
	}

	@Override
	protected Bitmap getIcon(InteractablePoint interactablePoint)
	{
		// Icon lookup order: the point's own bitmap, the first tag lowercased as a resource name,
		// "map_type_" plus the type, then the type itself; null if all of them fail.
		Bitmap bitmap = interactablePoint.getIcon();

		if(bitmap == null)
		{
			if(interactablePoint.odv.getTags() != null && !interactablePoint.odv.getTags().isEmpty())
			{
				String resourceName = interactablePoint.odv.getTags().get(0).toLowerCase();
				bitmap = ImageHelper.getBitmap(context, resourceName);
			}
		}

		if(bitmap == null)
		{
			String resourceName = "map_type_" + interactablePoint.odv.getType();
			bitmap = ImageHelper.getBitmap(context, resourceName);
		}

		if(bitmap == null)
		{
			bitmap = ImageHelper.getBitmap(context, interactablePoint.odv.getType());
		}

		return bitmap;
	}

	public boolean isRequestBikeStations()
	{
		return requestBikeStations;
	}

	public boolean isRequestCarStations()
	{
		return requestCarStations;
	}

	private void nextRequest()
	{
		// Starts the next queued request only when none is running, so requests never overlap.
		if((activeRequest == null || !activeRequest.isActive()) && !requestQueue.isEmpty())
		{
			activeRequest = requestQueue.remove(0);
			// Locked because setVisible copies the buffer under the same lock.
			synchronized (requestIDs)
			{
				requestIDs.add(activeRequest.getRequestID());
			}

			activeRequest.start();
		}
	}

	@Override
	public void onAborted(HttpRequest source)
	{
		Log.d(LOG_TAG, "Aborted!");

		activeRequest = null;

		nextRequest();
	}

	@Override
	public void onContentUpdate(HttpRequest source)
	{

	}

	@Override
	public void onContentUpdate(Object source, Object data)
	{
		if(!isVisible())
		{
			return;
		}

		// Updates that arrive after the active request was aborted or finished are dropped.
		if(activeRequest == null || !activeRequest.isActive())
		{
			return;
		}

		if(data instanceof Odv)
		{
			Odv odv = (Odv) data;
			// The tag is added before the duplicate check, so a duplicate that is ignored still
			// receives it.
			odv.getTags().add("TAG_VEHICLE_SHARING");

			if(containsPoint(odv))
			{
				return;
			}

			addPoint(odv);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest source)
	{
		// Precondition: only CoordRequests report to this listener, because the source is cast
		// without a check.
		MDVLogger.v(LOG_TAG, "Found " + ((CoordRequest) source).getFoundMatches().size() + " points. Size of existing points: " + getPoints().size());

		activeRequest = null;

		nextRequest();
	}

	private void requestPoints()
	{
		if(getCenter() == null || isMoving())
		{
			return;
		}

		double factorX = getFactorX();
		double factorY = getFactorY();

		// Pixel size divided by the factor gives world units, and the larger side becomes the
		// request size, e.g. 1080 by 1920 pixels at factor 2 gives 960.
		int screenWidth = (int)(getWidth() / factorX);
		int screenHeight = (int)(getHeight() / factorY);

		int screenDimension = screenWidth > screenHeight ? screenWidth : screenHeight;

		if(requestBikeStations)
		{
			CoordRequest request = new CoordRequest(getCenter(), screenDimension, this, getContext());
			request.setMaxObjectNum(500);
			request.setLiveListener(this);
			// Below the minimum zoom the request is still queued, but without vehicle-sharing
			// filters.
			if(getZoomlevel() >= minZoomlevelToShow)
			{
				request.addFilter("CALL_A_BIKE");
				request.addVehicleSharing("bike");
			}

			requestQueue.add(request);
		}
		if(requestCarStations)
		{
			CoordRequest request = new CoordRequest(getCenter(), screenDimension, this, getContext());
			request.setMaxObjectNum(500);
			request.setLiveListener(this);
			if(getZoomlevel() >= minZoomlevelToShow)
			{
				request.addVehicleSharing("car");
			}

			requestQueue.add(request);
		}

		nextRequest();
	}

	@Override
	public void setMoving(boolean newMoving)
	{
		boolean oldMoving = isMoving();
		super.setMoving(newMoving);

		// Any change in moving state aborts pending work, so no results arrive during a move.
		if(activeRequest != null)
		{
			activeRequest.abort();
			activeRequest = null;
		}
		requestQueue.clear();

		// Only the end of a move, at sufficient zoom, triggers a new request.
		if(oldMoving && !newMoving)
		{
			if(getZoomlevel() >= minZoomlevelToShow)
			{
				requestPoints();
			}
		}
	}

	public void setRequestBikeStations(boolean requestBikeStations)
	{
		this.requestBikeStations = requestBikeStations;
	}

	public void setRequestCarStations(boolean requestCarStations)
	{
		this.requestCarStations = requestCarStations;
	}

	@Override
	public void setSize(int newWidth, int newHeight)
	{
		super.setSize(newWidth, newHeight);

		requestPoints();
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		if(!visible)
		{
			// The IDs are copied under the lock and cancelled outside it, so the lock is not held
			// during the cancel calls.
			List<Long> ids = new ArrayList<Long>();
			synchronized (requestIDs)
			{
				for(Long id : requestIDs)
				{
					ids.add(id);
				}
			}
			for(Long id : ids)
			{
				HttpRequestManager.getInstance().cancelRequest(id);
			}
		}
	}

	@Override
	public void updateViewport(Odv newCenter, int newZoomlevel)
	{
		if(config == null)
		{
			return;
		}

		// Read before super.updateViewport, which replaces the zoom and center these comparisons
		// need.
		final int oldZoomlevel = getZoomlevel();
		// True only when the zoom number decreases; an increase still counts as centerChanged
		// below.
		boolean zoomlevelChanged = oldZoomlevel > newZoomlevel;
		boolean centerChanged = false;

		if(getZoomlevel() != newZoomlevel
			|| (getCenter().getCoordX() != newCenter.getCoordX() || getCenter().getCoordY() != newCenter.getCoordY()))
		{
			centerChanged = true;
		}

		super.updateViewport(newCenter, newZoomlevel);

		if(newZoomlevel >= minZoomlevelToShow)
		{
			if(zoomlevelChanged)
			{
				if(activeRequest != null)
				{
					activeRequest.abort();
					activeRequest = null;
				}
				requestQueue.clear();
				// After a zoom decrease, the old points are cleared before new ones load.
				removeAll();
			}
			if(centerChanged)
			{
				requestPoints();
			}
		}
		else
		{
			// Below the minimum zoom, all work stops and every point is removed.
			if(activeRequest != null)
			{
				activeRequest.abort();
				activeRequest = null;
			}
			requestQueue.clear();

			removeAll();
		}
	}
}
