/*
 * Builds one statistics request for each partial trip of a trip and acts as the shared listener
 * for all of them. Legs are numbered from 1. The requests are created up front but are sent only
 * when startStatReuqests is called. The first response received marks the trip as reported, and
 * aborts and content updates are ignored.
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

public class StatHelper implements IHttpListener {

	private ArrayList<StatRequest> statRequests = new ArrayList<StatRequest>();
	
	private Trip trip;
	
	public StatHelper(Trip trip){
		this.trip = trip;
		for(PartialTrip p : trip.getPartialTrips()){
			// indexOf returns the first match, so a partial trip listed twice gets the same
			// position both times.
			statRequests.add(new StatRequest(p,trip.getSessionId(),trip.getRequestId(),trip.getPartialTrips().indexOf(p)+1,this));
		}
	}
	
	public void startStatReuqests(){
		for(StatRequest r : statRequests){
			r.start();
		}
	}

	@Override
	public void onAborted(HttpRequest request) {}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// The check keeps the flag from being written again when further legs respond.
		if(!trip.getGenericAttributes().containsKey("stat_requests_sent"))
			trip.getGenericAttributes().put("stat_requests_sent","TRUE");
	}
	
}
