/*
 * Queues tile requests and runs at most MAX_PARALLEL of them at once, each on its own new Thread.
 * enqueue, onRunnableFinished and every MainLoop heartbeat call checkQueue. checkQueue drops
 * finished entries from the active list and starts the request at the head of the queue if a slot
 * is free. Each method that touches activeTileRequests is synchronized on the manager, so the
 * lists change together.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RequestManager implements MainLoop.HeartbeatListener {
	public static final int MAX_PARALLEL = 4;
	private static RequestManager instance;

	/**
	 * Pending requests; index 0 is the next one to start.
	 */
	private final List<TileRequest> queue =	Collections.synchronizedList(new ArrayList<TileRequest>());
	private ArrayList<TileRequest> activeTileRequests = new ArrayList<TileRequest>();
	
	public static RequestManager getInstance() {
		// The first call creates the manager and registers it for heartbeats, so checkQueue also
		// runs without new enqueues.
		if (RequestManager.instance == null) {
			RequestManager.instance = new RequestManager();
			MainLoop.getInstance().addListener(instance);
		}

		return RequestManager.instance;
	}

	public synchronized boolean abortRequest(long requestID) {
		Iterator<TileRequest> it = queue.iterator();
		while (it.hasNext()) {
			final TileRequest tr = it.next();
			if (tr.getRequestID() == requestID) {
				Log.v("TileReq", " abort: "+requestID);
				
				// Only queued requests are searched; a request that has already left the queue
				// returns false and is not aborted.
				activeTileRequests.remove(tr);
				tr.abort();
				it.remove();
				return true;
			}
		}
		return false;
	}

	
	public synchronized void checkQueue() {
		String activeRequestNames = "";
		int activeRequests = activeTileRequests.size();
		// Walking backwards lets remove(i) run without skipping the next element.
		for (int i=activeRequests-1; i>=0; i--) {
			TileRequest req = activeTileRequests.get(i);
			if (!req.isActive()) {
				activeTileRequests.remove(i);
			} else {
				activeRequestNames += req.getKey()+", ";
			}
		}
		
		if (queue.size() > 0) {
			// take prioritized request
			final TileRequest req = queue.get(0);
			
			boolean queueBusy = true;
			// At most one request starts per call. For example, with 3 active and 5 queued, one
			// starts (4 active) and later calls start none until a request finishes or stops being
			// active.
			if (activeTileRequests.size() < MAX_PARALLEL) {
				queueBusy = false;
			}
			MDVLogger.v("RequestManager", "Queue too busy for tile "+req.getKey()+"? "+queueBusy + " with "+activeRequestNames );
			
			if (!queueBusy) {
				// start download
				Log.v("RequestManager", "TileReq: starting "+req.getKey());
				final Thread t = new Thread(req);
				queue.remove(req);
				activeTileRequests.add(req);
				t.start();	
				MDVLogger.v("RequestManager", "Queue size: "+queue.size()+" TileReq: started "+req.getKey()+" id: "+req.getRequestID());
				
			}
		}
	}

	public synchronized void clearQueue() {
		queue.clear();
		String aktiveRequestNames = "Clearing RequestQueue.activeRequests: ";
		Iterator<TileRequest> it = activeTileRequests.iterator();
		while (it.hasNext()) {
			TileRequest req = it.next();
			aktiveRequestNames += req.getKey()+", ";
		}
		MDVLogger.v("TileReq", aktiveRequestNames);
		
		// Active requests are dropped from tracking without abort being called, so their threads
		// keep running.
		activeTileRequests.clear();
	}

	/**
	 * Aborts active requests whose key is in the given set and removes
	 * the tile requests from the queue.
	 * @param tileRequestKeys
	 */
	public synchronized void clearTileDownloads(Set<String> tileRequestKeys) {
		// Matching queued requests are removed, and matching requests already started are aborted.
		Iterator<TileRequest> it = queue.iterator();
		while (it.hasNext()) {
			Runnable runnable = it.next();
			if (runnable instanceof TileRequest) {
				TileRequest req = (TileRequest)runnable;
				if (tileRequestKeys.contains(req.getKey())) {
					// Queued requests are normally not yet started, so abort is called only if one
					// already reports itself active.
					if (req.isActive()) {
						req.abort();
					}
					it.remove();
				}
			}
		}
		Iterator<TileRequest> active = activeTileRequests.iterator();
		while (active.hasNext()) {
			TileRequest req = active.next();
			if (tileRequestKeys.contains(req.getKey())) {
				req.abort();
				active.remove();
			}
		}
	}

	/**
	 * adds a request
	 * 
	 * @param tileRequest
	 */
	public synchronized void enqueue(final TileRequest tileRequest, boolean highPriority) {
		// A high-priority request jumps to the front; in an empty queue, appending gives the same
		// result.
		if (queue.size() > 0 && highPriority) {
			queue.add(0, tileRequest);
		} else {
			queue.add(tileRequest);
		}
		Log.v("TileReq", "TileReq: enqueued "+tileRequest.getKey()+", now having "+queue.size()+" queued.");
		checkQueue();
	}
	

	public synchronized void onRunnableFinished(final TileRequest request) {
		Log.v("TileReq", "TileReq: finished "+request.getKey());
		// Removing the request frees its slot, so the checkQueue call that follows can start the
		// next queued request.
		activeTileRequests.remove(request);
		checkQueue();
	}

	@Override
	public void onHeartbeat(long loopCount) {
		checkQueue();		
	}
}
