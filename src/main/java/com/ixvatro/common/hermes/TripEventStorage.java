/*
 * Offers lookups over an ordered list of trip events that is held by reference. They find the
 * first event with a given action, search forward or backward from a given event, count matching
 * events from it onward, and return its neighbours. The given event is located with indexOf, so
 * equals decides its position and the first equal element wins.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripEventStorage {
	List<HermesTripEvent> tripEvents = null;

	public TripEventStorage(List<HermesTripEvent> tripEvents){
		this.tripEvents = tripEvents;
	}

	public HermesTripEvent findFirstWithAction(TripEvent.Action action) {
		for (HermesTripEvent hte : tripEvents) {
			TripEvent tripEvent = hte.getTripEvent();
			if(tripEvent.getAction() == action){
				return hte;
			}
		}
		return null;
	}

	public HermesTripEvent findNextWithAction(TripEvent.Action action, HermesTripEvent currentTripEvent) {
		int index = tripEvents.indexOf(currentTripEvent);
		// The search starts at the current event itself, so that event is returned when it already
		// has the wanted action.
		for (int i = index; i < tripEvents.size(); i++) {
			HermesTripEvent hte = tripEvents.get(i);
			TripEvent tripEvent = hte.getTripEvent();
			if(tripEvent.getAction() == action){
				return hte;
			}
		}
		return null;
	}

	public int findNumberOfTripEventsWithAction(TripEvent.Action action, HermesTripEvent currentTripEvent) {
		int count = 0;
		int index = tripEvents.indexOf(currentTripEvent);
		// The count also includes the current event. For example, actions A,B,A,A with the current
		// event at index 1 and action A give 2.
		for (int i = index; i < tripEvents.size(); i++) {
			HermesTripEvent hte = tripEvents.get(i);
			TripEvent tripEvent = hte.getTripEvent();
			if(tripEvent.getAction().equals(action)){
				count++;
			}
		}
		return count;
}

	public HermesTripEvent findPreviousWithAction(TripEvent.Action action, HermesTripEvent currentTripEvent) {
		int index = tripEvents.indexOf(currentTripEvent);
		// This backward search also includes the current event.
		for (int i = index; i >= 0; i--) {
			HermesTripEvent hte = tripEvents.get(i);
			TripEvent tripEvent = hte.getTripEvent();
			if(tripEvent.getAction().equals(action)){
				return hte;
			}
		}
		return null;
	}

	public HermesTripEvent next(HermesTripEvent currentTripEvent) {
		int index = tripEvents.indexOf(currentTripEvent);
		//the last trip event is never returned as a successor
		if(index < tripEvents.size()-2){
			return tripEvents.get(index+1);
		}
		return null;
	}

	public HermesTripEvent previous(HermesTripEvent currentTripEvent) {
		int index = tripEvents.indexOf(currentTripEvent);
		// The first event, or an event not in the list (index -1), has no predecessor and gives
		// null.
		if(index > 0){
			return tripEvents.get(index-1);
		}
		return null;
	}
	
}
