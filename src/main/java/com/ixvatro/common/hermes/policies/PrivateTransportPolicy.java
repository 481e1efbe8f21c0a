/*
 * Provides the base trip-event matching for walking-style private transport. An accurate fix
 * stores the route distance and accuracy, then matches the fix against the trip events Hermes
 * reports as nearby. Each nearby event becomes Hermes' ted in turn, may be announced as
 * approaching or made current, and may trigger a WALK_ARRIVE route check. Inaccurate fixes and
 * timer ticks are ignored.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.List;

/**
 * Default implementation for a policy for private transportation types like walking, cycling etc.
 */
public class PrivateTransportPolicy implements HermesPolicy {

    protected String LOG_TAG = "PrivateTransportPolicy";

    /**
     * Stays null until the first accurate update and is passed to routeHelper.routeCheck as it is.
     */
    protected Double distanceFromRoute;

    protected float accuracy;

    /**
     * Taken from indexOf, so it is -1 if ted is not in the current trip's event list.
     */
    protected int tedIndex;

    protected HermesTripEvent ted;

    protected RouteHelper routeHelper = null;

    protected final Hermes hermes;

    public PrivateTransportPolicy(Hermes hermes) {
        this.hermes = hermes;
        this.routeHelper = new RouteHelper(hermes);
    }

    public void accuratePosUpdate(TwoReturnValues<RoutePoint,Double> nearestRP, final Odv pos, final Location location) {
        // Must be set before matching, since the route checks inside matchTripEventToPosition read
        // both fields.
        distanceFromRoute = nearestRP.secondValue;
        accuracy = location.getAccuracy();
        matchTripEventToPosition(pos, hermes.hermesTime());
    }

    public void inaccuratePosUpdate(TwoReturnValues<RoutePoint,Double> nearestRP, final Odv position, final Location location) {
        // ignored for this kind of transportation
    }

    /**
     * Get the next trip event in the list and update the event's status based on distance from position.
     */
    @Override
    public void matchTripEventToPosition(Odv position, long time) {
        Log.d(LOG_TAG, "matchTripEventToPosition");

        long start = SystemClock.elapsedRealtime();
        List<HermesTripEvent> nearMatches = hermes.nearbyTripEvents(position);
        // Every nearby event overwrites Hermes' ted and distance, so after the loop Hermes holds
        // the last one in the list.
        for (HermesTripEvent te : nearMatches) {
            hermes.setTed(te);
            hermes.setTedDistance(te.getDistanceFromCurrentPosition());
            tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getTed());
            ted = te;

            // Both route indices are used only for logging.
            int routeIndex = hermes.getPreviousIndexOfMinTripPoint();
            int tedRouteIndex = hermes.getTed().getTripEvent().getRoutePointIndex();
            Log.d(LOG_TAG, "Ahead of route: routeIndex: " + routeIndex + " tedRouteIndex: " +
                    tedRouteIndex);

            // Within the snapping radius the event is announced and made current on every fix,
            // with no check against the current event. With several events in range, the last one
            // processed ends up current.
            if (hermes.getTedDistance() < CurrentPositionObserver
                    .getSnappingRadius(ted)) {
                Log.i(LOG_TAG, "In place. Well done.");
                hermes.approachingTripEventDistance(hermes.getTed(),
                        hermes.getTedDistance());
                hermes.newCurrent(hermes.getTed());
            } else if (hermes.getTedDistance() < hermes
                    .getCurrentPositionObserver().getApproachingRadius(ted)) {
                Log.i(LOG_TAG, "Approaching tripevent: "
                        + hermes.getTedDistance() + "m "+ hermes.getTed());
                hermes.approachingTripEventDistance(hermes.getTed(),
                        hermes.getTedDistance());
            }

            HermesTripEvent arriveCandidate = null;
            if (TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction())){
                arriveCandidate = ted;
            }
            // A WALK_ARRIVE parent overrides ted, because it is checked second.
            if (ted.getParent() != null && TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction())){
                arriveCandidate = ted.getParent();
            }

            //Check route, but only if it is significant postion for trip
            if (arriveCandidate != null && !arriveCandidate.isRouteChecked()){
                routeHelper.routeCheck(distanceFromRoute, accuracy, arriveCandidate);
                arriveCandidate.setRouteChecked(true);
            }
        }

        // The flags are cleared only after all route checks. This way, within one call, a parent
        // shared by several nearby events is checked only once, and the next call can check it
        // again.
        for (HermesTripEvent te : nearMatches){
            te.setRouteChecked(false);
            HermesTripEvent parent = te.getParent();
            if (parent != null){
                parent.setRouteChecked(false);
            }
        }

        Log.d(LOG_TAG, "BENCHMARK PrivateTransportPolicy#matchTripEventToPostion took"
                + (SystemClock.elapsedRealtime() - start));
    }

    public void cleanup() {
    }

    @Override
    public void tripEventChanged(HermesTripEvent te) {
    }

    public boolean ignoresPastTrips() {
        return false;
    }

    @Override
    public void matchTripEventToTime() {
        //After timer, nothing happens in private transport settings
        Log.d(LOG_TAG, "Ignore timer interrupt in private policy.");
    }

    public boolean supportsInaccuratePositionUpdates() {
        return true;
    }
}
