/*
 * Sends the recent track of Odv points, each carrying coordinates and a real time, to a journey
 * search request on a timer, and passes the vehicles found to a listener. Callers add points with
 * addNewCurrentOdv, which keeps at most 30. start schedules a Timer task that runs at most every
 * 10 s and stops 5 minutes after construction. Each run sends the points from the first one within
 * 120 s of now to the end of the list. The response arrives through onResponseReceived, which
 * stores the lines map and forwards it. currentOdvs is the lock shared by the adding code and the
 * timer thread.
 */
package com.ixvatro.common.hermes;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VehicleVerifier implements IHttpListener {
	
	public interface VehicleVerifierListener{
		void onVehicleFound(Map<String, VehicleInfo> vehicleJnyIdMap);
	}

	class VehicleVerifierTimerTask extends TimerTask {
		

		@Override
		public void run() {
			synchronized (currentOdvs) {
				
				// lifetime is the construction time, so the task stops itself 5 minutes after the
				// verifier was built, not after start was called.
				if(SystemClock.elapsedRealtime() - lifetime > MAX_LIFETIME){
					Log.d(CLAZZ, "Timer expired. Stopping it.");
					stop();
					return;
				}
				
				// lastRun is static, so this 10 s gate is shared by every VehicleVerifier instance
				// and also limits a shorter updateInterval.
				if(SystemClock.elapsedRealtime()-lastRun < 10000){
					return;
				}
				lastRun = SystemClock.elapsedRealtime();
				int index = 0;
				// Points are in insertion order, and the first one whose real time lies within 120
				// s of now marks the start of the sublist. If none does, index stays 0 and the
				// whole list is sent. For example, points at now-300 s, now-90 s and now-10 s give
				// index 1.
				for (int i = 0; i < currentOdvs.size(); i++) {
					Odv odv = currentOdvs.get(i);
					long diff = Math.abs(System.currentTimeMillis()-odv.getRealTime());
					Log.d(CLAZZ, "i: "+i+" diff: "+diff);
					if(diff <= TIME_SPAN_TRACK_DURATION){
						index = i;
						break;
					}
				}
				if(findJourneysRequest != null)
					findJourneysRequest.request(currentOdvs.subList(index, currentOdvs.size()));
				Log.d(CLAZZ, "sublist for request: ["+index+","+currentOdvs.size()+"]");
			}
		}
	}

	static final long MIN_TIME_BETWEEN_REQUESTS = 20000;
	/**
	 * Time back in milliseconds
	 */
	public static final long TIME_SPAN_TRACK_DURATION = 120000;
	/**
	 * Maximum number of ODVs to keep
	 */
	public static final int NUMBER_OF_STORED_ODVS = 30;
	/**
	 * Minimum quality a hit must have to be considered to be a match
	 */
	public static final int MIN_HIT_MATCH_QUALITY = 700;
	/**
	 * This synchronized list is also the monitor for compound steps, such as the add-then-trim and
	 * the timer scan.
	 */
	volatile List<Odv> currentOdvs = Collections.synchronizedList(new ArrayList<Odv>());
	private volatile Map<String, VehicleInfo> feasibleLines = new HashMap<String, VehicleInfo>();
	private FindJourneysRequestJSON findJourneysRequest = null;
	static final String CLAZZ = "VehicleVerifier";
	private static long lastRun = -1;
	
	private VehicleVerifierListener listener;
	private final long updateInterval;
	
	Timer requestTimer = null;
	private static final long MAX_LIFETIME = 5*60*1000;
	private long lifetime;

	public VehicleVerifier() {
		this.updateInterval = MIN_TIME_BETWEEN_REQUESTS;
		this.findJourneysRequest = new FindJourneysRequestJSON(this);
		this.lifetime = SystemClock.elapsedRealtime();
	}
	
	public VehicleVerifier(long updateInterval) {
		this.updateInterval = updateInterval;
		this.findJourneysRequest = new FindJourneysRequestJSON(this);
		this.lifetime = SystemClock.elapsedRealtime();
	}

	public VehicleVerifier(VehicleVerifierListener listener) {
		this();
		this.listener = listener;
	}

	public void addNewCurrentOdv(Odv odv){
		synchronized (currentOdvs) {
			// Coordinates of -1 and a non-positive real time are rejected with
			// IllegalArgumentException before the point is stored.
			if(odv.getCoordX() == -1 || odv.getCoordY() == -1){
				throw new IllegalArgumentException("Given odv has invalid coords: "+odv.toString());
			}
			if(odv.getRealTime() <= 0){
				throw new IllegalArgumentException("Given odv has set invalid time: "+odv.getRealTime());
			}
			Log.d(CLAZZ,"Adding new odv: "+odv);
			currentOdvs.add(odv);
			// The oldest point is evicted first to keep at most NUMBER_OF_STORED_ODVS, so the 31st
			// add removes index 0.
			if(currentOdvs.size() > NUMBER_OF_STORED_ODVS){
				currentOdvs.remove(0);
			}
		}
	}

	public List<Odv> getCurrentOdvs() {
		synchronized (currentOdvs) {
			// The live list itself is returned, so a caller iterating it needs to hold the same
			// lock.
			return currentOdvs;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.w(CLAZZ, "on aborted");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// The request is cast to FindJourneysRequestJSON, so this listener works only with that
		// request type.
		this.feasibleLines = ((FindJourneysRequestJSON)request).getLines();
		if(listener != null)
			listener.onVehicleFound(feasibleLines);
	}

	public void setRequest(FindJourneysRequestJSON request) {
		this.findJourneysRequest = request;
	}

	public void start(){
		// Further start calls are ignored while a timer exists; the first run is immediate, and
		// the next ones follow every updateInterval ms.
		if(requestTimer == null){
			Log.d(CLAZZ, "Starting timer");
			requestTimer = new Timer();
			requestTimer.scheduleAtFixedRate(new VehicleVerifierTimerTask(), 0, updateInterval);
		}
	}

	public void stop(){
		if(requestTimer != null){
			Log.d(CLAZZ, "Stopping timer");
			// A cancelled Timer cannot be reused, so the field is cleared for a later start to
			// create a new one. That later start keeps the original lifetime.
			requestTimer.cancel();
			requestTimer = null;
			if(findJourneysRequest != null){
				findJourneysRequest.abort();
			}
		}
	}
}
