/*
 * Tracks recent positions and per-event distance samples to decide whether a trip event is being
 * approached, which radius applies to it, and where the vehicle probably is now. Callers feed
 * positions through addCurrentPosition and distances through addDistance. isApproaching compares
 * the older and newer halves of an event's distances and, as a side effect, stores the values that
 * getStdVar, getRecentAvg and getRecentAvgHist return. determineRadius picks between two radii
 * from that result, and interpolateCurrentPosition extrapolates from the location history. reset
 * clears both collections but leaves the stored statistics.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.SystemClock;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrentPositionObserver {
    // approach radius of trip event (walking)
    public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_WALK = 10.0;
    // approach radius of trip event (vehicle)
    public static final Double APPROACHING_RADIUS_OF_TRIP_EVENT = 60.0;

    public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING = 50.0;

    // radius for matching actions with realtime data (walking)
    public static final double SNAPPING_RADIUS_TRIP_EVENT_WALK = 10.0;
    // radius for matching actions with realtime data (vehicle)
    public final static double SNAPPING_RADIUS_OF_TRIP_EVENT = 60.0;
    // radius for matching actions with realtime data (cycling)
    public final static double SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING = 20.0;
    // the guessed velocity of the vehicle.
    private static final double VEHICLE_SPEED = 10.0; // m/s
    private static final String LOG_TAG = "TripObserver";

    /**
     * Keyed by event number; each list holds that event's latest distances in insertion order,
     * capped at 20 by addDistance.
     */
    Map<Integer, List<Double>> eventsDistances = new TreeMap<Integer, List<Double>>();
    /**
     * Entries pair an elapsed-realtime timestamp in ms with a position, oldest first; the
     * copy-on-write list lets the pruning loop remove items while it iterates over a snapshot.
     */
    List<TwoReturnValues<Long, Odv>> locationHistory = new CopyOnWriteArrayList<TwoReturnValues<Long, Odv>>();
    private static final long LOCATION_HISTORY_LENGTH = 120000L; // 2min
    private boolean isRecording = false;
    private Context context;

    public CurrentPositionObserver(Context context) {
        this.context = context;
    }

    /**
     * Timestamps are expected to grow, since pruning measures age against the newest one and
     * interpolation treats index 0 as the oldest entry.
     */
    public void addCurrentPosition(long timeStamp, Odv currentPosition) {
        TwoReturnValues<Long, Odv> historyPoint = new TwoReturnValues<Long, Odv>();
        historyPoint.firstValue = timeStamp;
        historyPoint.secondValue = currentPosition;
        locationHistory.add(historyPoint);
        // A single entry has nothing to compare against, so pruning is skipped.
        if (locationHistory.size() == 1) {
            return;
        }
        // remove old location history
        for (TwoReturnValues<Long, Odv> item : locationHistory) {
            // Entries more than 120000 ms older than the new timestamp are dropped.
            if (timeStamp - item.firstValue > LOCATION_HISTORY_LENGTH) {
                locationHistory.remove(item);
            }
        }
        // just to make sure
        while (locationHistory.size() > 50) {
            locationHistory.remove(0);
        }
    }

    public void addCurrentPosition(Odv currentPosition) {
        long now = SystemClock.elapsedRealtime();
        addCurrentPosition(now, currentPosition);
    }

    public void addDistance(int eventNumber, double distance) {
        List<Double> list = eventsDistances.get(eventNumber);
        if (list == null) {
            list = new ArrayList<Double>();
            eventsDistances.put(eventNumber, list);
        }
        list.add(distance);
        // we will only use the last 20 distance-calculations
        if (list.size() > 20) {
            list.remove(0);
        }
    }

    public double approachingRadiusWalk(int eventNumber) {
        return determineRadius(eventNumber, APPROACHING_RADIUS_OF_TRIP_EVENT_WALK, APPROACHING_RADIUS_OF_TRIP_EVENT);
    }

    /**
     * Returns the first radius while the event is being approached and the second otherwise,
     * including when too few distances exist; approachingRadiusWalk gives 10.0 when approaching
     * and 60.0 otherwise.
     */
    private double determineRadius(int eventNumber, double radius, double approachingRadiusOfTripEvent) {
        boolean approaching = isApproaching(eventNumber);
        if (approaching) {
            return radius;
        }
        return approachingRadiusOfTripEvent;
    }

    /**
     * Checks run in order: mot 99 or 100 gives 10.0, mot 107 gives 50.0, EXIT_VEHICLE with mot 1
     * gives 120.0, EXIT_VEHICLE with mot 4 gives 90.0, and anything else gives 60.0.
     */
    public double getApproachingRadius(HermesTripEvent currentTripEvent) {
        if (currentTripEvent.getTripEvent().getMot() == 99 || currentTripEvent.getTripEvent().getMot() == 100) {
            return APPROACHING_RADIUS_OF_TRIP_EVENT_WALK;
        }
        if (currentTripEvent.getTripEvent().getMot() == 107) {
            return APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING;
        }
        if (currentTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && currentTripEvent.getTripEvent().getMot() == 1) {
            return 2 * APPROACHING_RADIUS_OF_TRIP_EVENT;
        }
        if (currentTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && currentTripEvent.getTripEvent().getMot() == 4) {
            return 1.5 * APPROACHING_RADIUS_OF_TRIP_EVENT;
        }
        return APPROACHING_RADIUS_OF_TRIP_EVENT;
    }

    /**
     * Returns the live list, or null when no distance was recorded for the event.
     */
    public List<Double> getDistancesOfEvent(int eventNumber) {
        return eventsDistances.get(eventNumber);
    }

    /**
     * This getter and the two below return values stored by the last isApproaching call that
     * passed its size check; before such a call they are 0.
     */
    public double getRecentAvg() {
        return recentAvg;
    }

    public double getRecentAvgHist() {
        return recentAvgHist;
    }

    public static double getSnappingRadius(HermesTripEvent currentTripEvent) {
        if (currentTripEvent.getTripEvent().getMot() == 99 || currentTripEvent.getTripEvent().getMot() == 100) {
            return SNAPPING_RADIUS_TRIP_EVENT_WALK;
        } else if (currentTripEvent.getTripEvent().getMot() == 107) {
            return SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING;
        }

        return SNAPPING_RADIUS_OF_TRIP_EVENT;
    }


    public double getStdVar() {
        return stdVar;
    }

    private double stdVar;
    private double recentAvg;
    private double recentAvgHist;


    public Odv interpolateCurrentPosition() {
        long now = SystemClock.elapsedRealtime();
        return interpolateCurrentPosition(now);
    }

    /**
     * calculate and return last known position if we are on the bus/train
     *
     * @return interpolated odv or null on error
     */
    public Odv interpolateCurrentPosition(long currentPerformanceCounter) {
        // An empty history yields null, and a single entry is returned as is, without
        // extrapolation.
        if (locationHistory.isEmpty()) {
            return null;
        }

        if (locationHistory.size() == 1) {
            return locationHistory.get(0).secondValue;
        }

        Odv odv = new Odv();

        // calclate avg-speed, without stopping time
        double totalDistanceX = 0;
        double totalDistanceY = 0;
        // The summed step differences reduce to the last position minus the first, which is the
        // net displacement over the history.
        for (int i = 0; i < locationHistory.size(); i++) {
            TwoReturnValues<Long, Odv> value1;
            TwoReturnValues<Long, Odv> value2 = null;

            value1 = locationHistory.get(i);
            if (i < (locationHistory.size() - 1)) {
                value2 = locationHistory.get(i + 1);
            }
            if (value2 != null) {
                totalDistanceX += (value2.secondValue.getCoordX() - value1.secondValue.getCoordX());
                totalDistanceY += (value2.secondValue.getCoordY() - value1.secondValue.getCoordY());
            }
        }

        TwoReturnValues<Long, Odv> lastUpdate = locationHistory.get(0);
        TwoReturnValues<Long, Odv> curUpdate = locationHistory.get(locationHistory.size() - 1);
        // Speed per axis is the net displacement divided by this span, then multiplied by the time
        // since the last fix; x going from 0 at t=0 to 100 at t=10000, with a counter of 12000,
        // gives 100 + 100/10000*2000 = 120.
        long timeSpanUpdates = curUpdate.firstValue - lastUpdate.firstValue;

        // approx, we could also take 'now' as the index
        long timeSpanInt = currentPerformanceCounter - curUpdate.firstValue;
        odv.setCoordX(curUpdate.secondValue.getCoordX() + totalDistanceX / (double) timeSpanUpdates * timeSpanInt);
        odv.setCoordY(curUpdate.secondValue.getCoordY() + totalDistanceY / (double) timeSpanUpdates * timeSpanInt);

        return odv;
    }


    public boolean isApproaching(int eventNumber) {
        List<Double> list = eventsDistances.get(eventNumber);
        if (list == null) {
            Log.d(LOG_TAG, "weird: no distances for eventIndex: " + eventNumber);
            return false;
        }
        int minSelections = 20;
        // Because addDistance caps each list at 20, this check passes only once 20 distances have
        // been recorded for the event.
        if (list.size() < minSelections) {
            // to few selection, we return false and try again at the next update.
            Log.d(LOG_TAG, "Not enough elements to perform calculation. Returning false.");
            return false;
        }
        // we compare the recent 10 values (#last 10) with the first 10 items (#first 10)
        int selection = list.size() / 2;
        int startOfRecentValues = selection;
        // avg of first half of values
        double avgHist = 0;
        // avg of recent 50%
        double recentAvg = 0;

        for (int i = 0; i < list.size(); i++) {
            double value = list.get(i);
            if (i < startOfRecentValues) {
                avgHist += value;
            } else {
                recentAvg += value;
            }
        }
        recentAvg = recentAvg / (double) selection;
        avgHist = avgHist / (double) selection;
        double stdVar = 0;
        // The spread is the population standard deviation of the recent half only, taken around
        // that half's own mean.
        for (int i = startOfRecentValues; i < list.size(); i++) {
            stdVar += (list.get(i) - recentAvg) * (list.get(i) - recentAvg);
        }
        stdVar = Math.sqrt(stdVar / (double) selection);
        this.stdVar = stdVar;

        // Normalizing both averages to sum 1 keeps only their ratio; an older mean of 100 and a
        // recent mean of 80 give 0.556 and 0.444, and 0.444 * 1.1 = 0.489 <= 0.556 counts as
        // lowering.
        double recentAvgsum = recentAvg + avgHist;
        // normalize to 1
        recentAvg = recentAvg / recentAvgsum;
        avgHist = avgHist / recentAvgsum;
        this.recentAvg = recentAvg;
        this.recentAvgHist = avgHist;
        boolean constatntlyLowering = recentAvg * 1.1 <= avgHist;
        // Lowering alone is not enough: the recent distances must also vary by more than 1.5, so a
        // steady distance does not count.
        boolean isApproaching = constatntlyLowering && stdVar > 1.5;

        Log.d(LOG_TAG, "approaching: " + isApproaching + " eventIndex: " + eventNumber + " avg: " + recentAvg + " avgHist: " + avgHist + " stdVar: " + stdVar + "  " + Arrays.toString(list.toArray(new Double[0])));
        return isApproaching;
    }

    /**
     * Compares the speed needed to cover the distance in the given milliseconds with twice
     * VEHICLE_SPEED; 1000 over 60000 ms needs 16.7 per second, a ratio of 1.67, so the event is
     * reachable.
     */
    public boolean isTripEventReachable(Double distanceToTripEvent, long timeToArrival) {
        double secs = timeToArrival / 1000.0;
        double requiredSpeed = Math.abs(distanceToTripEvent / secs);
        boolean reachable = (requiredSpeed / VEHICLE_SPEED < 2.0);
        Log.d(LOG_TAG, "reachable: " + reachable + " requiredSpeed: " + requiredSpeed + " available speed: " + VEHICLE_SPEED + " distance: " + distanceToTripEvent + " secs: " + secs);
        return reachable;
    }

    /**
     * Leaves stdVar, recentAvg and recentAvgHist at their last values.
     */
    public void reset() {
        eventsDistances.clear();
        locationHistory.clear();
    }

    public double snappingRadiusWalk(int eventNumber) {
        return determineRadius(eventNumber, SNAPPING_RADIUS_TRIP_EVENT_WALK, SNAPPING_RADIUS_OF_TRIP_EVENT);
    }

}
