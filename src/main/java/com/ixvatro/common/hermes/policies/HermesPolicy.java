package com.ixvatro.common.hermes.policies;

import android.location.Location;

import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.TwoReturnValues;

/**
 * How the trip companion follows one kind of travel: it matches positions and the time to the
 * events of the trip.
 */
public interface HermesPolicy {

	void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> nearestRP, Odv position, Location location);

	void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> nearestRP, Odv position, Location location);

	void matchTripEventToPosition(Odv position, long time);

	void matchTripEventToTime();

	void tripEventChanged(HermesTripEvent te);

	boolean ignoresPastTrips();

	boolean supportsInaccuratePositionUpdates();

	void cleanup();
}
