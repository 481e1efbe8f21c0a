/*
 * Watches a planned trip while it is travelled and tells a listener when the rest of the trip
 * changes or can no longer be made. A single-thread scheduler runs RealtimeCheckTask, which
 * rebuilds concatenatedTrip from the legs already travelled. It then either estimates the current
 * public leg's delay from the device position or asks TripHelper for a fresh connection for that
 * leg. Each answer goes through evaluatePartialTrip, which appends it, checks the next transfer,
 * carries individual-transport legs along and requests the following public leg, so one check
 * walks the trip leg by leg. updateTripProgress sets the trip and leg index that the next run
 * starts from.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.content.Context;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PseudoRealtimeNotifier implements TripHelper.TripListenerListener {

    /**
     * Seconds between repeated checks; multiplied by 1000 it is also the millisecond delay
     * threshold in RealtimeCheckTask.
     */
    private final static int UPDATE_INTERVAL = 60;
    private final Odv origin;
    private final Odv destination;
    long requestTime;
    boolean isArrival;

    /**
     * Rebuilt at the start of every check run: legs before the current one, then each evaluated or
     * shifted leg in order.
     */
    public Trip concatenatedTrip;
    TripHelper tripHelper;
    Trip currentTrip;
    private final IRealtimeNotifierListener listener;
    private final ScheduledExecutorService scheduler;
    /**
     * Leg the traveller is on, set only by updateTripProgress; each run starts its scan here.
     */
    private int indexOfCurrentPartialTrip;
    /**
     * Cursor into currentTrip for the running check chain; -1 when idle or after a request error.
     */
    private int currentlyBeingCheckedPartialTripIndex = -1;
    /**
     * -1 means no change found in this run; otherwise the first changed leg index passed to
     * onTripsNeedsChanges.
     */
    private int indexOfFirstPTWithChanges = -1;
    private boolean isStopped;
    private static final String CLAZZ = "PseudoRealtimeNotifier";

    /**
     * True only while evaluating the first leg of a run when it is the leg the traveller is on;
     * cleared after each evaluation.
     */
    private boolean isInVehicle = false;

    public PseudoRealtimeNotifier(Context context, Odv origin, Odv destination, long requestTime, boolean isArrival, Trip currentTrip, IRealtimeNotifierListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.requestTime = requestTime;
        this.isArrival = isArrival;
        this.currentTrip = currentTrip;
        this.listener = listener;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        this.tripHelper = new TripHelper(context,this);
    }

    /**
     * Compares the fresh leg pt with the planned leg currentPT, then either reports an infeasible
     * transfer, requests the next public leg (continuing the chain via onTripRequestFinished), or,
     * at the trip's end, reports the rebuilt trip if anything changed.
     */
    protected void evaluatePartialTrip(PartialTrip currentPT, PartialTrip pt) {

        concatenatedTrip.addPartialTrip(pt);
        // changed if the in-vehicle arrival moved, the times differ or the realtime data changed
        boolean hasChanges;
        if(isInVehicle && pt.getArrivalStamp() > currentPT.getArrivalStamp()) {
            hasChanges = true;
        } else if(!pt.timeInvariant(currentPT)) {
            indexOfFirstPTWithChanges = currentlyBeingCheckedPartialTripIndex;
            hasChanges = true;
        } else {
            hasChanges = pt.hasRealtimeChanged(currentPT);
        }
        if(hasChanges) {
            PartialTrip nextPt = null;
            long waitDiff = 0;
            // Sums durations of individual-transport legs after the checked one until the next
            // public leg. Example: legs [bus, walk of 300000 ms, bus] checked at 0 gives waitDiff
            // 300000 and nextPt the second bus.
            int idx = currentlyBeingCheckedPartialTripIndex + 1;
            do {
                PartialTrip pt2 = (currentTrip.getPartialTripCount() > idx ? currentTrip.getPartialTrip(idx) : null);
                if (pt2 != null) {
                    if (pt2.isIndividualTransport())
                        waitDiff += pt2.getArrivalStamp() - pt2.getDepartureStamp();
                } else {
                    // Running past the last leg leaves nextPt null, so no feasibility test is
                    // made.
                    waitDiff = 0;
                }
                idx++;
                nextPt = pt2;
            } while (nextPt != null && nextPt.isIndividualTransport());

            // The transfer fails if the new arrival plus the in-between individual-transport time
            // is later than the next public departure; the chain stops here with no further
            // request.
            if (nextPt != null && pt.getArrivalStamp() + waitDiff > nextPt.getDepartureStamp()) {
                listener.onTripNotFeasibleAnymore(currentTrip, currentPT, pt, nextPt, waitDiff); // Trip not feasible anymore
                return;
            }

            // Covers the in-vehicle and realtime-only change cases, which do not set the index
            // above.
            if(indexOfFirstPTWithChanges == -1)
                indexOfFirstPTWithChanges = currentlyBeingCheckedPartialTripIndex;
        }

        PartialTrip nextPt = null;
        // Advances the cursor past following individual-transport legs and appends them, stopping
        // at the next public leg or the last leg.
        if(currentlyBeingCheckedPartialTripIndex < currentTrip.getPartialTripCount() - 1){
            do{
                currentlyBeingCheckedPartialTripIndex++;
                nextPt = currentTrip.getPartialTrip(currentlyBeingCheckedPartialTripIndex);
                if(nextPt.isIndividualTransport()) {
                    if(concatenatedTrip.getPartialTripCount() > 0) {
                        // Shifts the individual-transport leg so it starts when the last appended
                        // leg arrives. Example: arrival 1000 ms after the leg's departure moves
                        // both its ends 1000 ms later; a negative diff moves them earlier.
                        long diff = concatenatedTrip.getPartialTrip(concatenatedTrip.getPartialTripCount() - 1).getArrivalStamp() - nextPt.getDepartureStamp();
                        nextPt.getOrigin().setRealTime(nextPt.getDepartureStamp() + diff);
                        nextPt.getDestination().setRealTime(nextPt.getArrivalStamp() + diff);
                    }
                    concatenatedTrip.addPartialTrip(nextPt);
                }}while(nextPt.isIndividualTransport() && currentlyBeingCheckedPartialTripIndex < currentTrip.getPartialTripCount() - 1);
        }
        isInVehicle = false;
        // A public leg left to check starts the next request; otherwise the whole trip has been
        // walked and changes are reported.
        if(nextPt != null && !nextPt.isIndividualTransport()) {
            tripHelper.requestTrips(nextPt.getOrigin().copy(), nextPt.getDestination().copy(), null, nextPt.getOrigin().getRealTime(), false, 1);
        } else {
            if (indexOfFirstPTWithChanges != -1) {
                if (listener != null)
                    listener.onTripsNeedsChanges(concatenatedTrip, currentTrip, indexOfFirstPTWithChanges);
                // Later runs compare against and rebuild from the adjusted trip.
                currentTrip = concatenatedTrip;
            }
        }
    }


    /**
     * Returns the estimated next stop and the delay in milliseconds, or null without a usable
     * current position. The position is mapped to the closest route point, bracketed by the
     * nearest passed stops before and after it, and the share of route distance already covered
     * sets the expected planned time.
     */
    public TwoReturnValues<Odv,Long> getDelayBasedOnCurrentPosition(PartialTrip currentPT) {
        Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
        if(currentOdv == null || !currentOdv.hasValidCoordinates())
            return null;

        TwoReturnValues<Odv,Long> tuple = new TwoReturnValues<Odv,Long>();
        long now = DateTimeHelper.now();
        RoutePoint closestRp = currentPT.getRoute().getClosestPointTo((float)currentOdv.getCoordX(), (float)currentOdv.getCoordY());
        int index = currentPT.getRoute().indexOf(closestRp);

        int i=index;
        RoutePoint tmpPrevRP = null;
        Odv prevStop = null;
        Odv tmpPrevStop = null;
        long prevStopPlanned = 0;
        int routeBetweenStopsIndexStart = -1;
        // Searches backwards from the closest point; with no stop found, the leg's origin and
        // first route point are used.
        while(i>=0) {
            tmpPrevRP = currentPT.getRoute().getPoint(i);
            tmpPrevStop = getPassedStopCloseTo(currentPT, tmpPrevRP);
            if(tmpPrevStop != null) {
                prevStop = tmpPrevStop;
                routeBetweenStopsIndexStart = i;
                prevStopPlanned = prevStop.getPlannedTime();
                break;
            }
            i--;
        }
        if(prevStop == null) {
            RoutePoint rp = currentPT.getRoute().getPoint(0);
            routeBetweenStopsIndexStart = currentPT.getRoute().indexOf(rp);
            prevStopPlanned = currentPT.getOrigin().getPlannedTime();
            prevStop = currentPT.getOrigin();
        }
        i=index;
        RoutePoint tmpNextRP = null;
        Odv nextStop = null;
        Odv tmpNextStop = null;
        long nextStopPlanned = 0;
        int routeBetweenStopsIndexEnd = -1;
        // Searches forwards for a stop other than the previous one; with no stop found, the leg's
        // destination and last route point are used.
        while(i<currentPT.getRoute().getNumRoutePoints()) {
            tmpNextRP = currentPT.getRoute().getPoint(i);
            tmpNextStop = getPassedStopCloseTo(currentPT, tmpNextRP);
            if(tmpNextStop != null && tmpNextStop != prevStop) {
                nextStop = tmpNextStop;
                routeBetweenStopsIndexEnd = i;
                nextStopPlanned = nextStop.getPlannedTime();
                break;
            }
            i++;
        }
        if(nextStop == null) {
            RoutePoint rp = currentPT.getRoute().getPoint(currentPT.getRoute().getNumRoutePoints()-1);
            routeBetweenStopsIndexEnd = currentPT.getRoute().indexOf(rp);
            nextStopPlanned = currentPT.getDestination().getPlannedTime();
            nextStop = currentPT.getDestination();
        }
        int sumDistanceBetweenStops = 0;
        int sumDistanceUntilCurrent = 0;
        i=routeBetweenStopsIndexStart;
        // Resetting at the closest point leaves sumDistanceUntilCurrent as the distance still
        // ahead; int compound assignment truncates each step.
        while(i<routeBetweenStopsIndexEnd) {
            RoutePoint rpBefore = currentPT.getRoute().getPoint(i);
            RoutePoint rpAfter = currentPT.getRoute().getPoint(i+1);
            if(rpBefore == closestRp) // from here on only the distance remaining after the current position is counted
                sumDistanceUntilCurrent = 0;
            double currDist = rpBefore.distanceTo(rpAfter.x, rpAfter.y);
            sumDistanceBetweenStops += currDist;
            sumDistanceUntilCurrent += currDist;
            i++;
        }

        // Example: 1000 between stops with 250 remaining gives 0.75; planned times T and T+600000
        // give an expected time of T+450000, and now at T+540000 yields a 90000 ms delay.
        double percent = 1.0d - 1.0d*sumDistanceUntilCurrent/sumDistanceBetweenStops;
        double dbg_percent = percent;

        // Faktoren errechnen
        percent = prevStopPlanned + (nextStopPlanned - prevStopPlanned) * percent;
        // With zero distance, the fraction above is not a number, so the previous stop's planned
        // time is used instead.
        if(sumDistanceBetweenStops <= 0)
            percent = prevStopPlanned;

        long delay = (long)percent;

        delay = now - delay;

        MDVLogger.d(CLAZZ, "Pseudo real-time: " + dbg_percent*100 + "% between " + prevStop.getName() + " and " + nextStop.getName() + ": " + delay/1000L + "s delay");

        tuple.firstValue = nextStop;
        tuple.secondValue = delay;

        return tuple;
    }

    /**
     * First passed stop, in list order, closer than 60 to the route point by Odv.distanceTo, else
     * null.
     */
    private Odv getPassedStopCloseTo(PartialTrip currentPT, RoutePoint rp) {
        for(Odv stop : currentPT.getPassedStops())
            if(stop.distanceTo((float)rp.x, (float)rp.y) < 60)
                return stop;
        return null;
    }

    /**
     * onTripNotFeasibleAnymore receives the trip, the planned leg, the fresh leg, the next public
     * leg and the summed individual-transport time. onTripsNeedsChanges receives the rebuilt trip,
     * the old trip and the first changed leg index.
     */
    public interface IRealtimeNotifierListener {
        void onTripNotFeasibleAnymore(Trip currentTrip, PartialTrip currentPT, PartialTrip nextPT, PartialTrip waitingPT, long waitTime);
        void onTripsNeedsChanges(Trip concatenatedTrip, Trip currentTrip, int indexOfFirstNotChangedPt);
    }



    @Override
    public void onNewTrip(Trip trip) {

    }

    @Override
    public void onTripError(int resultCode) {
        // Ends the chain; the next scheduled run starts again from indexOfCurrentPartialTrip.
        currentlyBeingCheckedPartialTripIndex = -1;
    }

    @Override
    public void onTripRequestFinished(int num) {
        // Only the first returned trip's first leg is compared; an individual-transport first leg
        // ends the chain with no listener call.
        if(tripHelper.getTrips().size() > 0){
            Trip trip = tripHelper.getTrips().get(0);
            PartialTrip pt = trip.getPartialTrip(0);
            if(pt.isIndividualTransport())
                return;

            PartialTrip currentPT = currentTrip.getPartialTrip(currentlyBeingCheckedPartialTripIndex).copy();
            evaluatePartialTrip(currentPT, pt);
        }
    }

    /**
     * One check run on the scheduler thread; later legs are handled in evaluatePartialTrip.
     */
    private final class RealtimeCheckTask implements Runnable {

        public void run() {
            if(isStopped) {
                return;
            }

            PartialTrip pt = null;
            indexOfFirstPTWithChanges = -1;
            concatenatedTrip = new Trip();
            concatenatedTrip.setAddData(currentTrip.getAddData());
            concatenatedTrip.setGenericAttributes(currentTrip.getGenericAttributes());
            // Legs before the current one are kept unchanged.
            for(int i=0; i<indexOfCurrentPartialTrip; i++)
                concatenatedTrip.addPartialTrip(currentTrip.getPartialTrip(i));
            currentlyBeingCheckedPartialTripIndex = indexOfCurrentPartialTrip -  1;
            // Skips and keeps individual-transport legs to reach the first public leg, or stops at
            // the last leg.
            do{
                currentlyBeingCheckedPartialTripIndex++;
                pt = currentTrip.getPartialTrip(currentlyBeingCheckedPartialTripIndex);
                if(pt.isIndividualTransport())
                    concatenatedTrip.addPartialTrip(pt);
            }while(pt.isIndividualTransport() && currentlyBeingCheckedPartialTripIndex < currentTrip.getPartialTripCount() - 1);
            if(pt == null)
                return;

            // True when no leg was skipped, so the traveller is on the leg being checked.
            isInVehicle = (indexOfCurrentPartialTrip == currentlyBeingCheckedPartialTripIndex);
            TwoReturnValues<Odv,Long> delay = getDelayBasedOnCurrentPosition(pt);
            PartialTrip copyPt = pt;
            // Above one interval (60000 ms) of lateness on a public leg, the estimate replaces a
            // request. The copy's destination and passed stops from the next stop on are shifted
            // by the delay, and the copy is evaluated against the planned leg.
            if(delay != null && delay.secondValue > (UPDATE_INTERVAL*1000L) && !copyPt.isIndividualTransport()) {
                MDVLogger.d(CLAZZ,"Pseudo real-time: triggered delay");
                copyPt = copyPt.copy();
                copyPt.getDestination().setRealTime(copyPt.getPlannedArrivalStamp() + delay.secondValue);
                boolean passed = false;
                for(int x=0; x<copyPt.getPassedStops().size(); x++) {
                    Odv stop = copyPt.getPassedStops().get(x);
                    if(stop == delay.firstValue)
                        passed = true;
                    if(passed)
                        stop.setRealTime(stop.getPlannedTime() + delay.secondValue);
                }
                evaluatePartialTrip(pt, copyPt);
            } else {
                tripHelper.setDoNotShowTripsBeforeCalcTime(true);
                Odv origin = pt.getOrigin().copy();
                long originTime = pt.getOrigin().getRealTime();
                // On board, the request starts from the vehicle's own run by line ID and trip code
                // at the current time instead of the leg's origin.
                if(isInVehicle) {
                    origin = new Odv();
                    origin.setAsTrip(pt.getLineID(), pt.getTripCode());
                    originTime = DateTimeHelper.now();
                }
                tripHelper.requestTrips(origin, pt.getDestination().copy(),null, originTime, false, 1);
            }
        }
    }

    /**
     * Runs one check immediately.
     */
    public synchronized void startCheck() {
        try {
            Runnable updater = new RealtimeCheckTask();
            scheduler.schedule(updater, 0, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeating runs start after initialDelay and then repeat every UPDATE_INTERVAL seconds at a
     * fixed rate; after stopChecking, the shut-down scheduler rejects new tasks and the exception
     * is printed.
     */
    public synchronized void startChecking(long initialDelay, boolean repeating) { // delay in seconds
        try {
            Runnable updater = new RealtimeCheckTask();
            if(repeating) {
                scheduler.scheduleAtFixedRate(updater, initialDelay, UPDATE_INTERVAL, TimeUnit.SECONDS);
            } else {
                scheduler.schedule(updater, initialDelay, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopChecking() {
        // The flag makes a run already dequeued return early; shutdownNow interrupts the scheduler
        // thread and drops queued runs.
        isStopped = true;
        scheduler.shutdownNow();
    }

    public synchronized void updateTripProgress(Trip trip, int currentPartialTripIndex) {
        // Aborting keeps an outstanding answer from being evaluated against the replaced trip and
        // index.
        if(tripHelper.isRequestRunning())
            tripHelper.abort();
        currentTrip = trip;
        indexOfCurrentPartialTrip = currentPartialTripIndex;
    }
}
