/*
 * Serializable holder for one TripView with an empty refreshView, so calling it on this class
 * changes nothing.
 */
package com.ixvatro.efa.ui.views.trip;

import java.io.Serializable;

public class TripViewCustomizer implements Serializable
{
	protected TripView tripView;
	
	public TripView getTripView() {
		return tripView;
	}

	public void setTripView(TripView tripView) {
		this.tripView = tripView;
	}
	
	public void refreshView()
	{
	}
}
