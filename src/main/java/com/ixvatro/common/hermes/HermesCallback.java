package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

/**
 * What the trip companion's engine asks of the component that runs it.
 */
public interface HermesCallback {

	Trip findPossibleEarlierTrip();

	void gotoSleep(long sleepTime, boolean autoFinished);

	void onResult(HermesListener.MessageHeaders msgHeader, Object... resultObj);

	void onTripNotFeasibleAnymore(Trip trip, PartialTrip routeBefore, PartialTrip interchanges, PartialTrip routeAfter, long earliestDeparture);

	void requestLocationUpdatesInterval(int msgCode);

	void scheduleRunnable(long hermesTimestamp, Runnable runnable);
}
