/*
 * Serializable holder that pairs a TripEventView with its TripEvent through plain getters and
 * setters; refreshView has an empty body, so calling it on this class changes nothing.
 */
package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

import java.io.Serializable;

public class TripEventViewCustomizer implements Serializable
{
	protected TripEventView tripEventView;
	protected TripEvent tripEvent;

	public TripEventView getTripEventView() {
		return tripEventView;
	}
	public void setTripEventView(TripEventView tripEventView) {
		this.tripEventView = tripEventView;
	}
	public TripEvent getTripEvent() {
		return tripEvent;
	}
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}

	public void refreshView()
	{
	}
}
