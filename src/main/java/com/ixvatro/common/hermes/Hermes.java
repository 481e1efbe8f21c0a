/*
 * Runs a single worker that follows the user along a selected trip: run() takes HermesEvent
 * objects off a blocking queue one at a time and handle() sends each to a handler, so all state
 * here is changed on that one thread. A new-trip event stores the trip events and route polyline,
 * resets the tracking state and picks a HermesPolicy from the modes of transport still ahead.
 * Position updates are split by accuracy, projected onto the route and passed to that policy.
 * Timer ticks go to the policy too, and results reach listeners through HermesCallback.onResult. A
 * trip must be selected before any position or timer event arrives, since the policy stays null
 * until then.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.policies.CyclePathPolicy;
import com.ixvatro.common.hermes.policies.HermesPolicy;
import com.ixvatro.common.hermes.policies.PrivateTransportPolicy;
import com.ixvatro.common.hermes.policies.PublicTransportPolicy;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.tracking.TrackingService;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Holds the per-trip tracking state for one worker thread. Events are handled in queue order, and
 * the public methods below report progress, approach, delay and route status back through the
 * callback.
 */
public class Hermes implements Runnable {


    static final String LOG_TAG = "Hermes";

    /**
     * Reason codes accepted by recalculate; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final int RECALCULATION_REASON_OFF_ROUTE = 0;
    public static final int RECALCULATION_REASON_DELAYED = 1;
    public static final int RECALCULATION_REASON_TOO_EARLY = 2;
    public static final int RECALCULATION_REASON_HAS_MISSED_VEHICLE = 3;
    public static final int RECALCULATION_REASON_NOT_REACHABLE = 4;

    //index 0 is the START entry, 1 is the first real trip event
    public static final int INDEX_OF_FIRST_TRIP_EVENT = 1;

    //we accept positions whose accuracy is not above 30m as "accurate"
    private static final float MAX_ACCURACY_TRESHOLD = 30;
    //When Hermes can reach me only with an accuracy more than 2km,
    //i don't want to be bothered by it.
    private static final float IGNORE_ACCURACY_TRESHOLD = 2000f;
    /**
     * Compared with movingBackwardsCounter, so three drops of the closest segment index with no
     * increase in between reach this limit.
     */
    private static final int ALLOWED_BACKWARDS_ROUTE_SEGMENTS = 3;
    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), compared against differences of
     * SystemClock.elapsedRealtime values.
     */
    private static final long INITPHASE_DURATION_ON_ROUTE = 2 * 60 * 1000;

    //if the user is d>500m away from the origin of the trip, we will print a warning.
    //d = distance
    private static final double ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD = 500;

    //if the user's position is closer this value to an routeSegment, then we decide
    //that he is still on the route 
    private double maxDeviationFromRoute = 40;

    //if the user's distance to an routeSegment is higher than this value,
    //we're definitly assuming that he is off-route.
    private static final double MAX_DEVIATION_FROM_ROUTE = 40;

    //if the user is further away from the route than this value,
    //Hermes decides, that he is not on the route.
    private static final double ALLOWED_DEVIATION_FROM_ROUTE = 30;

    private final IGlobalDataManager manager;
    private final Context context;
    //NTP time - local clock = time offset, which should be ADDED to the local clock to get NTP located time.
    private long localClockOffsetToNTPServer;
    /**
     * The only input channel: run() blocks on take(), so events are processed strictly one after
     * another in queue order.
     */
    private final BlockingQueue<HermesEvent> eventQueue;
    /**
     * Recent closest-point results of accurate positions; initDataStructures recreates it with
     * capacity 10, so the average below needs at least 5 entries.
     */
    private RingBuffer<TwoReturnValues<RoutePoint, Double>> closestPointHistory;
    /**
     * Index 0 is the start entry and index 1 the first real event; destinationReached and the
     * past-trip check treat the element at size() - 2 as the destination.
     */
    List<HermesTripEvent> tripEventsOfCurrentTrip = new ArrayList<HermesTripEvent>();
    /**
     * -1 means no current event yet; newCurrent, nearbyTripEvents and nextTripEventByTime treat -1
     * as index 0.
     */
    private int currentTripEventIndex;
    /**
     * Polyline of the trip, searched segment by segment in closestPointOnRoute and wrapped in a
     * Route in nearbyTripEvents.
     */
    private List<RoutePoint> routePointsPoints = new ArrayList<RoutePoint>();
    /**
     * Last trip event that was announced as approaching by either approaching method.
     */
    private HermesTripEvent approachingTripEvent;
    /**
     * Time of the event at INDEX_OF_FIRST_TRIP_EVENT; toLocaleTime subtracts it from startTime to
     * get the offset for shifting event times.
     */
    private long timeOfFirstTripEvent;
    /**
     * Both stay 0 until setTime is called; a non-zero currentTime replaces the clock in
     * toLocaleTime, and a non-zero startTime shifts trip event times.
     */
    private long currentTime = 0;
    private long startTime = 0;
    /**
     * Set only from HERMES_EVENT_UPDATE_INTERVAL_SET data.
     */
    private long updateInterval;
    /**
     * Null until determinePolicy runs on the first trip; both position handlers and
     * handleTimerInterrupt call it without a null check.
     */
    private HermesPolicy policy = null;
    HermesCallback callback;
    TripEventStorage tripEventStorage = null;
    /**
     * Marked volatile so values written on the worker thread are visible to other threads reading
     * them through the getters; initDataStructures clears ted and tet.
     */
    volatile HermesTripEvent ted = null;
    private volatile HermesTripEvent tet = null;
    volatile HermesTripEvent currentEvent = null;
    /**
     * Starts at -1 and changes only through setTetApproachingTime.
     */
    private Long tetApproachingTime = -1L;
    /**
     * Starts at Double.MAX_VALUE and changes only through setTedDistance.
     */
    Double tedDistance = Double.MAX_VALUE;
    //always compare with SystemClock.elapsedRealtime
    private long lastAccuratePosUpdate = SystemClock.elapsedRealtime();
    //always compare with SystemClock.elapsedRealtime
    private long lastInaccuratePosUpdate = SystemClock.elapsedRealtime();
    /**
     * Receives every accurate position and each trip event's distance by list index; handleNewTrip
     * resets it.
     */
    final CurrentPositionObserver currentPositionObserver;
    /**
     * Segment index of the last closest-point result; starting at -1 means the first result, at
     * any index of 0 or more, resets the backwards counter rather than raising it.
     */
    private int previousIndexOfMinTripPoint = -1;
    /**
     * Raised when the closest segment index drops, reset to 0 when it rises, left alone when it
     * stays the same.
     */
    private int movingBackwardsCounter = 0;
    /**
     * elapsedRealtime at the moment a new trip was handled.
     */
    private long tripSelectedTime = 0;
    //simple ringbuffer for accuracy values
    RingBuffer<Float> accuracyBuffer = new RingBuffer<Float>(50);
    /**
     * Approaching announcements only move forward: an event at or before this index is ignored,
     * and initDataStructures resets it to -1.
     */
    private int previousApproachingTripEventIndex = -1;
    /**
     * Opens a one-minute window for originOfTripFarAway; that method sets it to -1 after its first
     * check.
     */
    private long newTripSelectedAt;


    /**
     * Starts at 40 and is replaced by the Float carried in HERMES_EVENT_ROUTE_DEVIATION.
     */
    public double getMaxDeviationFromRoute() {
        return maxDeviationFromRoute;
    }

    /**
     * Helper class. Used to encapsulate Hermes states.
     */
    public static class TripEventStates {
        public boolean aheadOfRouteInformed = false;
        public boolean approachingInformed = false;
        public boolean delayedInformed = false;
        public boolean speedUpInformed = false;
        public boolean hasMissedVehicleInformed = false;
        public boolean isTooEarlyInformed = false;
        public boolean earlierTripPossible = false;
        public boolean isNotReachableInformed = false;
    }

    /**
     * Counts the created Hermes instances; the count is only logged.
     */
    private static int INSTANCE_COUNTER = 0;


    /**
     * Events are passed in through the BlockingQueue, so Hermes can
     * calculate on his own thread.
     * 
     * @param context 
     * 
     * @param manager
     * @param eventQueue
     * @param callback
     */
    public Hermes(Context context, IGlobalDataManager manager, BlockingQueue<HermesEvent> eventQueue, HermesCallback callback) {
        // The manager, queue and callback must be non-null; the context is passed on to
        // CurrentPositionObserver and later used to start and stop TrackingService.
        if(manager == null || eventQueue == null || callback == null)
            throw new IllegalArgumentException("Don't give me null parameters!");

        Log.d(LOG_TAG, "HERMES C'tor called at " + System.currentTimeMillis());

        this.context = context;

        synchronized(this) {
            INSTANCE_COUNTER++;
            Log.d(LOG_TAG, "INSTANCE_COUNTER: " + INSTANCE_COUNTER);
        }

        this.manager = manager; 
        this.eventQueue = eventQueue;
        this.callback = callback;

        // Creates closestPointHistory and puts the index fields at their -1 start values; the
        // policy stays null until a trip is selected.
        initDataStructures();

        currentPositionObserver = new CurrentPositionObserver(context);
    }


    /**
     * Announces a trip event as approaching by distance at most once, and only moving forward:
     * with previousApproachingTripEventIndex at 3, an event at index 2 or 3 is ignored. An event
     * missing from the list has index -1 and is always ignored.
     */
    public void approachingTripEventDistance(HermesTripEvent te, double distance) {

        int teIndex = tripEventsOfCurrentTrip.indexOf(te);
        Log.d(LOG_TAG, "PROGRESS called with te: " + te + " distance: " + distance + " teIndex: " + teIndex + " " + previousApproachingTripEventIndex);

        if(teIndex <= previousApproachingTripEventIndex) {
            return;
        }

        if(te.isApproached()) {
            return;
        }
        // The approached flag is shared with approachingTripEventTime, so an event already
        // announced by time is not announced again by distance, and the reverse.
        te.setApproached(true);

        Log.i(LOG_TAG, "MESSAGE: Approaching in " + distance + "m trip event " + te.toString() + " equal? "  + te.equals(approachingTripEvent));
        callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE, te, distance);

        approachingTripEvent = te;
        previousApproachingTripEventIndex = teIndex;
        // Once the approaching event changes, the location update interval is requested again from
        // the current ted.
        locationUpdatesIntervalCheck();
    }

    /**
     * Time-based twin of approachingTripEventDistance; it follows the same forward-only and
     * announce-once rules and updates the same shared index and approached flag.
     */
    public void approachingTripEventTime(HermesTripEvent te, long approachingTime) {

        int teIndex = tripEventsOfCurrentTrip.indexOf(te);
        Log.d(LOG_TAG, "PROGRESS called with te: " + te + " approachingTime: " + approachingTime + " teIndex: " + teIndex + " prev: " + previousApproachingTripEventIndex);

        if(teIndex <= previousApproachingTripEventIndex) {
            return;
        }
        //don't announce the same tripEvent twice
        if(te.isApproached()) {
            return;
        }
        te.setApproached(true);

        Log.i(LOG_TAG, "MESSAGE: Approaching in " + approachingTime + "min trip event " + te.toString() + " equal? "  + te.equals(approachingTripEvent));
        callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME, te, approachingTime);
        approachingTripEvent = te;
        previousApproachingTripEventIndex = teIndex;
        locationUpdatesIntervalCheck();
    }

    /**
     * Mean distance from the route over closestPointHistory, or -1 while fewer than half of its
     * capacity (5 of 10) results are stored.
     */
    private double averageOfPreviousDistancesFromRoute() {

        //not enough history yet
        if(closestPointHistory.size() < closestPointHistory.getCapacity()/2)
            return -1;

        // The sum runs over every stored entry and is divided by the count, so with 6 entries of
        // 10, 20, 30, 40, 50 and 60 the result is 35.
        double average = 0;
        for(TwoReturnValues<RoutePoint, Double> twoReturnValues : closestPointHistory) {

            average += twoReturnValues.secondValue;
        }
        average /= closestPointHistory.size();

        return average;
    }

    /**
     * Calculates the closest point on the route (the line through the route points)
     * to the given position and its distance.
     * <br><br>
     * For every segment (p1,p2) the position is projected onto the segment, clamped to
     * its end points, and the distance to that point is measured. The minimum of these
     * distances is returned. This checks all segments of the route line (brute force).
     * <br><br>
     * @param odv
     * @return the closest point and its distance
     */
    protected TwoReturnValues<RoutePoint, Double> closestPointOnRoute(Odv odv) {

        // A route with fewer than two points skips the loop, so the result is the point (0, 0) at
        // distance Double.MAX_VALUE and segment index 0.
        TwoReturnValues<RoutePoint, Double> ret = new TwoReturnValues<RoutePoint, Double>();

        //the coordinates of the point with the minimum distance
        double min_dx = 0, min_dy = 0;
        //actually the distance between the first initial point and the second initial point of a segment.
        double routeSegment_squared_distance;
        //the relative position of our projected 'current position' to the line (e.g. 0.1 is very close to A)
        double u;
        //the current position projeted on routePoint-to-routePoint line 
        double x, y;
        //helper variables for distance from point to origin calculation
        double a, b;
        //current min_distance
        double d;
        //overall min_distance - used to calculate the minimum
        double min_distance = Double.MAX_VALUE;
        //index pointing on the point with the minimum distance
        int closest_point_index = 0;

        // Segment i runs from point i to point i + 1, so n points give n - 1 segments.
        for(int i=0; i < routePointsPoints.size() - 1; i++) {

            //selecting current line segment
            RoutePoint p1 = routePointsPoints.get(i);
            RoutePoint p2 = routePointsPoints.get(i + 1);

            //formula to calculate the position (0 <= u <= 1) on a segment AB, P given: 
            //u = { (px - ax) * (bx - ax) + (py - ay) * (by -ay)}/{squared_distance(a,b)}

            routeSegment_squared_distance = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);

            // Example: p1 = (0, 0), p2 = (10, 0) and a position at (4, 3) give u = (4 * 10 + 3 *
            // 0) / 100 = 0.4, a projection at (4, 0) and d = 3.
            u = ((odv.getCoordX() - p1.x) * (p2.x - p1.x) + (odv.getCoordY() - p1.y) * (p2.y-p1.y)) / routeSegment_squared_distance;

            // Values of u outside [0, 1] are clamped to the nearer end point, so a position past
            // either end is measured to that end, not to the extended line.
            if(u < 0) {
                //our point is very near or exactly on segment A
                x = p1.x;
                y = p1.y;
            }
            else if(u > 1) {
                //our point is very near or exactly on segment B
                x = p2.x;
                y = p2.y;
            }
            else {
                //normal case: projection lies on the segment
                x = p1.x + u * (p2.x - p1.x);
                y = p1.y + u * (p2.y - p1.y);
            }

            //calculating the distance from the point we calculated above to our position
            a = odv.getCoordX() - x;
            b = odv.getCoordY() - y;

            d = Math.sqrt(a*a + b*b);

            // The strict comparison keeps the earlier segment when two segments are equally close.
            if(d < min_distance) {

                min_distance = d;
                closest_point_index = i;

                min_dx = x;
                min_dy = y;
            }
        } //for

        //counts how often the closest segment moved backwards along the route
        if(closest_point_index < previousIndexOfMinTripPoint) {
            // Each drop of the closest segment index raises the counter that
            // handleAccuratePosUpdate compares with ALLOWED_BACKWARDS_ROUTE_SEGMENTS; inaccurate
            // positions also pass through here and count.
            movingBackwardsCounter++;
        }
        else if(closest_point_index > previousIndexOfMinTripPoint) {
            movingBackwardsCounter = 0;
        }
        // Stored after the comparison so the next call compares against this result.
        previousIndexOfMinTripPoint = closest_point_index;

        float curr_x = (float) odv.getCoordX();
        float curr_y = (float) odv.getCoordY();
        ret.firstValue = new RoutePoint(min_dx, min_dy);
        // The distance is in the same planar units as the Odv and RoutePoint coordinates.
        ret.secondValue = min_distance;

        Route tmp = new Route();
        tmp.addPoint(new RoutePoint(curr_x, curr_y));
        tmp.addPoint(new RoutePoint((float)min_dx, (float) min_dy));

        return ret;
    }

    /**
     * True only when the current event equals the element at size() - 2; the list must hold at
     * least two entries.
     */
    protected boolean destinationReached() {
        if(currentEvent == null) {
            return false;
        }

        HermesTripEvent destination = tripEventsOfCurrentTrip.get(tripEventsOfCurrentTrip.size() - 2);
        return currentEvent.equals(destination); 
    }

    /**
     * Chooses a policy from the trip events at and after index, skipping STARTING_AT and
     * REACHED_DESTINATION entries.
     */
    protected void determinePolicy(int index) {

        boolean publicTransport = false;
        boolean cyclePath = true;

        for(int i=index; i < tripEventsOfCurrentTrip.size(); i++) {
            HermesTripEvent hermesTripEvent = tripEventsOfCurrentTrip.get(i);

            if(hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT)
                    || hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)) {
                continue;
            }

            // The first mot below 99, or above 102 and not 107, selects public transport and ends
            // the scan at once.
            if (hermesTripEvent.getTripEvent().getMot() < 99 || (hermesTripEvent.getTripEvent().getMot() > 102 && hermesTripEvent.getTripEvent().getMot() != 107)) {
                publicTransport = true;
                cyclePath = false;
                break;
            }
            else if((hermesTripEvent.getTripEvent().getMot() == 100 || hermesTripEvent.getTripEvent().getMot() == 99) && publicTransport == false) {
                cyclePath = false;
            }
        }

        HermesPolicy tmp;

        Log.d(LOG_TAG, "Private transport mode: " + !publicTransport + " cyclePath: " + cyclePath + " #tripEventsOfCurrentTrip " + tripEventsOfCurrentTrip.size());
        // When no event is left to scan, cyclePath keeps its initial true and CyclePathPolicy is
        // chosen.
        if(cyclePath == true) {
            tmp = new CyclePathPolicy(this);
        }
        else if(publicTransport == false) { 
            tmp = new PrivateTransportPolicy(this);
        }
        else {
            tmp = new PublicTransportPolicy(this, tripEventStorage);
        }

        if(policy != null)
            Log.i(LOG_TAG, "index: " + index + " Changed policy from " + policy.getClass().getSimpleName() + " to " + tmp.getClass().getSimpleName());
        else 
            Log.i(LOG_TAG, "index: " + index + " Changed policy from null to " + tmp.getClass().getSimpleName());

        // The first call adopts the new policy directly, so the class comparison below matches and
        // no cleanup runs.
        if(policy == null)
            policy = tmp;

        // The policy is replaced only when its class differs; a policy of the same class keeps its
        // state, and a replaced one gets cleanup() first.
        if(policy.getClass().equals(tmp.getClass()) == false) {
            policy.cleanup();
            policy = tmp;
        }
    }


    public RingBuffer<Float> getAccuracyBuffer() {
        return accuracyBuffer;
    }

    public HermesCallback getCallback() {
        return callback;
    }


    public HermesTripEvent getCurrentEvent() {
        return currentEvent;
    }


    public int getCurrentTripEventIndex() {
        return currentTripEventIndex;
    }

    public long getLastAccuratePosUpdate() {
        return lastAccuratePosUpdate;
    }


    public long getLastInaccuratePosUpdate() {
        return lastInaccuratePosUpdate;
    }

    protected HermesPolicy getPolicy() {
        return policy;
    }


    public int getPreviousIndexOfMinTripPoint() {
        return previousIndexOfMinTripPoint;
    }

    /**
     * Returns the field's list itself, so changes made by callers affect closestPointOnRoute and
     * nearbyTripEvents.
     */
    public List<RoutePoint> getRoutePoints() {
        return routePointsPoints;
    }

    public HermesTripEvent getTed() {
        return ted;
    }

    public Double getTedDistance() {
        return tedDistance;
    }


    public HermesTripEvent getTet() {
        return tet;
    }

    public Long getTetApproachingTime() {
        return tetApproachingTime;
    }

    /**
     * Returns the live list that every index in this class refers to.
     */
    public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
        return tripEventsOfCurrentTrip;
    }

    public CurrentPositionObserver getCurrentPositionObserver() {
        return currentPositionObserver;
    }

    public long getTripSelectedTime() {
        return tripSelectedTime;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Every event must carry non-null data, timer updates included, or IllegalArgumentException is
     * thrown and reaches run().
     */
    protected void handle(HermesEvent event) {
        if(event == null) {
            throw new IllegalArgumentException("Event is null.");
        }
        else if(event.getData() == null) {
            throw new IllegalArgumentException("Event has no data set.");
        }

        Log.i(LOG_TAG, "_______________________________________" + event.eventTypeName() + "_______________________________________________________________");
        long begin_handle_process = SystemClock.elapsedRealtime();

        switch(event.eventType) {

        case HermesEvent.HERMES_EVENT_TIMER_UPDATE: // timer interrupt
            handleTimerInterrupt();
            break;

        case HermesEvent.HERMES_EVENT_POSITION_UPDATE: { // current position update

            //data is an array of objects: [Odv currentPos, Location loc]
            Object[] tmp = (Object[]) event.getData();
            Odv currentPos = (Odv) tmp[0];
            Location loc = (Location) tmp[1];

            // The origin check and the CURRENT_POSITION_UPDATE callback happen before the accuracy
            // split, so listeners see every position whatever its accuracy.
            originOfTripFarAway(currentPos, loc);

            Object[] tmp2 = {currentPos, loc};
            callback.onResult(HermesListener.MessageHeaders.CURRENT_POSITION_UPDATE, tmp2);

            // Accuracy of 30 or less counts as accurate; for example, 30.0 goes to
            // handleAccuratePosUpdate and 30.5 to handleInaccuratePosUpdate.
            if(loc.getAccuracy() > MAX_ACCURACY_TRESHOLD) {
                handleInaccuratePosUpdate(currentPos, loc, event.getTime());
            }
            else {
                handleAccuratePosUpdate(currentPos, loc, event.getTime());
            }
            break;
        }

        case HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED: { // new trip: [Trip trip, List<HermesTripEvent> tripEvents]
            Object[] tmpData = (Object[]) event.getData();
            // The data must be an Object array holding the Trip first and the list of
            // HermesTripEvent second.
            handleNewTrip((Trip) tmpData[0], (List<HermesTripEvent>) tmpData[1]);
            break;
        }

        case HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE: // scheduled runnable
            Runnable runnable = (Runnable)event.getData();
            handleScheduledRunnable(runnable);
            break;

        case HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER: // current trip event set by the user
            handleNewCurrentSetByUser((HermesTripEvent) event.getData());
            break;

        case HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED: // trip events changed
            handleTripEventChanged((List<HermesTripEvent>) event.getData());
            break;

        case HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET: // update interval set
            // The data must be a Long; it is stored and read back through getUpdateInterval.
            updateInterval = (Long)event.getData();
            break;

        case HermesEvent.HERMES_EVENT_ROUTE_DEVIATION: { // max deviation from route set
            Float f = (Float) event.getData();
            Log.i(LOG_TAG, "User adjusted max deviation from " + maxDeviationFromRoute + " to " + f);
            // The new limit is read by getMaxDeviationFromRoute and by the averaging in
            // handleAccuratePosUpdate.
            maxDeviationFromRoute = f;

            break;
        }
        case HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED: // system clock changed

            handleSystemClockChanged();
            break;

        // Unknown event types are ignored without error.
        default:
            break;
        }

        Log.d(LOG_TAG, "____________________________ BENCHMARK Hermes#handle took" + (SystemClock.elapsedRealtime() - begin_handle_process) + "______________________________________");
    }


    /**
     * Handles a position whose accuracy is within {@link #MAX_ACCURACY_TRESHOLD}.
     *
     * @param currentPos
     * @param loc - the location from where the Odv was taken. 
     * @param currentRealtime 
     */
    protected void handleAccuratePosUpdate(Odv currentPos, Location loc, long currentRealtime) {

        long begin_handle_Process = SystemClock.elapsedRealtime();

        // Only accurate readings go into the 50-entry accuracy buffer.
        accuracyBuffer.add(loc.getAccuracy());

        TwoReturnValues<RoutePoint, Double> ret;

        Log.i(LOG_TAG, "Handling accurate position update:  acc/provider" + loc.getAccuracy() + "/"+ loc.getProvider() + " " + currentPos.toString() + " at: " + DateTimeHelper.getTimeStringLong(currentRealtime));
        // The timestamp comes from elapsedRealtime at handling time, not from the event time
        // passed in.
        setLastAccuratePosUpdate(SystemClock.elapsedRealtime());

        Object[] tmp2 = new Object[1];
        ret = closestPointOnRoute(currentPos);
        tmp2[0] = ret;
        // Listeners receive the closest point in a one-element Object array holding the
        // TwoReturnValues.
        getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, tmp2);

        // The -1 returned with short history is raised to maxDeviationFromRoute. With a history
        // average of 25 and a limit of 40, pAVG becomes 40, so the distance has to exceed max(40,
        // 10) * 1.5 = 60 to set mINDgtPAVG.
        double pAVG = averageOfPreviousDistancesFromRoute();
        pAVG = Math.max(pAVG, maxDeviationFromRoute);
        // Added after averaging, so the current distance is not part of its own comparison
        // average.
        closestPointHistory.add(ret);

        boolean mAVGgtLOCAL = pAVG > maxDeviationFromRoute;
        boolean mINDgtPAVG = ret.secondValue > Math.max(pAVG, 10)*1.5;
        boolean mBW = movingBackwardsCounter >= ALLOWED_BACKWARDS_ROUTE_SEGMENTS; 

        Log.d(LOG_TAG, "mind: " +  ret.secondValue + " pAVG: " + pAVG + " bwc: " + movingBackwardsCounter + " avgGTmaxDev: " + mAVGgtLOCAL + " distGTavg: " + mINDgtPAVG + " mBW: " + mBW + " maxDeviation: " + maxDeviationFromRoute);

        // The policy makes the on-route and progress decisions; it must already exist, which
        // handleNewTrip ensures.
        policy.accuratePosUpdate(ret, currentPos, loc);

        // The observer receives only accurate positions; the inaccurate path does not call it.
        currentPositionObserver.addCurrentPosition(currentPos);

        Log.d(LOG_TAG, "BENCHMARK handleAccuratePosUpdate took " + (SystemClock.elapsedRealtime() - begin_handle_Process));
    }


    /**
     * This method is called, if the user's current position is to inaccurate (see {@link #MAX_ACCURACY_TRESHOLD}).
     * The closest point on the route is reported and the position is passed to the policy.
     *
     * @param currentPos
     * @param loc 
     * @param currentRealtime 
     */

    private void handleInaccuratePosUpdate(Odv currentPos, Location loc, long currentRealtime) {
        // Unlike the accurate path, nothing is added to closestPointHistory or accuracyBuffer, so
        // inaccurate readings do not move the route-distance average.
        Object[] tmp2 = new Object[1];
        TwoReturnValues<RoutePoint, Double> ret = closestPointOnRoute(currentPos);
        tmp2[0] = ret;
        getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, tmp2);

        policy.inaccuratePosUpdate(ret, currentPos, loc);
    }

    /**
     * Starts the TrackingService with the action and line of the top-level
     * parent of the given trip event.
     * 
     * @param type 
     */
    private void trackEvent(HermesTripEvent type) {
        // Climbs to the top-level parent so child events are tracked under their parent's action
        // and line.
        HermesTripEvent parent = type;
        while (parent.getParent() != null) {
        	parent = parent.getParent();
        }
        String action = parent.getTripEvent().getActionName();
        // Three action names are mapped to tracking labels, ENTER_VEHICLE to WAIT, EXIT_VEHICLE to
        // RIDE and WALK_ARRIVE to WALK; any other name is sent unchanged.
        if (action.equals("ENTER_VEHICLE"))
        	action = "WAIT";
        else if (action.equals("EXIT_VEHICLE"))
        	action = "RIDE";
        else if (action.equals("WALK_ARRIVE"))
        	action = "WALK";
        // Each call starts TrackingService with an Intent carrying Action and LineID extras.
        Intent trackService = new Intent(context, TrackingService.class);
        trackService.putExtra("Action", action);
        trackService.putExtra("LineID", parent.getTripEvent().getLineID());
        context.startService(trackService);
	}
    
	/**
	 * Starts TrackingService with an Intent that carries no extras.
	 */
	private void trackTimedEvent() {
        Intent trackService = new Intent(context, TrackingService.class);
        context.startService(trackService);
	}

	/**
	 * Stops TrackingService; shutdown and arrival at the destination both use it.
	 */
	private void stopTracking() {
        Intent trackService = new Intent(context, TrackingService.class);
        context.stopService(trackService);
	}
	
	/**
     * This method is called if the user manually sets the current trip event.
     *  
     * @param currentTripEvent
     */
    private void handleNewCurrentSetByUser(HermesTripEvent currentTripEvent) {

        //the event Hermes considered current before the user's choice
        HermesTripEvent previousEvent;
        // When the current event is a child, its parent counts as the previous event, so the
        // vehicle check below sees the parent's action.
        if(currentEvent != null && currentEvent.getParent() != null)
            previousEvent = currentEvent.getParent();
        else
            previousEvent = currentEvent;


        // The chosen event must be in the list; otherwise indexOf gives -1 and get(-1) throws
        // IndexOutOfBoundsException.
        int tmpIndex = tripEventsOfCurrentTrip.indexOf(currentTripEvent);
        currentEvent = tripEventsOfCurrentTrip.get(tmpIndex);
        currentTripEventIndex = tmpIndex;

        // An event with children is replaced by its first child, and the index is looked up again
        // for that child.
        if(currentEvent.getChilds().size() > 0) {
            currentEvent = currentEvent.getChilds().get(0);
            currentTripEventIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
        }

        trackEvent(currentEvent);

        // Leaving an ENTER_VEHICLE or EXIT_VEHICLE event makes the policy match that event's
        // location against the current Hermes time.
        if(previousEvent != null
                && (previousEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
                        || previousEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE))) {
            policy.matchTripEventToPosition(previousEvent.getTripEvent().getLocation(), hermesTime());
        }
        
        // Checks the event the user picked, not the child substituted above; TrackingService is
        // started without extras and then stopped.
        if (currentTripEvent.getTripEvent().getAction() == TripEvent.Action.REACHED_DESTINATION) {
            trackTimedEvent();
            stopTracking();
        }
    }

    /**
     * The parameter tripEventsOfCurrentTrip should NOT be modified afterwards.
     * 
     * @param trip
     * @param tripEventsOfCurrentTrip
     */
    protected void handleNewTrip(Trip trip, List<HermesTripEvent> tripEventsOfCurrentTrip) {

        Log.i(LOG_TAG, "Handling new trip event");
        // The caller's list is kept by reference, which is why it must not be changed afterwards.
        this.tripEventsOfCurrentTrip = tripEventsOfCurrentTrip;
        
        // Needs at least two entries, since index 1 is the first real trip event.
        trackEvent(tripEventsOfCurrentTrip.get(1));
        
        tripEventStorage = new TripEventStorage(this.tripEventsOfCurrentTrip);

        routePointsPoints = trip.generateRoutePoints();


        tripSelectedTime = SystemClock.elapsedRealtime();

        // Runs after the list is stored and clears the previous trip's current event, ted, tet,
        // history and counters.
        initDataStructures();

        // The policy is chosen from the whole list, starting at index 0.
        determinePolicy(0);

        // Must be set before the past-trip check below, because hermesTime goes through
        // toLocaleTime, which reads this value.
        timeOfFirstTripEvent = tripEventsOfCurrentTrip.get(INDEX_OF_FIRST_TRIP_EVENT).getTripEvent().getTime();

        currentPositionObserver.reset();

        callback.onResult(HermesListener.MessageHeaders.NEW_TRIP_SELECTED, this.tripEventsOfCurrentTrip);
        // Opens the one-minute window in which originOfTripFarAway compares the first position
        // with the trip origin.
        newTripSelectedAt = SystemClock.elapsedRealtime();

        //if the last trip event time is lower than current time, then the trip lies in the past
        HermesTripEvent lastTripEvent = this.tripEventsOfCurrentTrip.get(this.tripEventsOfCurrentTrip.size() - 2);
        // A trip whose destination entry (size() - 2) lies before the current Hermes time is
        // reported as PAST_TRIP after NEW_TRIP_SELECTED.
        if(hermesTime() > lastTripEvent.getTripEvent().getTime()) {
            callback.onResult(HermesListener.MessageHeaders.PAST_TRIP);
        }
    }

    private void handleScheduledRunnable(Runnable runnable) {
        Log.d(LOG_TAG, "Executing a runnable");
        // Runs synchronously on the Hermes thread, so the runnable can touch Hermes state without
        // other locking.
        runnable.run();
    }

    /*
     * Informs listeners that no current position is known and lets the
     * policy match the trip events by time.
     */
    protected void handleTimerInterrupt() {

        Log.i(LOG_TAG, "Handling timer interrrupt");

        // Listeners hear NO_CURRENT_POSITION on every tick, and then the policy matches trip
        // events by time alone.
        callback.onResult(HermesListener.MessageHeaders.NO_CURRENT_POSITION);

        policy.matchTripEventToTime();
    }

    private void handleTripEventChanged(List<HermesTripEvent> newTE) {
        //IT trip events are not checked
        boolean tripChanged = false;
        // Updates are ignored before a trip is selected and while the policy is still null.
        if(policy != null) {

            // Lists of different length are dropped whole, since events are paired by index.
            if(newTE.size() != tripEventsOfCurrentTrip.size())
                return;

            for(int i=0; i < tripEventsOfCurrentTrip.size(); i++) {
                TripEvent current = tripEventsOfCurrentTrip.get(i).getTripEvent();
                TripEvent newE = newTE.get(i).getTripEvent();

                if(current.isITEvent() || newE.isITEvent()) {
                    continue;
                }

                long newTime  = newE.getTime();
                long currentTime = current.getTime();
                boolean changed = false; 

                // A changed time copies both the time and the planned time onto the existing
                // TripEvent, so objects already held keep their identity.
                if(newTime != currentTime) {
                    changed = true;
                    current.setTime(newTime);
                    current.setPlannedTime(newE.getPlannedTime());
                }
                // A line change counts only when both line IDs are non-null and differ; the other
                // vehicle fields are then copied from the new event.
                if(current.getLineID() != null && newE.getLineID() != null && current.getLineID().equals(newE.getLineID()) == false) {
                    changed  = true;
                    current.setLineID(newE.getLineID());

                    current.setLineName(newE.getLineName());
                    current.setLongLineName(newE.getLongLineName());
                    current.setMot(newE.getMot());
                    current.setNotes(newE.getNotes());
                    current.setRealtimeMonitored(newE.isRealtimeMonitored());
                    current.setDuration(newE.getDuration());
                    current.setDistance(newE.getDistance());
                    current.setChildEvents(newE.getChildEvents());
                    current.setBookingInfo(newE.getBookingInfo());
                    current.setAttributes(newE.getAttributes());
                }

                Log.d(LOG_TAG, "#tripEventChanged? new: " + newE + " current: " + current + " newTime: " + newTime + " oldTime: " + currentTime);
                // The policy is told about each changed event on its own.
                if(changed) {
                    policy.tripEventChanged(tripEventsOfCurrentTrip.get(i)); 
                    tripChanged = true;
                }
            }
        }

        // At most one REALTIME_UPDATE is sent per call: for example, a time change on event 2 and
        // a line change on event 4 give two tripEventChanged calls and one notification.
        if(tripChanged) {
            callback.onResult(HermesListener.MessageHeaders.REALTIME_UPDATE);
        }
    }

    private void handleSystemClockChanged() {
    }

    private void handleUpdateIntervalSet(Object newInterval) {
        boolean goingToSleep = false;
        if(SystemClock.elapsedRealtime() - lastAccuratePosUpdate < INITPHASE_DURATION_ON_ROUTE)
            goingToSleep = true;

        Log.d(LOG_TAG, "Update interval going to sleep? " + goingToSleep);
        if(goingToSleep) {
            long interval = (Long)newInterval;
            if(interval > 0)
                getCallback().gotoSleep(interval, true);
        }
    }

    /**
     * Resets per-trip tracking only; the policy, trip event list, accuracyBuffer, tedDistance and
     * tetApproachingTime are not touched.
     */
    private void initDataStructures() {
        closestPointHistory = new RingBuffer<TwoReturnValues<RoutePoint, Double>>(10);

        currentEvent = null;
        currentTripEventIndex = -1;

        ted = null;
        setTet(null);

        // Both timestamps restart at the current elapsedRealtime.
        setLastAccuratePosUpdate(SystemClock.elapsedRealtime());
        setLastInaccuratePosUpdate(SystemClock.elapsedRealtime());
        previousApproachingTripEventIndex = -1;

        previousIndexOfMinTripPoint = -1;

        movingBackwardsCounter = 0;
    }

    /**
     * Called after each approaching announcement; the requested interval depends only on ted's
     * action.
     */
    protected void locationUpdatesIntervalCheck() {

        //interval 0 while walking or waiting to enter a vehicle, 1 otherwise
        if(ted == null || ted.getTripEvent().getAction() == null)
            callback.requestLocationUpdatesInterval(1);
        else if(ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT)) {
            callback.requestLocationUpdatesInterval(0);
        }
        else if(ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
            callback.requestLocationUpdatesInterval(0);
        }
        else {
            callback.requestLocationUpdatesInterval(1);
        }

    }

    /**
     * This function additionally calculates the distances of all nearby trip events.
     * Returns the following trip events which are at most 5m further away than the closest one.
     * 
     * @param currentPos
     */
    public List<HermesTripEvent> nearbyTripEvents(Odv currentPos) {

        //zero is the first trip event, but this is @START, 1 is the first REAL trip event
        int index = 0;
        // Candidates start after the current event, or after index 0 while there is no current
        // event.
        if(currentTripEventIndex != -1)
            index = currentTripEventIndex;

        StringBuilder tmp = new StringBuilder();

        Route route = new Route();
        route.setPoints(getRoutePoints());

        //(re-)calculate all distances to user's current position
        for(int i=0; i < tripEventsOfCurrentTrip.size(); i++) {
            // Distances are recalculated for every event except REACHED_DESTINATION, including
            // events before the current one.
            HermesTripEvent nearby = tripEventsOfCurrentTrip.get(i);

            if(nearby.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
                continue;

            // The length is estimated along the route polyline between the position and the event
            // location, then stored on the event and in the observer under index i.
            double l_squared = route.estimateLengthBetween(currentPos, nearby.getTripEvent().getLocation());

            nearby.setDistanceFromCurrentPosition(l_squared);

            currentPositionObserver.addDistance(i, l_squared);
        }

        double min_distance = Double.MAX_VALUE;
        // Finds the smallest non-negative distance among events after the start index; when none
        // qualifies it stays Double.MAX_VALUE and the result list is empty.
        for(int i=index + 1; i < tripEventsOfCurrentTrip.size(); i++) {
            HermesTripEvent candidate = tripEventsOfCurrentTrip.get(i);

            if(candidate.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
                continue;

            // Negative distances are left out both here and in the selection below.
            if(candidate.getDistanceFromCurrentPosition() < min_distance && candidate.getDistanceFromCurrentPosition() >= 0) {
                min_distance = candidate.getDistanceFromCurrentPosition();
            }
        }

        List<HermesTripEvent> ret = new ArrayList<HermesTripEvent>();
        for(int i=index + 1; i <  tripEventsOfCurrentTrip.size(); i++) { 

            HermesTripEvent candidate = tripEventsOfCurrentTrip.get(i);

            if(candidate.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
                continue;

            //take all trip events which are at most 5 meters further away than the closest one
            if((candidate.getDistanceFromCurrentPosition() < 5 + min_distance) && (candidate.getDistanceFromCurrentPosition() >= 0)) {

                // Example: candidate distances 120, 123 and 130 give a minimum of 120 and a cutoff
                // below 125, so the first two are returned in list order.
                ret.add(candidate);
            }
        }

        StringBuilder result = new StringBuilder("Calculated nearbyTripEvents: ");
        for(HermesTripEvent candidate : ret) {
            result.append("[").append(candidate.getTripEvent().toShortString()).append(" ").append(candidate.getDistanceFromCurrentPosition()).append("]");
        }
        
        Log.i(LOG_TAG, result.toString());

        // Listeners receive the selected events together with the position used.
        callback.onResult(HermesListener.MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED, ret, currentPos);

        Log.i(LOG_TAG, tmp.toString());

        return ret;
    }

    /**
     * Puts everything in order when the user walks in a new event.
     * <br><br>
     * Sets {@code currentEvent} and {@code currentTripEventIndex}, informs the listeners about the new current
     * and the following trip event, reports a reached destination and re-determines the policy.
     * <br><br>
     * @param newCurrent
     */

    public void newCurrent(HermesTripEvent newCurrent) {

        // The new current must be in the list; with index -1, ted_Index is 0 and the index fields
        // are set to -1.
        int index = tripEventsOfCurrentTrip.indexOf(newCurrent);
        int currentIndex = currentTripEventIndex;
        if(currentTripEventIndex == -1)
            currentIndex = 0;
        //this is to prevent firing on the border.
        int ted_Index = Math.min(index + 1, tripEventsOfCurrentTrip.size() - 1);
        HermesTripEvent newTed = tripEventsOfCurrentTrip.get(ted_Index);

        // Offset 0 means no movement, 1 or -1 a single step and anything larger a skip; every case
        // sets the current event and reports CURRENT_CALCULATED with the next event.
        int offset = index - currentIndex;
        Log.i(LOG_TAG, "PROGRESS: index: " + index + " currentIndex: " + currentIndex + " Offset: " + offset);

        if(offset == 0) {
            //no progress, e.g. if we're staying still.
            newCurrent.setCurrent(true);
            currentEvent = newCurrent;
            currentTripEventIndex = index;

            callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, newCurrent, newTed);
        }
        else if(Math.abs(offset) == 1) {
            //normal case
            newCurrent.setCurrent(true);
            currentEvent = newCurrent;
            currentTripEventIndex = index;
            callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, newCurrent, newTed);
        }
        else if(Math.abs(offset) > 1){
            //uncool/"irregular" case

            newCurrent.setCurrent(true);
            currentEvent = newCurrent;
            currentTripEventIndex = index;
            callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, newCurrent, newTed);

            Log.i(LOG_TAG, "weird. It seems, that we skipped some trip events...");
        } 

        // Each new current event starts TrackingService with its top-level action and line.
        trackEvent(newCurrent);

        if(destinationReached()) {
            callback.onResult(HermesListener.MessageHeaders.DESTINATION_REACHED, newCurrent);
        }

        // The policy is chosen from the index held before this update, captured in currentIndex.
        determinePolicy(currentIndex);
    }


    /**
     * Returns the event after the current one whose shifted time is nearest at or after now, with
     * the gap in milliseconds; when nothing qualifies it returns null with Long.MAX_VALUE.
     */
    public TwoReturnValues<HermesTripEvent, Long> nextTripEventByTime() {

        int index = currentTripEventIndex;
        if(currentTripEventIndex == -1)
            index = 0; 

        TwoReturnValues<Long, Long> nowAndOffset = toLocaleTime();
        long now = nowAndOffset.firstValue;
        long offset = nowAndOffset.secondValue;

        long smallest_distance = Long.MAX_VALUE;
        HermesTripEvent nextTripEventByTime = new HermesTripEvent(null);
        nextTripEventByTime = null;

        for(int i = index + 1; i < tripEventsOfCurrentTrip.size(); i++) {
            HermesTripEvent te = tripEventsOfCurrentTrip.get(i);

            // Start, destination and plain WALK events are never picked by time.
            if(te.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT) || te.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION) || te.getTripEvent().getAction().equals(TripEvent.Action.WALK))
                continue;

            // The time field is used when it is positive, otherwise the planned time; the trip
            // offset from toLocaleTime is then added.
            long realTime = te.getTripEvent().getTime() > 0 ? te.getTripEvent().getTime() : te.getTripEvent().getPlannedTime();
            realTime += offset;

            long distance = realTime - now;
            // Events already past are skipped. With offset 0 and events 2 minutes ago, 3 minutes
            // ahead and 10 minutes ahead, the result is the second one with 180000 ms.
            if(distance >= 0) {
                Log.i(LOG_TAG, "i: " + i + " currentIndex: " + index + " eventTime: " + new Date(realTime) + " now: " + new Date(now) + " offset: " + distance + " " + te.getTripEvent().toShortString());
                if(distance < smallest_distance) {
                    nextTripEventByTime = te;
                    smallest_distance = distance;
                }
            }
        }

        if(nextTripEventByTime != null) {
            Log.i(LOG_TAG, "Calculated nextTripEventByTime " + nextTripEventByTime.getTripEvent().toShortString() + " offset: " + smallest_distance);
        }
        else
            Log.i(LOG_TAG, "Calculated nextTripEventByTime: nothing found.");

        TwoReturnValues<HermesTripEvent, Long> ret = new TwoReturnValues<HermesTripEvent, Long>(nextTripEventByTime, smallest_distance);

        return ret;
    }

    private void originOfTripFarAway(Odv currentPos, Location loc) {

        // The check runs only within a minute of selecting a trip, before any real event is
        // current, and with accuracy better than 500.
        if(SystemClock.elapsedRealtime() - newTripSelectedAt < 1000*60 && currentTripEventIndex < INDEX_OF_FIRST_TRIP_EVENT && loc.getAccuracy() < 500) {
            // Setting -1 makes later positions fail the one-minute window test once the device has
            // been up longer than a minute.
            newTripSelectedAt = -1;

            //only the first trip event is checked
            for(HermesTripEvent currentTripEvent : tripEventsOfCurrentTrip) {
                // Every path through the loop breaks, so only the first list entry is checked; a
                // missing location or non-positive coordinates skip the check.
                if(currentTripEvent.getTripEvent().getLocation() == null || currentTripEvent.getTripEvent().getLocation().getCoordX() <= 0 || currentTripEvent.getTripEvent().getLocation().getCoordY() <= 0)
                    break;

                double distance = currentTripEvent.getTripEvent().getLocation().distanceTo(currentPos);

                Log.d(LOG_TAG, "TOOFAR: " + distance + " " + currentTripEvent.getTripEvent().toLongerString());

                // A first event more than 500 away from the position is reported once, with the
                // distance.
                if(distance > 500) {
                    callback.onResult(HermesListener.MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY, distance);
                    break;
                }
                else
                    break;
            }
        }
    }

    /**
     * Informs the listeners about the reason.
     * Except for off-route, each reason is only notified once per trip event.
     *
     * @param recalculationReason
     * @param hte 
     */
    public void recalculate(int recalculationReason, HermesTripEvent hte, Object... data) {

        Log.d(LOG_TAG, "Recalculate: reason: " + recalculationReason + " given #data " + data.length);
        switch(recalculationReason) {

        // Off-route is reported every time it is raised, without any once-only flag.
        case RECALCULATION_REASON_OFF_ROUTE:
            callback.onResult(HermesListener.MessageHeaders.STATUS_OFF_TRACK, "");
            break;

        case RECALCULATION_REASON_DELAYED:
            // Every reason except off-route reads flags on hte, so hte must be non-null for those.
            if(hte.isInformedAboutDelay() == true) {
                Log.d(LOG_TAG, "Delay has been already propagated for TED: " + hte.getTripEvent().toShortString());
                return;
            }

            hte.setInformedAboutDelay(true);

            Log.d(LOG_TAG, "Delay is critical. Informing listeners.");
            boolean recalculate = true;
            // The boolean true sent with STATUS_DELAYED is the only payload.
            callback.onResult(HermesListener.MessageHeaders.STATUS_DELAYED, recalculate);

            break;

        case RECALCULATION_REASON_HAS_MISSED_VEHICLE:

            // A missed vehicle is reported once per trip event; later calls fall through to the
            // break without notifying.
            if(hte.informedAboutMissedVehicle == false) {
                hte.setInformedAboutMissedVehicle(true);
                Log.d(LOG_TAG, "Delay is critical. Informing listeners.");
                callback.onResult(HermesListener.MessageHeaders.STATUS_HAS_MISSED_VEHICLE, true);
            }
            break;

        case RECALCULATION_REASON_TOO_EARLY:
            // A too-early state is reported once per trip event.
            if(hte.informedAboutTooEarly)
                return;

            hte.setInformedAboutTooEarly(true);
            Log.d(LOG_TAG, "Too early. Informing listeners.");
            callback.onResult(HermesListener.MessageHeaders.STATUS_TOO_EARLY, "");
            break;

        case RECALCULATION_REASON_NOT_REACHABLE:
            if(hte.informedAboutNotReachable)
                return;

            // Listeners hear about an unreachable event only when tripEventStorage counts more
            // than one ENTER_VEHICLE event for hte; either way the flag is set, so the check is
            // not repeated for that event.
            int futureChances = tripEventStorage.findNumberOfTripEventsWithAction(TripEvent.Action.ENTER_VEHICLE, hte);
            if(futureChances > 1) {
                Log.d(LOG_TAG, "Next trip event not reachable. inform listeners");
                callback.onResult(HermesListener.MessageHeaders.STATUS_NOT_REACHABLE, hte);
            }
            else
                Log.d(LOG_TAG, "a future trip event not reachable, but we are not interested in.");
            hte.setInformedAboutNotReachable(true);
            return;

        default:
            // Unknown codes throw, which ends run() if the call comes from the Hermes thread.
            throw new IllegalArgumentException("Given recalculationReason is unknown: " + recalculationReason);
        }
    }

    @Override
    public void run() {
        // Loops until interrupted; an unchecked exception thrown from handle, such as the
        // null-data check, leaves this loop and ends the thread.
        while(true) {
            try {
                HermesEvent event = eventQueue.take();
                Log.d(LOG_TAG, "EventQueue#take: " + System.currentTimeMillis() + " " + event + " queue size: " + eventQueue.size());

                long start_time = SystemClock.elapsedRealtime();
                Log.d(LOG_TAG, " >>>>>>>>>>>>>>>>>>>>>>>> " + event.eventTypeName() + " " + DateTimeHelper.getTimeStringLong(start_time) + " instancec: " + INSTANCE_COUNTER);

                handle(event);

                long needed_time = SystemClock.elapsedRealtime() - start_time;

                Log.d(LOG_TAG, "BENCHMARK Hermes#run " + event.eventTypeName() + " " + DateTimeHelper.getTimeStringLong(start_time) + " took: " + needed_time + " instances: " + INSTANCE_COUNTER);
            } 
            catch (InterruptedException e) {
                Log.e(LOG_TAG, "-------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> WARNING: Interrupted HERMES thread <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                e.printStackTrace();
                // The interrupt flag is restored before returning, because catching
                // InterruptedException clears it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void scheduleRunnable(long timeRunnableRuns, Runnable wakeupRunnable) {
        callback.scheduleRunnable(timeRunnableRuns, wakeupRunnable);
    }

    public void setCallback(HermesCallback callback) {
        this.callback = callback;
    }

    protected void setCurrentEvent(HermesTripEvent currentEvent) {
        this.currentEvent = currentEvent;
        // The index comes from indexOf, so an event missing from the list leaves it at -1.
        currentTripEventIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
    }

    public void setLastAccuratePosUpdate(long currentTime) {
        lastAccuratePosUpdate = currentTime;
    }

    public void setLastInaccuratePosUpdate(long currentTime) {
        lastInaccuratePosUpdate = currentTime;
    }

    public void setLocalClockOffsetToNTPServer(long offsetBetweenLocalClokToNTPServer) {
        Log.d(LOG_TAG, "at " + System.currentTimeMillis() + ": offset clock ==> NTP time " + offsetBetweenLocalClokToNTPServer);
        // toLocaleTime adds this offset to System.currentTimeMillis whenever it is non-zero.
        this.localClockOffsetToNTPServer = offsetBetweenLocalClokToNTPServer;
    }

    /**
     * 
     * This method does not re-initialize the policy.
     * 
     * @param newPolicy
     */
    protected void setPolicy(HermesPolicy newPolicy) {

        // The previous policy is not cleaned up here, unlike the replacement in determinePolicy.
        policy = newPolicy;
    }

    public void setRoutePoints(List<RoutePoint> routePoints) {
        this.routePointsPoints = routePoints;
    }

    public void setTed(HermesTripEvent ted) {
        this.ted = ted;
    }

    public void setTedDistance(Double tedDistance) {
        this.tedDistance = tedDistance;
    }

    public void setTet(HermesTripEvent tet) {
        this.tet = tet;
    }

    public void setTetApproachingTime(Long tetApproachingTime) {
        this.tetApproachingTime = tetApproachingTime;
    }

    /**
     * A non-zero currentTime fixes Hermes time at that value, and a non-zero startTime shifts
     * event times by startTime minus the first event time.
     */
    public void setTime(long startTime, long currentTime) {

        Log.i(LOG_TAG, "startTime: " + new Date(startTime) + " currentTime: " + new Date(currentTime));
        this.currentTime = currentTime;
        this.startTime = startTime;
    }

    /**
     * Current Hermes time only; the trip offset from toLocaleTime is dropped.
     */
    public long hermesTime() {
        return toLocaleTime().firstValue;
    }

    /**
     * The list must have at least two entries, since the first event time is read from index 1.
     */
    public void setTripEventsOfCurrentTrip(List<HermesTripEvent> tripEventsOfCurrentTrip) {
        if(tripEventsOfCurrentTrip == null){
            throw new IllegalArgumentException("Don't give me a null.");
        }

        this.tripEventsOfCurrentTrip = tripEventsOfCurrentTrip;
        timeOfFirstTripEvent = tripEventsOfCurrentTrip.get(INDEX_OF_FIRST_TRIP_EVENT).getTripEvent().getTime();
    }

    /**
     * Cleans up the policy, stops tracking and resets per-trip state; the policy object itself
     * stays set.
     */
    public void shutdown(Context context) {

        Log.d(LOG_TAG, "HERMES is shutting down..."); 

        if(policy != null)
            policy.cleanup();

        stopTracking();

        initDataStructures();
    }

    /**
     * Returns the current Hermes time and the offset to add to trip event times.
     */
    public TwoReturnValues<Long, Long> toLocaleTime() {
        TwoReturnValues<Long, Long> ret = new TwoReturnValues<Long, Long>();

        long offset, hermesTime, sysTime;
        sysTime = System.currentTimeMillis();

        // A non-zero NTP offset shifts the local clock: with an offset of 5000, Hermes time is the
        // system time plus 5 seconds.
        if(localClockOffsetToNTPServer != 0)
            hermesTime = System.currentTimeMillis() + localClockOffsetToNTPServer;
        else
            hermesTime = sysTime;

        offset = 0;
        // With startTime at 08:00 and the first trip event at 07:30, the offset is +30 minutes,
        // which nextTripEventByTime adds to each event time.
        if(startTime != 0)
            offset = (startTime - timeOfFirstTripEvent) ;

        // A set currentTime overrides both the system clock and the NTP offset.
        if(currentTime != 0)
            hermesTime = currentTime;

        ret.firstValue = hermesTime;
        ret.secondValue = offset;
        return ret;
    }

    protected void userInsideCorrectVehicle() {
        // Asks for location update interval 2, a value not used in locationUpdatesIntervalCheck,
        // which only requests 0 or 1.
        callback.requestLocationUpdatesInterval(2);
    }


    protected void userInsideWrongVehicle() {
    }

    protected void noMatchForVehicle() {
    }

    /**
     * Goes through the responded vehicle infos and decides, whether
     * the user is inside the correct vehicle, inside a wrong vehicle
     * or no vehicle matches.
     *
     * @param map
     */
    public void vehicleInformationReceived(Map<String, VehicleInfo> map) {

        String ted_line = "";
        String ted_towards = "";
        // currentEvent must be non-null. When it is not an ENTER_VEHICLE event, ted must also be
        // non-null, because its action is read next.
        if(currentEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
            ted_line = currentEvent.getTripEvent().getDisplayLineName();
            ted_towards = currentEvent.getTripEvent().getTowardsText();
        }
        else if(ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
            ted_line = ted.getTripEvent().getDisplayLineName();
            ted_towards = ted.getTripEvent().getTowardsText();
        }

        for(Map.Entry<String, VehicleInfo> entry : map.entrySet()) {
            VehicleInfo vi = entry.getValue();

            // Each entry is handled on its own: a match quality above 700 is compared on line name
            // and direction ignoring case, anything else calls noMatchForVehicle.
            if(vi.getMatchQuality() > 700) {

                if(ted_line.equalsIgnoreCase(vi.getLineName()) && ted_towards.equalsIgnoreCase(vi.getTowards())) {
                    Log.d(LOG_TAG, "Great. User has entered the correct vehicle: line " + ted_line + " towards: " + ted_towards + " quality: " + vi.getMatchQuality());
                    userInsideCorrectVehicle();
                }
                else {
                    Log.d(LOG_TAG, "Damn. User has entered a incorrect vehicle: line " + ted_line + " towards: " + ted_towards + " quality: " + vi.getMatchQuality());
                    userInsideWrongVehicle();
                }
            }
            else {
                Log.d(LOG_TAG, "No match for vehicle: line " + ted_line + " towards: " + ted_towards + " quality: " + vi.getMatchQuality());
                noMatchForVehicle();
            }
        }

        //always notify listeners of a NEW_VEHICLE_INFO, so they can react
        callback.onResult(HermesListener.MessageHeaders.NEW_VEHICLE_INFO, map);
    }

    /**
     * Implements IHttpListener with empty callbacks, so aborts, content updates and responses
     * passed to it have no effect.
     */
    static class CoordRequestListener implements IHttpListener {

        @Override
        public void onAborted(HttpRequest r) {
        }

        @Override
        public void onContentUpdate(HttpRequest r) {
        }

        @Override
        public void onResponseReceived(HttpRequest r) {
        }
    }
}
