/*
 * Tracks a cyclist along a planned route and drives Hermes' trip-event notifications from position
 * fixes. Each accurate fix stores the route distance and GPS accuracy, then estimates the current
 * trip event from the distance travelled along the route and announces the following event when it
 * is within reach. Near the second-to-last event it sends a one-time "destination soon" message.
 * Otherwise it may ask Hermes to sleep through long update intervals. The off-track result from
 * matching is kept between calls and stops that sleep.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

/**
 * A policy for cyclepath transportation.
 * <p>
 * <h3>Behavior</h3>
 * 
 * Hermes always tries to match the geo position to the next trip point in a
 * list. There are no timed trip points expected to occur for a cycle path.
 */
public class CyclePathPolicy extends PrivateTransportPolicy implements HermesPolicy {

    private static final String LOG_TAG = "CyclePathPolicy";

    /**
     * One-shot flag: it is set when the "destination soon" message goes out and is never cleared
     * in this class, so the message fires at most once per policy instance.
     */
    private boolean informedAboutDestination;

    /**
     * Result of the last route check in matchTripEventToPosition. accuratePosUpdate reads it
     * afterwards to decide whether sleeping is allowed.
     */
    private boolean isOffTrack = false;

    public CyclePathPolicy(Hermes hermes) {
        super(hermes);
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.hermes.policies.HermesPolicy#accuratePosUpdate(com.ixvatro.efa.util.TwoReturnValues, com.ixvatro.efa.basic.Odv, android.location.Location)
     */
    @Override
    public void accuratePosUpdate(TwoReturnValues<RoutePoint,Double> nearestRP, final Odv position, final Location location) {
        Log.d(LOG_TAG,"accuratePosUpdate");
        // Both values must be stored before matching, because matchTripEventToPosition passes them
        // to the route checks.
        distanceFromRoute = nearestRP.secondValue;
        accuracy = location.getAccuracy();
        matchTripEventToPosition(position, hermes.hermesTime());
        try {
            // The second-to-last event is treated as the point just before the destination, which
            // is the last event.
            HermesTripEvent te = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().size()-2);
            HermesTripEvent dest = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().size()-1);
            // Fires only within 100 of that event and while still closer to it than to the
            // destination. For example, 80 from it and 300 from the destination qualifies. Being
            // 80 from it but 50 from the destination means it has been passed, so nothing fires.
            if (te.getTripEvent().getLocation() != null && te.getTripEvent().getLocation().hasValidCoordinates()
                    && position.distanceTo(te.getTripEvent().getLocation()) < 100 
                    && position.distanceTo(dest.getTripEvent().getLocation()) > position.distanceTo(te.getTripEvent().getLocation())
                    && !informedAboutDestination){
                informedAboutDestination = true;
                hermes.getCallback().onResult(HermesListener.MessageHeaders.DESTINATION_WILL_BE_REACHED_SOON, te);
                // Returning here skips the sleep request below for this fix.
                return;
            }
        } catch (Exception e) {
            // A trip with fewer than two events makes the index lookups above throw. That
            // exception is caught here, and the sleep logic below still runs.
            e.printStackTrace();
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }

        long updateInterval = hermes.getUpdateInterval();
        // An interval over one minute (60000 ms) counts as long enough to sleep through.
        boolean nextSignificantDestination = updateInterval > 60000L;

        Log.d(LOG_TAG, "updateInterval: " + updateInterval + " will goto sleep: " + nextSignificantDestination + " offTrack: " + isOffTrack);
        // Sleeping is suppressed while the last route check reported off-track.
        if (nextSignificantDestination && !isOffTrack){
            hermes.getCallback().gotoSleep(updateInterval, true);
        }
    }

    /**
     * Estimate which tripevent is the current one based on the user's position on the route.
     * Walks the tripevents from the start of the trip and keeps the last one whose distance
     * from the track begin does not exceed the user's.
     *
     * @return The last tripevent with line position less than or equal to the user's line position
     */
    private HermesTripEvent estimateCurrentTripEvent() {
        // Starts from the first event, so the result is never empty. An empty event list makes
        // this get(0) throw.
        HermesTripEvent ted = hermes.getTripEventsOfCurrentTrip().get(0);
        Route route = new Route();
        route.setPoints(hermes.getRoutePoints());
        // The user's position is read from GlobalDataManager's current Odv, not from the position
        // passed to the caller. Both are measured as route length from the first event's location.
        double userLinePos = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(),
                GlobalDataManager.getInstance().getCurrentOdv());
        for (HermesTripEvent te : hermes.getTripEventsOfCurrentTrip()) {
            double tripEventLinePos = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(),
                    te.getTripEvent().getLocation());
            double bestTripEventLinePos = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(),
                    ted.getTripEvent().getLocation());
            // Example: events at route lengths 0, 200 and 500 with the user at 300. The events at
            // 0 and 200 pass, 500 fails, and the event at 200 is returned.
            if (tripEventLinePos <= userLinePos
                    && tripEventLinePos >= bestTripEventLinePos) {
                ted = te;
            } else {
                // The walk stops at the first event that is ahead of the user or out of order, so
                // any later events are not considered.
                break;
            }
        }
        return ted;
    }

    /**
     * Get the next trip event in the list and update the event's status based on distance from position.
     */
    @Override
    public void matchTripEventToPosition(Odv position, long time) {
        Log.d(LOG_TAG, "matchTripEventToPosition");

        long start = SystemClock.elapsedRealtime();
        // The returned list is not used here, and the call is made only for its effect on Hermes.
        hermes.nearbyTripEvents(position);

        HermesTripEvent bestMatch = estimateCurrentTripEvent();
        HermesTripEvent next = bestMatch;
        // next is the event after the best match. At the end of the list it stays equal to the
        // best match.
        if ((hermes.getTripEventsOfCurrentTrip().indexOf(bestMatch) + 1) < hermes.getTripEventsOfCurrentTrip().size()){
            next = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().indexOf(bestMatch) + 1);
        }

        // The best tripevent is found. Now check whether we are off the route.
        if (bestMatch != null && next != null) {
            // Stored for accuratePosUpdate, and used just below to mute the approach call in the
            // snapping case.
            isOffTrack = routeHelper.routeCheck(distanceFromRoute, accuracy, bestMatch);
            hermes.setTed(bestMatch);
            hermes.setTedDistance(bestMatch.getDistanceFromCurrentPosition());
            tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getTed());
            ted = bestMatch;

            Log.d(LOG_TAG, "Ahead of route: routeIndex: " + hermes.getPreviousIndexOfMinTripPoint() + " tedRouteIndex: " +
                    hermes.getTed().getTripEvent().getRoutePointIndex());
            if (next.getDistanceFromCurrentPosition() < CurrentPositionObserver
                    .getSnappingRadius(next)) {
                Log.i(LOG_TAG, "In place. Well done.");
                next.setAudible(true);
                if (!isOffTrack){
                    hermes.approachingTripEventDistance(next, next.getDistanceFromCurrentPosition());
                }
                // The check prevents newCurrent from being sent again on every fix while the event
                // is already current.
                if (!next.equals(hermes.getCurrentEvent()))
                    hermes.newCurrent(next);
            } else if (next.getDistanceFromCurrentPosition() < hermes
                    .getCurrentPositionObserver().getApproachingRadius(next)) {
                Log.i(LOG_TAG, "Approaching tripevent: "
                        + next.getDistanceFromCurrentPosition()
                        + "m " + next);
                next.setAudible(true);
                hermes.approachingTripEventDistance(next, next.getDistanceFromCurrentPosition());
            } else if (!bestMatch.equals(hermes.getCurrentEvent())) {
                bestMatch.setAudible(false);
                hermes.newCurrent(bestMatch);
            }

            HermesTripEvent arriveCandidate = null;
            if (TripEvent.Action.CYCLING_ARRIVE.equals(ted.getTripEvent().getAction())){
                arriveCandidate = ted;
            }
            // The parent is checked second, so a CYCLING_ARRIVE parent takes precedence over ted
            // itself.
            if (ted.getParent() != null && TripEvent.Action.CYCLING_ARRIVE.equals(ted.getParent().getTripEvent().getAction())){
                arriveCandidate = ted.getParent();
            }

            //Check route, but only if it is significant postion for trip
            if (arriveCandidate != null && !arriveCandidate.isRouteChecked()){
                routeHelper.routeCheck(distanceFromRoute, accuracy, arriveCandidate);
                arriveCandidate.setRouteChecked(true);
            }

            // The candidate is always bestMatch or its parent, so resetting both flags here lets
            // the arrival route check run again on the next fix.
            bestMatch.setRouteChecked(false);
            HermesTripEvent parent = bestMatch.getParent();
            if (parent != null){
                parent.setRouteChecked(false);
            }

            Log.d(LOG_TAG, "BENCHMARK PrivateTransportPolicy#matchTripEventToPostion took"
                    + (SystemClock.elapsedRealtime() - start));
        }
    }

    @Override
    public boolean ignoresPastTrips() {
        // Cycling trips ignore past trips, while the private-transport base class does not.
        return true;
    }

    @Override
    public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> nearestRP, Odv position,
            Location location) {
        // Fixes with accuracy up to 100 are handled as accurate, and worse fixes are dropped.
        if (location.getAccuracy() <= 100){
            accuratePosUpdate(nearestRP, position, location);
        }
    }

    @Override
    public boolean supportsInaccuratePositionUpdates() {
        // Reports no support for inaccurate updates, even though inaccuratePosUpdate above
        // forwards the better ones.
        return false;
    }

}
