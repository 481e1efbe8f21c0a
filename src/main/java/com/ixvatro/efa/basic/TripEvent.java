/*
 * Models one step of a journey and turns a Trip with its partial trips (legs) into an ordered list
 * of such steps. generateFromTrip goes through the legs in order, and the leg's mot value picks
 * the branch. Depending on that branch, a leg adds walk, park, driving or cycling events, enter
 * and exit vehicle events with passed stops as children, indoor instruction groups, or connection
 * notes. addEvent links each top-level event both ways with the one before it, and
 * addTurnInstructions hangs timed turn events under a walking or cycling event as children. A
 * running route point index, carried across all legs, is stored on the events, and the filtering
 * overload afterwards drops events marked as non-Hermes. The getters apply display rules: getTime
 * falls back to the planned time, and getDisplayLineName falls back to the short name for
 * configured mot values.
 */
package com.ixvatro.efa.basic;

import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Mutable and Cloneable. equals and hashCode use the same seven fields: action, longLineName,
 * location, mot, plannedTime, time and towardsText. Events that differ only in lineName, subMot,
 * notes, reports or child events therefore compare equal, so keep both methods in step when either
 * gains a field.
 */
public final class TripEvent implements Cloneable {

    private static final String LOG_TAG = "TripEvent";

    /**
     * Mot values for which getDisplayLineName returns lineName instead of longLineName. It is
     * filled once when the class loads and is shared by all instances.
     */
    protected static ArrayList<Integer> forceShortLineNameForMOTs;

    static {
        // Each configured entry must parse as an int: a non-numeric string makes Integer.parseInt
        // throw during static initialisation, so the class fails to load. A null array leaves the
        // list empty, and getDisplayLineName then always uses the long name.
        forceShortLineNameForMOTs = new ArrayList<>();
        String[] mots = AppConfig.getInstance().TripEvents_ForceShortLineNameForMOTs;
        if (mots != null) {
            for (String mot : mots) {
                forceShortLineNameForMOTs.add(Integer.parseInt(mot));
            }
        }
    }

    /**
     * Index of the leg this event was built from, set by generateFromTrip and addTurnInstructions.
     * It stays -1 for events built without a leg, such as the starting and ending events.
     */
    int partialTripIndex = -1;
    private Action action;
    private String additionalText = null;
    private BookingInfo bookingInfo = null;
    private ArrayList<TripEvent> childEvents = new ArrayList<>();
    private final DateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private int distance;
    /**
     * Leg duration in milliseconds. It stays -1 unless both the arrival and departure stamps of
     * the leg are positive.
     */
    private long duration = -1;
    private HashMap<String, String> attributes = new HashMap<>();
    private String imageURL = null;
    /**
     * Starts true. generateFromTrip clears it on the walk events built for mot 99 legs, and the
     * three-argument generateFromTrip drops every event where it is false.
     */
    private boolean isHermesEvent = true;
    private boolean isRealtimeMonitored = false;
    private String lineID = null;
    private String lineName;
    private Odv location;
    private String longLineName;
    private int mot = -1;
    private int subMot = -1;
    /**
     * Filled only for ENTER_VEHICLE events, together with the request stamp below; otherwise null
     * and -1.
     */
    private ArrayList<Long> nextRealtimeDepartures = null;
    private long nextRealtimeDeparturesRequestStamp = -1;
    private RoutePoint nextRoutePoint = null;
    private ArrayList<Note> notes = null;
    private TripEvent parentEvent = null;
    /**
     * plannedTime and time both use -1 for unknown; getTime decides which of the two is shown.
     */
    private long plannedTime = -1;
    private TripEvent predecessor = null;
    private ArrayList<Report> reports = null;
    /**
     * Position in the route points of all legs laid end to end, as counted by generateFromTrip.
     * Turn instruction children instead hold an index within their own leg's route. -1 means
     * unset.
     */
    private int routePointIndex = -1;
    private final List<Sign> signs = new ArrayList<>();
    private TripEvent successor = null;
    private final ArrayList<Ticket> tickets = new ArrayList<>();
    private long time = -1;
    private String towardsText;
    /**
     * Starts empty and is only filled through addEntrance; being a HashSet, it merges entries that
     * Odv equality treats as the same.
     */
    private final Set<Odv> entrances;

    /**
     * Appends newEvent and links it both ways with the event that was last in the list. The link
     * always goes to the current tail, so callers must add events in display order. The first
     * event of an empty list gets no predecessor.
     */
    protected static void addEvent(List<TripEvent> events, TripEvent newEvent) {
        if (events.size() > 0) {
            TripEvent lastEvent = events.get(events.size() - 1);
            newEvent.setPredecessor(lastEvent);
            lastEvent.setSuccessor(newEvent);
        }
        events.add(newEvent);
    }

    /**
     * Turns the leg's turn instructions into timed child events of parent. They are chained to
     * each other by predecessor and successor, but not to parent's own neighbours. speed is in
     * metres per millisecond and only feeds the times. If no created event is an arrival, an
     * arrival at the leg's destination is appended. Returns the summed instruction distances.
     */
    protected static float addTurnInstructions(TripEvent parent, PartialTrip trip, int partIndex,
            float speed, int initialRoutePointCount) {
        TurnInstruction ti;
        float distance = 0;
        TripEvent lastEvent = null, te;
        boolean arrivalFound = false;

        for (int i = 0; i < trip.getTurnInstructions().size(); i++) {
            ti = trip.getTurnInstructions().get(i);

            distance += ti.getDistance();

            // The action comes from directionString2Action, so an instruction string it does not
            // know throws IllegalArgumentException and aborts the whole generation.
            te = new TripEvent(directionString2Action(ti.getAction()));
            te.setParentEvent(parent);

            if (lastEvent != null) {
                te.setPredecessor(lastEvent);
                lastEvent.setSuccessor(te);
            }

            // Each instruction's time is the leg departure plus the summed getDistance() of all
            // instructions up to and including it, divided by speed. For example, 300 m at
            // 0.00125 m/ms gives 240000 ms, four minutes after departure.
            Float duration = distance / speed;
            te.setTime(trip.getDepartureStamp() + duration.longValue());
            te.setMot(trip.getMot());
            te.setSubMot(trip.getSubMot());

            // Unlike the time, the stored distance is this instruction's own length, truncated to
            // whole metres, not the running total.
            te.setDistance((int) ti.getDistance());
            if (ti.getAttributes() != null) {
                te.getAttributes().putAll(ti.getAttributes());
            }

            // Only instructions with a positive x coordinate get a location and a route point
            // index. The others keep the empty Odv the constructor creates and routePointIndex -1.
            if (ti.getX() > 0) {
                Odv loc = new Odv();
                loc.setCoords(ti.getX(), ti.getY());
                loc.setLevel(ti.getLevel());
                if (ti.getLocationName() != null) {
                    loc.setName(ti.getLocationName());
                }
                te.setLocation(loc);

                if (trip.getCoordString() != null || trip.getRoute() != null) {
                    Route.updateRouteLevelsUsingTurnInstructions(trip.getRoute(),
                            trip.getTurnInstructions());
                }

                // Attach the instruction to the matching route point
                for (int j = 0; j < trip.getRoute().getNumRoutePoints(); j++) {
                    RoutePoint r = trip.getRoute().getPoint(j);
                    // The loop does not stop at a hit. If several route points lie closer than 0.1
                    // as distanceTo measures it, the last of them sets the index, counted within
                    // this leg's route only.
                    if (loc.distanceTo((float) r.x, (float) r.y) < 0.1f) {
                        te.setRoutePointIndex(j);
                    }
                }
            }

            // Signs are appended, so they add to whatever list the event already holds; a new
            // event starts with an empty one.
            te.getSigns().addAll(ti.getSigns());

            parent.getChildEvents().add(te);
            te.setPartialTripIndex(partIndex);

            lastEvent = te;

            // Only these two actions count as arrivals; any other set of instructions leads to the
            // fallback arrival below.
            if (te.getAction() == Action.WALK_ARRIVE
                    || te.getAction() == Action.CYCLING_ARRIVE) {
                arrivalFound = true;
            }
        }

        // Fallback arrival: for mot 107 it is CYCLING_ARRIVE with mot 107, and for any other mot
        // it is WALK_ARRIVE with mot left at -1. Its times come from the destination Odv rather
        // than the speed estimate, so they can differ from the last computed instruction time.
        if (!arrivalFound) {
            if (trip.getMot() == 107) {
                te = new TripEvent(Action.CYCLING_ARRIVE);
                te.setMot(107);
            } else {
                te = new TripEvent(Action.WALK_ARRIVE);
            }
            // With no instructions, lastEvent is still null here, so the arrival gets a null
            // predecessor and becomes the only child added by this call.
            te.setPredecessor(lastEvent);
            if (lastEvent != null) {
                lastEvent.setSuccessor(te);
            }
            te.setParentEvent(parent);
            te.setPartialTripIndex(partIndex);
            Odv odv = trip.getDestination();
            te.setLocation(odv);
            te.setTime(trip.getDestination().getRealTime());
            te.setPlannedTime(trip.getDestination().getPlannedTime());
            parent.getChildEvents().add(te);
        }

        // The total includes instructions that got no location.
        return distance;
    }

    /**
     * Converts a string in EFA DIL/XML turn direction encoding to a message type.
     *
     * @param td the edge direction as a string
     * @return the corresponding edge direction as a Message type
     */
    public static Action directionString2Action(String td) {
        // Matching is case-insensitive. Null and empty input map to UNKNOWN_TURN_DIRECTION instead
        // of throwing.
        if (td == null || td.length() == 0) {
            return Action.UNKNOWN_TURN_DIRECTION;
        }

        if (td.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION") || td.equalsIgnoreCase("UNKNOWN")) {
            return Action.UNKNOWN_TURN_DIRECTION;
        }

        if (td.equalsIgnoreCase("STRAIGHT")) {
            return Action.STRAIGHT;
        }

        if (td.equalsIgnoreCase("LEFT")) {
            return Action.LEFT;
        }

        if (td.equalsIgnoreCase("SLIGHT_LEFT")) {
            return Action.SLIGHT_LEFT;
        }

        if (td.equalsIgnoreCase("SHARP_LEFT")) {
            return Action.SHARP_LEFT;
        }

        if (td.equalsIgnoreCase("RIGHT")) {
            return Action.RIGHT;
        }

        if (td.equalsIgnoreCase("SLIGHT_RIGHT")) {
            return Action.SLIGHT_RIGHT;
        }

        if (td.equalsIgnoreCase("SHARP_RIGHT")) {
            return Action.SHARP_RIGHT;
        }

        // Here string and constant differ: U_TURN yields WALK_U_TURN.
        if (td.equalsIgnoreCase("U_TURN")) {
            return Action.WALK_U_TURN;
        }

        if (td.equalsIgnoreCase("CYCLING")) {
            return Action.CYCLING;
        }
        if (td.equalsIgnoreCase("CYCLING_ARRIVE")) {
            return Action.CYCLING_ARRIVE;
        }

        if (td.equalsIgnoreCase("PASS_THROUGH_STOP")) {
            return Action.PASS_THROUGH_STOP;
        }
        if (td.equalsIgnoreCase("PLAIN_TEXT")) {
            return Action.PLAIN_TEXT;
        }
        if (td.equalsIgnoreCase("TRAVERSE_CROSSING")) {
            return Action.TRAVERSE_CROSSING;
        }

        if (td.equalsIgnoreCase("FOLLOW")) {
            return Action.FOLLOW;
        }
        if (td.equalsIgnoreCase("LEAVE")) {
            return Action.LEAVE;
        }
        if (td.equalsIgnoreCase("ENTER")) {
            return Action.ENTER;
        }
        if (td.equalsIgnoreCase("CUSTOM")) {
            return Action.CUSTOM;
        }
        // Any string not listed above throws, even the names of other Action constants such as
        // WALK or ENTER_VEHICLE.
        throw new IllegalArgumentException("What shall I do with that weird direction: " + td + "?");
    }

    /**
     * Builds the top-level events in display order: a STARTING_AT event, then per leg the events
     * its mot selects, then a REACHED_DESTINATION event. generateTimes decides whether walk, stop
     * and exit events get times and line data copied onto them. Turn instructions, passed stops
     * and indoor steps are children of top-level events and are not in the returned list.
     */
    public static List<TripEvent> generateFromTrip(Trip trip, boolean generateTimes) {
        long duration;
        List<TripEvent> result = new ArrayList<>();
        // Start index of the current leg in the route points of all legs. A leg that reaches the
        // bottom of the loop adds its route's point count there, and the same-name walk case adds
        // it before its continue.
        int routePointIndex = 0;

        // With no legs, the start event keeps time -1 and mot -1 and only carries the trip origin.
        TripEvent starting = new TripEvent(trip.getOrigin(), Action.STARTING_AT);
        if (trip.getPartialTripCount() > 0) {
            PartialTrip firstPart = trip.getPartialTrip(0);
            starting.setTime(firstPart.getDepartureStamp());
            starting.setPlannedTime(firstPart.getPlannedDepartureStamp());
            starting.setRealtimeMonitored(firstPart.isRealtimeMonitored());
            starting.setMot(firstPart.getMot());
            starting.setSubMot(firstPart.getSubMot());
        }
        starting.setRoutePointIndex(routePointIndex);
        TripEvent.addEvent(result, starting);

        // pt0, pt1 and pt2 are the previous, current and next leg. pt0 is null for the first leg
        // and pt2 for the last, and several branches choose their case by those nulls.
        for (int m = 0; m < trip.getPartialTripCount(); m++) {
            PartialTrip pt0, pt1 = null, pt2 = null;
            float distance;

            if (m > 0) {
                pt0 = trip.getPartialTrip(m - 1);
            } else {
                pt0 = null;
            }
            pt1 = trip.getPartialTrip(m);
            if (m < trip.getPartialTripCount() - 1) {
                pt2 = trip.getPartialTrip(m + 1);
            } else {
                pt2 = null;
            }

            // A mot 99 leg whose origin and destination both have names yields at most one walk
            // event. Which walk it is depends on the names of the neighbouring stops.
            if (pt1.getMot() == 99 && pt1.getOrigin().getName() != null
                    && pt1.getDestination().getName() != null) {
                TripEvent walk = null;

                if (pt2 != null) {
                    // A walk to this leg's destination is built when configuration forces it, when
                    // the leg changes place by name, or for the first leg. The constructor
                    // receives pt2's origin, but setLocation then replaces it with pt1's
                    // destination.
                    if (AppConfig.getInstance().TripEvents_Always_Show_Innerwalk_Between_Stops
                            || !pt1.getOrigin().getName().equals(pt1.getDestination().getName())
                            || pt0 == null) {
                        walk = new TripEvent(pt2.getOrigin(), Action.WALK);
                        walk.setLocation(pt1.getDestination());
                        walk.setMot(100);
                        walk.setPartialTripIndex(m);
                        if (generateTimes) {
                            walk.setTime(pt2.getDepartureStamp());
                        }
                    } else if (!pt1.getDestination().getName().equals(pt2.getOrigin().getName())) {
                        walk = new TripEvent(pt2.getOrigin(), Action.WALK);
                        walk.setLocation(pt2.getOrigin());
                        walk.setMot(pt1.getMot());
                        walk.setSubMot(pt1.getSubMot());
                        walk.setPartialTripIndex(m);
                        if (generateTimes) {
                            walk.setTime(pt2.getDepartureStamp());
                        }
                    } else {
                        // This continue skips the route-point count added at the bottom of the
                        // loop, so this leg's route points are added to routePointIndex here.
                        if (pt1.getRoute() != null) {
                            routePointIndex += pt1.getRoute().getNumRoutePoints();
                        }
                        continue;
                    }
                } else {
                    // Last leg of the trip: the walk leads to this leg's destination, and its time
                    // is the leg's own departure.
                    walk = new TripEvent(pt1.getDestination(), Action.WALK);
                    walk.setLocation(pt1.getDestination());
                    walk.setMot(pt1.getMot());
                    walk.setSubMot(pt1.getSubMot());
                    walk.setPartialTripIndex(m);
                    if (generateTimes) {
                        walk.setTime(pt1.getDepartureStamp());
                    }
                }

                // Walking speed in metres per millisecond: summed instruction distance divided by
                // leg duration. For example, 1000 m over 750000 ms gives about 0.00133 m/ms,
                // logged as 4.8 km/h. With no instructions and a nonzero duration the speed is 0.
                duration = pt1.getArrivalStamp() - pt1.getDepartureStamp();
                float newDistance = 0;
                for (TurnInstruction ti : pt1.getTurnInstructions()) {
                    newDistance += ti.getDistance();
                }
                distance = newDistance;
                float speed = distance / duration;
                Log.d(LOG_TAG, "Calculated walking speed: " + speed + " [m/ms] " + (3600
                        * speed) + " [km/h]");

                // Duration is stored only when both stamps are positive; otherwise it stays -1.
                if (pt1.getArrivalStamp() > 0 && pt1.getDepartureStamp() > 0) {
                    walk.setDuration(pt1.getArrivalStamp() - pt1.getDepartureStamp());
                }

                // Turn instructions are attached only with a positive speed, because
                // addTurnInstructions divides distance by it to get their times.
                if (pt1.getTurnInstructions().size() > 0 && speed > 0) {
                    TripEvent.addTurnInstructions(walk, pt1, m, speed, routePointIndex);
                }

                walk.setNotes(pt1.getNotes());
                walk.setReports(pt1.getReports());
                walk.setRoutePointIndex(routePointIndex);
                walk.setPartialTripIndex(m);

                // With generateTimes, a walk that has a location gets the leg's departure time and
                // mot, replacing the time from pt2 and the mot 100 set above. Without
                // generateTimes the walk is added in any case. Either way it is marked non-Hermes,
                // so the filtering overload removes it.
                if (generateTimes) {
                    if (walk.getLocation() != null) {
                        walk.setTime(pt1.getDepartureStamp());
                        walk.setMot(pt1.getMot());
                        walk.setSubMot(pt1.getSubMot());
                        walk.setHermesEvent(false);
                        TripEvent.addEvent(result, walk);
                    }
                } else {
                    walk.setHermesEvent(false);
                    TripEvent.addEvent(result, walk);
                }
            } else if (pt1.getMot() == 99) {
                if (pt2 == null || pt0 == null) {
                    continue;
                }

                if (pt2.getOrigin().getName().equals(pt0.getDestination().getName())) {
                    continue;
                }

                TripEvent ready = new TripEvent(pt2.getOrigin(), Action.WALK);
                ready.setLocation(pt2.getOrigin());
                ready.setMot(pt1.getMot());
                ready.setSubMot(pt1.getSubMot());
                ready.setHermesEvent(false);
                ready.setPartialTripIndex(m);

                if (generateTimes) {
                    ready.setTime(pt2.getDepartureStamp());
                }

                if (pt1.getArrivalStamp() > 0 && pt1.getDepartureStamp() > 0) {
                    ready.setDuration(pt1.getArrivalStamp() - pt1.getDepartureStamp());
                }

                ready.setRoutePointIndex(routePointIndex);
                ready.setPartialTripIndex(m);

                if (generateTimes) {
                    // A departure stamp of -1 on this leg counts as unknown, so the walk takes the
                    // previous leg's arrival as its time instead.
                    if (pt1.getDepartureStamp() == -1 && pt0 != null) {
                        ready.setTime(pt0.getArrivalStamp());
                    }
                    ready.setMot(pt1.getMot());
                    ready.setSubMot(pt1.getSubMot());
                    TripEvent.addEvent(result, ready);
                } else {
                    TripEvent.addEvent(result, ready);
                }

            } else if (pt1.getMot() == 100 || pt1.getMot() == 101
                    || pt1.getMot() == 102 || pt1.getMot() == 104
                    || pt1.getMot() == 106
                    || pt1.getMot() == 107) {

                // Individual transport legs. The event's location is what copy() of the
                // destination returns. Its action follows the mot: 100 gives WALK, 104 gives PARK,
                // 106 gives DRIVING, and 101, 102 and 107 give CYCLING.
                duration = pt1.getArrivalStamp() - pt1.getDepartureStamp();
                float newDistance = 0;
                for (TurnInstruction ti : pt1.getTurnInstructions()) {
                    newDistance += ti.getDistance();
                }
                distance = newDistance;
                float speed = distance / duration;
                Log.d(LOG_TAG, "Calculated walking speed: " + speed + " [m/ms] " + (3600
                        * speed) + " [km/h]");

                TripEvent walk = null;

                if (pt1.getMot() == 100) {
                    walk = new TripEvent(pt1.getDestination().copy(), Action.WALK);
                } else if (pt1.getMot() == 104) {
                    walk = new TripEvent(pt1.getDestination().copy(), Action.PARK);
                } else if (pt1.getMot() == 106) {
                    walk = new TripEvent(pt1.getDestination().copy(), Action.DRIVING);
                } else {
                    walk = new TripEvent(pt1.getDestination().copy(), Action.CYCLING);
                }

                walk.setMot(pt1.getMot());
                walk.setSubMot(pt1.getSubMot());

                // Distance is the summed instruction lengths, truncated to whole metres.
                walk.setDistance((int) newDistance);
                if (pt1.getArrivalStamp() > 0 && pt1.getDepartureStamp() > 0) {
                    walk.setDuration(pt1.getArrivalStamp() - pt1.getDepartureStamp());
                }

                walk.setNotes(pt1.getNotes());
                walk.setReports(pt1.getReports());
                walk.setPartialTripIndex(m);

                // With generateTimes, the event moves to the leg's origin and gets the departure
                // time. Otherwise, between two consecutive mot 100 legs, the planned and real
                // times of the event's location are both set to the next leg's origin real time.
                if (generateTimes) {
                    walk.setTime(pt1.getDepartureStamp());
                    walk.setLocation(pt1.getOrigin());
                } else if (pt1.getMot() == 100 && pt2 != null
                        && pt2.getMot() == 100) {
                    walk.getLocation().setPlannedTime(pt2.getOrigin().getRealTime());
                    walk.getLocation().setRealTime(pt2.getOrigin().getRealTime());
                }

                if (pt1.getTurnInstructions().size() > 0) {
                    TripEvent.addTurnInstructions(walk, pt1, m, speed, routePointIndex);
                }

                // Unlike the mot 99 walks, this event points to the end of its leg in the route
                // point sequence, the same index an EXIT_VEHICLE event uses.
                if (pt1.getRoute() != null) {
                    walk.setRoutePointIndex(routePointIndex + pt1.getRoute().getNumRoutePoints());
                }
                // The second route point becomes the next point only when the route has more than
                // two points. onThisRoadSide returns false while it is null.
                if (pt1.getRoute() != null && pt1.getRoute().getNumRoutePoints() > 2) {
                    walk.setNextRoutePoint(pt1.getRoute().getPoint(1));
                }

                TripEvent.addEvent(result, walk);
            } else if (pt1.getMot() != 97 && pt1.getMot() != 98) {
                // Public transport leg

                if (pt1.getOrigin().getIndoorInstruction().size() > 0) {
                    // Indoor instructions at the boarding stop become a NO_ACTION container event
                    // with mot 100. Its chained children carry each instruction's text, distance
                    // and image. The container itself gets no time, no location of its own and no
                    // leg index.
                    TripEvent indoorEntry = new TripEvent();
                    indoorEntry.setMot(100);
                    for (int l = 0; l < pt1.getOrigin().getIndoorInstruction().size(); l++) {
                        TurnInstruction ti = pt1.getOrigin().getIndoorInstruction().get(l);
                        TripEvent indoor = new TripEvent();
                        indoor.setParentEvent(indoorEntry);
                        indoor.setMot(100);
                        indoor.setAction(Action.INDOOR_NAVIGATION_DEPARTURE);
                        indoor.setAdditionalText(ti.getAction());
                        indoor.setDistance((int) ti.getDistance());
                        indoor.setImageURL(ti.getImageURL());

                        if (l > 0) {
                            TripEvent pte = indoorEntry.getChildEvents().get(l - 1);
                            indoor.setPredecessor(pte);
                            pte.setSuccessor(indoor);
                        }
                        indoorEntry.getChildEvents().add(indoor);
                        indoor.setPartialTripIndex(m);
                    }
                    TripEvent.addEvent(result, indoorEntry);
                }

                // No ENTER_VEHICLE is built after a mot 97 leg. The CONNECTION_INFO_97 note built
                // for that leg already carries this leg's line, direction, notes and reports.
                if (pt0 == null || (pt0 != null && pt0.getMot() != 97)) {
                    TripEvent depart = new TripEvent(pt1.getOrigin(), Action.ENTER_VEHICLE);
                    depart.setTime(pt1.getDepartureStamp());
                    depart.setPlannedTime(pt1.getPlannedDepartureStamp());
                    depart.setRealtimeMonitored(pt1.isRealtimeMonitored());
                    // The leg's attribute map is stored by reference, so the putAll of origin
                    // attributes further down writes into that same map object.
                    depart.setAttributes(pt1.getGenericAttributes());

                    if (pt1.getTickets().size() > 0) {
                        depart.getTickets().addAll(pt1.getTickets());
                    }
                    depart.setLineName(pt1.getLineName());
                    depart.setLongLineName(pt1.getLongLineName());
                    depart.setLineID(pt1.getLineID());
                    depart.setMot(pt1.getMot());
                    depart.setSubMot(pt1.getSubMot());
                    // For mot values of 96 and above, both line names are replaced by the
                    // localised mot name from I18n.
                    if (depart.getMot() >= 96) {
                        depart.setLineName(I18n.getMot(depart.getMot()));
                        depart.setLongLineName(I18n.getMot(depart.getMot()));
                    }
                    depart.setTowardsText(pt1.getTowardsText());
                    depart.setNotes(pt1.getNotes());
                    depart.setReports(pt1.getReports());
                    depart.setBookingInfo(pt1.getBookingInfo());
                    depart.getAttributes().putAll(pt1.getOrigin().getAttributes());
                    depart.setRoutePointIndex(routePointIndex);

                    // The configured customizer runs after all fields above are set and before the
                    // event is linked into the list.
                    AppConfig.getInstance().Trips_Customizer.addSpecialAttributes(depart);
                    TripEvent.addEvent(result, depart);

                    // The departures are copied element by element into a new list, so the event
                    // and the leg do not share one list.
                    if (pt1.getNextRealtimeDepartures() != null) {
                        depart.setNextRealtimeDepartures(new ArrayList<Long>());
                        for (int i = 0; i < pt1.getNextRealtimeDepartures().size(); i++) {
                            depart.getNextRealtimeDepartures().add(pt1.getNextRealtimeDepartures().get(i));
                        }
                        depart.setNextRealtimeDeparturesRequestStamp(
                                pt1.getNextRealtimeDeparturesRequestStamp());
                    }
                    depart.setPartialTripIndex(m);
                }

                // Passed stops become PASS_THROUGH_STOP children of the last event in the result,
                // chained among themselves but not to the parent.
                if (pt1.getPassedStops().size() > 0) {

                    TripEvent lastStop = null;
                    // This is normally the ENTER_VEHICLE event just added. When that was skipped
                    // after a mot 97 leg, it is whatever was appended last, such as the indoor
                    // container or the connection note.
                    TripEvent parent = result.get(result.size() - 1);

                    // Estimated times of stops without realtime data are shifted by this delay
                    long delay = 0;
                    // Example: a departure planned for 10:00 and due at 10:03 gives a delay of
                    // 180000 ms, so a stop planned for 10:20 without realtime data gets 10:23.
                    if (parent.isRealtimeMonitored()) {
                        delay = parent.getTime() - parent.getPlannedTime();
                    }

                    for (int i = 0; i < pt1.getPassedStops().size(); i++) {
                        Odv odv = pt1.getPassedStops().get(i);
                        // The first and last stop are skipped when they equal the leg's origin or
                        // destination, because ENTER_VEHICLE and EXIT_VEHICLE already show those
                        // places.
                        if (i == 0 && odv.equalsForEFA(pt1.getOrigin())) {
                            continue;
                        }
                        if (i == pt1.getPassedStops().size() - 1 && odv.equalsForEFA(
                                pt1.getDestination())) {
                            continue;
                        }

                        boolean isRealtime = odv.getRealTime() != -1;
                        TripEvent stop = new TripEvent(Action.PASS_THROUGH_STOP);
                        stop.setParentEvent(parent);
                        stop.setLocation(odv);
                        stop.setPlannedTime(odv.getPlannedTime());
                        stop.setRealtimeMonitored(isRealtime);
                        if (isRealtime) {
                            stop.setTime(odv.getRealTime());
                        } else {
                            // When the display type starts with DelayOnly, such a stop keeps time
                            // -1. Because it is not realtime monitored, getTime then returns its
                            // planned time.
                            if (!AppConfig.getInstance().Departures_DisplayType.startsWith(
                                    "DelayOnly")) {
                                stop.setTime(odv.getPlannedTime() + delay);
                            }
                        }
                        stop.setPartialTripIndex(m);

                        if (generateTimes) {
                            stop.setMot(pt1.getMot());
                            stop.setSubMot(pt1.getSubMot());
                            stop.setLineID(pt1.getLineID());
                            stop.setLineName(pt1.getLineName());
                            stop.setLongLineName(pt1.getLongLineName());
                        }

                        if (lastStop != null) {
                            stop.setPredecessor(lastStop);
                            lastStop.setSuccessor(stop);
                        }

                        parent.getChildEvents().add(stop);
                        lastStop = stop;
                    }
                }

                // No EXIT_VEHICLE is built before a mot 97 leg, mirroring the ENTER_VEHICLE rule
                // above.
                if (pt2 == null || (pt2 != null && pt2.getMot() != 97)) {
                    TripEvent arrive = new TripEvent(pt1.getDestination(), Action.EXIT_VEHICLE);
                    // Arrival time, planned time and the realtime flag are set even without
                    // generateTimes; the line data below is set only with it.
                    arrive.setTime(pt1.getArrivalStamp());
                    arrive.setPlannedTime(pt1.getPlannedArrivalStamp());
                    arrive.setRealtimeMonitored(pt1.isRealtimeMonitored());

                    arrive.setLocation(pt1.getDestination());
                    arrive.setPartialTripIndex(m);

                    if (generateTimes) {
                        arrive.setMot(pt1.getMot());
                        arrive.setSubMot(pt1.getSubMot());
                        arrive.setLineName(pt1.getLineName());
                        arrive.setLongLineName(pt1.getLongLineName());
                        arrive.setLineID(pt1.getLineID());

                        // A null or empty long name falls back to the localised mot name, and an
                        // empty direction falls back to the destination name.
                        if (arrive.getLongLineName() == null
                                || arrive.getLongLineName().length() == 0) {
                            arrive.setLineName(I18n.getMot(arrive.getMot()));
                            arrive.setLongLineName(I18n.getMot(arrive.getMot()));
                        }

                        arrive.setTowardsText(pt1.getTowardsText());
                        if (arrive.getTowardsText() == null || arrive.getTowardsText().length()
                                == 0) {
                            arrive.setTowardsText(pt1.getDestination().getName());
                        }
                    }

                    arrive.getAttributes().putAll(pt1.getDestination().getAttributes());

                    if (pt1.getRoute() != null) {
                        arrive.setRoutePointIndex(
                                routePointIndex + pt1.getRoute().getNumRoutePoints());
                    }

                    TripEvent.addEvent(result, arrive);

                    // A transfer walk follows only when the next leg has a mot below 96 and starts
                    // at a stop whose full name differs from this destination. Its route point
                    // index is the start of this leg, not the end.
                    if (pt2 != null && pt2.getMot() < 96 && !pt1.getDestination().getFullName()
                            .equals(pt2.getOrigin().getFullName())) {
                        TripEvent walk = new TripEvent(pt1.getDestination(), Action.WALK);
                        walk.setLocation(pt2.getOrigin());
                        walk.setRoutePointIndex(routePointIndex);
                        TripEvent.addEvent(result, walk);
                        walk.setPartialTripIndex(m);

                        if (generateTimes) {
                            walk.setMot(pt1.getMot());
                            walk.setSubMot(pt1.getSubMot());
                            walk.setTime(pt1.getArrivalStamp());
                            walk.setLineName(pt1.getLineName());
                            walk.setLongLineName(pt1.getLongLineName());
                            walk.setLineID(pt1.getLineID());

                            if (walk.getLongLineName() == null
                                    || walk.getLongLineName().length() == 0) {
                                walk.setLineName(I18n.getMot(walk.getMot()));
                                walk.setLongLineName(I18n.getMot(walk.getMot()));
                            }

                            walk.setTowardsText(pt1.getTowardsText());
                            if (walk.getTowardsText() == null || walk.getTowardsText().length()
                                    == 0) {
                                walk.setTowardsText(pt1.getDestination().getName());
                            }
                        }
                    }
                }


                // Indoor instructions at the alighting stop mirror the boarding case. Here the
                // container has INDOOR_NAVIGATION_ARRIVAL as its action and the children have
                // PLAIN_TEXT.
                if (pt1.getDestination().getIndoorInstruction().size() > 0) {
                    TripEvent indoorExit = new TripEvent(Action.INDOOR_NAVIGATION_ARRIVAL);
                    indoorExit.setMot(100);
                    for (int l = 0; l < pt1.getDestination().getIndoorInstruction().size(); l++) {
                        TurnInstruction ti = pt1.getDestination().getIndoorInstruction().get(l);
                        TripEvent indoor = new TripEvent();
                        indoor.setParentEvent(indoorExit);
                        indoor.setMot(100);
                        indoor.setAction(Action.PLAIN_TEXT);
                        indoor.setAdditionalText(ti.getAction());
                        indoor.setDistance((int) ti.getDistance());
                        indoor.setImageURL(ti.getImageURL());

                        if (l > 0) {
                            TripEvent pte = indoorExit.getChildEvents().get(l - 1);
                            indoor.setPredecessor(pte);
                            pte.setSuccessor(indoor);
                        }
                        indoor.setPartialTripIndex(m);
                        indoorExit.getChildEvents().add(indoor);
                    }
                    indoorExit.setPartialTripIndex(m);
                    // Added with result.add instead of addEvent, so the container is not linked to
                    // the event before it. The next event added through addEvent still takes it as
                    // its predecessor.
                    result.add(indoorExit);
                }

            } else if (pt1.getMot() == 97) {
                // Mot 97 leg: a single note at the leg's origin, timed by the leg's arrival and
                // carrying the next leg's line data. pt2 must be non-null here.
                TripEvent note = new TripEvent(Action.CONNECTION_INFO_97);
                note.setTime(pt1.getArrivalStamp());
                note.setLocation(pt1.getOrigin());
                note.setLineName(pt2.getLineName());
                note.setLongLineName(pt2.getLongLineName());
                note.setTowardsText(pt2.getTowardsText());
                note.setMot(pt2.getMot());
                note.setSubMot(pt2.getSubMot());
                note.setNotes(pt2.getNotes());
                note.setReports(pt2.getReports());
                TripEvent.addEvent(result, note);
                note.setPartialTripIndex(m);
            } else if (pt1.getMot() == 98) {
                // Mot 98 leg: only a note at its destination, with no time or line data.
                TripEvent note = new TripEvent(Action.CONNECTION_INFO_98);
                note.setLocation(pt1.getDestination());
                TripEvent.addEvent(result, note);
                note.setPartialTripIndex(m);
            }


            // Moves the index to the start of the next leg in the route point sequence.
            if (pt1.getRoute() != null) {
                routePointIndex += pt1.getRoute().getNumRoutePoints();
            }
        }

        // The end event takes its times and realtime flag from the trip as a whole, not from the
        // last leg.
        TripEvent ending = new TripEvent(Action.REACHED_DESTINATION);
        ending.setRoutePointIndex(routePointIndex);
        ending.setLocation(trip.getDestination());
        ending.setPlannedTime(trip.getPlannedArrivalStamp());
        ending.setTime(trip.getRealtimeArrivalStamp());
        ending.setRealtimeMonitored(trip.isRealTimeMonitored());
        TripEvent.addEvent(result, ending);

        if (generateTimes) {
            for (TripEvent te : result) {
                com.ixvatro.common.hermes.Log.d(LOG_TAG, "generatedTripEvent: " + te);
            }
            com.ixvatro.common.hermes.Log.d(LOG_TAG, "#of TripEvents " + result.size());
        }
        return result;
    }

    public static List<TripEvent> generateFromTrip(Trip trip, boolean generateTimes,
            boolean filterNoHermesEvent) {
        // Filtering happens after linking, so a remaining event's predecessor or successor can
        // still be an event that was removed from the list.
        List<TripEvent> result = TripEvent.generateFromTrip(trip, generateTimes);
        if (filterNoHermesEvent) {
            Iterator<TripEvent> iter = result.iterator();
            while (iter.hasNext()) {
                TripEvent te = iter.next();
                if (!te.isHermesEvent()) {
                    com.ixvatro.common.hermes.Log.d(LOG_TAG, "No HERMES event. Removing it.");
                    iter.remove();
                }
            }
        }
        return result;
    }

    public TripEvent(Action action) {
        this();
        this.action = action;
    }

    public TripEvent(Odv location, Action action) {
        this(action);
        this.location = location;
    }

    /**
     * Base constructor that the other constructors chain into. Every event starts with NO_ACTION,
     * an empty Odv as location, and empty longLineName and towardsText, while lineName stays null.
     */
    public TripEvent() {
        action = Action.NO_ACTION;
        longLineName = "";
        location = new Odv();
        towardsText = "";

        entrances = new HashSet<>(0);
    }

    public void addEntrance(Odv entrance) {
        entrances.add(entrance);
    }

    /**
     * Shallow copy except for location, which is replaced by location.copy(). The child list,
     * attributes, signs, tickets, entrances, notes, reports and the parent, predecessor and
     * successor links are shared with the original.
     */
    @Override
    public TripEvent clone() {
        try {
            TripEvent result = (TripEvent) super.clone();
            if (location != null) {
                result.location = location.copy();
            }
            return result;
        } catch (CloneNotSupportedException e) {
            throw new Error("Cloning of TripEvent failed.");
        }
    }

    /**
     * Compares the raw time field, not getTime(). An unmonitored event with time -1 and another
     * whose time equals the same planned time show the same time but are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TripEvent other = (TripEvent) obj;
        if (action != other.action) {
            return false;
        }
        if (longLineName == null) {
            if (other.longLineName != null) {
                return false;
            }
        } else if (!longLineName.equals(other.longLineName)) {
            return false;
        }
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!location.equals(other.location)) {
            return false;
        }
        if (mot != other.mot) {
            return false;
        }
        if (plannedTime != other.plannedTime) {
            return false;
        }
        if (time != other.time) {
            return false;
        }
        if (towardsText == null) {
            if (other.towardsText != null) {
                return false;
            }
        } else if (!towardsText.equals(other.towardsText)) {
            return false;
        }
        return true;
    }

    /**
     * Kilometres are truncated to whole numbers: 2500 gives the About text, 2 and the Kilometers
     * text, while 999 gives 999 m. Any distance from 1000 up switches to kilometres.
     */
    public String formattedDistance() {
        StringBuilder sb = new StringBuilder();
        int km = distance / 1000;
        int meter = distance % 1000;
        if (km > 0) {
            sb.append(I18n.get("About")).append(" ").append(km).append(" ").append(I18n.get
                    ("Kilometers"));
        } else {
            sb.append(meter).append(" m");
        }
        return sb.toString();
    }

    public Action getAction() {
        return action;
    }

    public String getActionName() {
        return action.name();
    }

    /**
     * Returns an empty string when no action is set, which setAction allows.
     */
    public String getActionText() {
        if (action != null) {
            return I18n.getTripAction(getAction());
        } else {
            return "";
        }
    }

    public String getActionText(int i) {
        String result = "";
        if (action != null) {
            result = I18n.getTripAction(action);
        }
        return result;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public BookingInfo getBookingInfo() {
        return bookingInfo;
    }

    public ArrayList<TripEvent> getChildEvents() {
        return childEvents;
    }

    public String getDescription() {
        String desc = getActionText();
        if (getLocationText().length() > 0) {
            desc += " " + getLocationText();
        }

        return desc;
    }

    /**
     * Returns the long name unless the event's mot is in the configured list. For example, with 5
     * configured, a mot 5 event shows lineName even when longLineName is set.
     */
    public String getDisplayLineName() {
        String lineName = getLongLineName();

        if (forceShortLineNameForMOTs.contains(getMot())) {
            lineName = getLineName();
        }

        return lineName;
    }

    public int getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public Set<Odv> getEntrances() {
        return entrances;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getLineID() {
        return lineID;
    }

    /**
     * Splits lineID at colons: a1:b2:c3 yields three fields, and a null lineID gives an empty
     * array.
     */
    protected String[] getLineIDFields() {
        if (lineID == null) {
            return new String[]{};
        }
        return lineID.split(":");
    }

    /**
     * An index past the last field returns an empty string, so field 1 of a1:b2:c3 is b2 and field
     * 5 is empty.
     */
    public String getLineIDFields(int i) {
        String[] fields = getLineIDFields();
        if (i >= fields.length) {
            return "";
        } else {
            return fields[i];
        }
    }

    public String getLineName() {
        return lineName;
    }

    public Odv getLocation() {
        return location;
    }

    /**
     * Never returns null: a missing location or name gives an empty string, which getDescription
     * uses to leave out the separating space.
     */
    public String getLocationText() {
        if (location != null && location.getName() != null) {
            return location.getName();
        } else {
            return "";
        }
    }

    public String getLongLineName() {
        return longLineName;
    }

    /**
     * Candidates are the reports that reference notes, or all reports if none does. The first
     * candidate is the default, and any later CANCELED replaces it. A later HEAVILY_DELAYED also
     * replaces it unless a CANCELED report is held. So other, HEAVILY_DELAYED, CANCELED,
     * HEAVILY_DELAYED yields the CANCELED one, and an empty list yields null.
     */
    public Report getMostImportantReport() {
        Report major = null;
        List<Report> allMajor = new ArrayList<>();
        for (Report report : getReports()) {
            if (report.getReferencedNotes().size() != 0) {
                allMajor.add(report);
            }
        }

        List<Report> subList = allMajor;
        if (allMajor.isEmpty()) {
            subList = getReports();
        }

        for (Report report : subList) {
            if (major == null) {
                major = report;
            } else if (report.getContent().equals("CANCELED")) {
                major = report;
            } else if (report.getContent().equals("HEAVILY_DELAYED")
                    && !major.getContent().equals("CANCELED")) {
                major = report;
            }
        }

        return major;
    }

    public int getMot() {
        return mot;
    }

    public int getSubMot() {
        return subMot;
    }

    public ArrayList<Long> getNextRealtimeDepartures() {
        return nextRealtimeDepartures;
    }

    public long getNextRealtimeDeparturesRequestStamp() {
        return nextRealtimeDeparturesRequestStamp;
    }

    public RoutePoint getNextRoutePoint() {
        return nextRoutePoint;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public TripEvent getParentEvent() {
        return parentEvent;
    }

    public int getPartialTripIndex() {
        return partialTripIndex;
    }

    public long getPlannedTime() {
        return plannedTime;
    }

    public TripEvent getPredecessor() {
        return predecessor;
    }

    public ArrayList<Report> getReports() {
        return reports;
    }

    public int getRoutePointIndex() {
        return routePointIndex;
    }

    public List<Sign> getSigns() {
        return signs;
    }

    public TripEvent getSuccessor() {
        return successor;
    }

    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    /**
     * The planned time wins when the event is not monitored, the planned time is zero or more, and
     * time is unset (0 or below) or equal to it. Example: planned 1000 with time -1 and no
     * monitoring gives 1000. The same event with monitoring on gives -1, and a differing positive
     * time is returned as is.
     */
    public long getTime() {
        if (!isRealtimeMonitored && plannedTime >= 0 && (time <= 0 || time == plannedTime)) {
            return plannedTime;
        } else {
            return time;
        }
    }

    public String getTowardsText() {
        return towardsText;
    }

    /**
     * Shows kilometres when the first entry of distanceToKmAM is above zero, otherwise the
     * distanceTo value followed by m. Without a location the text is empty.
     */
    public String getVisualDirectionInfoLine(Odv ownLocation) {
        int[] kmAM;
        String txt = "";
        if (location != null) {
            kmAM = location.distanceToKmAM(ownLocation);
            if (kmAM[0] > 0) {
                txt = I18n.get("About") + " " + kmAM[0] + " " + I18n.get("Kilometers");
            } else {
                txt = String.valueOf(location.distanceTo(ownLocation)) + "m";
            }
        }

        return txt;
    }

    /**
     * The value is truncated to whole metres, and kilometres are shown only from 2 whole
     * kilometres up. So 1999.9 becomes 1999m and 2000 becomes the About text with 2, unlike
     * formattedDistance, which switches at 1000.
     */
    public String getVisualDirectionInfoLineDistance(double dist) {
        int meter = new Double(dist).intValue();
        int km = meter / 1000;
        if (km > 1) {
            return I18n.get("About") + " " + km + " " + I18n.get("Kilometers");
        } else {
            return meter + "m";
        }
    }

    public boolean hasChildEvents() {
        return childEvents.size() > 0;
    }

    /**
     * Built from the same fields as equals, so equal events always share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        result = prime * result + ((longLineName == null) ? 0 : longLineName.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + mot;
        result = prime * result + (int) (plannedTime ^ (plannedTime >>> 32));
        result = prime * result + (int) (time ^ (time >>> 32));
        result = prime * result + ((towardsText == null) ? 0 : towardsText.hashCode());
        return result;
    }

    /**
     * Follows getDisplayLineName. For a configured mot, an event with only a long name reports no
     * line information.
     */
    public boolean hasLineInformation() {
        return getDisplayLineName() != null && getDisplayLineName().length() > 0;
    }

    public boolean hasLocationInformation() {
        return (getLocation() != null && getLocation().hasValidCoordinates());
    }

    /**
     * Formats plannedTime, not getTime(), as hours and minutes in the default time zone.
     */
    public String infoLine() {
        return dateFormat.format(Long.valueOf(plannedTime)) + " " + I18n.getTripAction(getAction());
    }

    public boolean isCycle() {
        return mot == 107;
    }

    public boolean isHermesEvent() {
        return isHermesEvent;
    }

    public boolean isITEvent() {
        return mot >= 99;
    }

    public boolean isRealtimeMonitored() {
        return isRealtimeMonitored;
    }

    /**
     * Any event carrying an INDOOR_TYPE attribute counts, whatever its action.
     */
    public boolean isTurnInstruction() {
        boolean leftTurn = action.equals(Action.SLIGHT_LEFT) || action.equals(Action.LEFT)
                || action.equals(Action.SHARP_LEFT);
        boolean rightTurn = action.equals(Action.SLIGHT_RIGHT) || action.equals(Action.RIGHT)
                || action.equals(Action.SHARP_RIGHT);
        boolean otherInstruction = action.equals(Action.STRAIGHT) || action.equals(Action.WALK_U_TURN)
                || action.equals(Action.WALK_ARRIVE) || action.equals(Action.ENTER)
                || action.equals(Action.LEAVE)
                || getAttributes().containsKey("INDOOR_TYPE");
        return leftTurn || rightTurn || otherInstruction;
    }

    /**
     * Only mot 99 and 100 count as walking; the other individual modes handled in
     * generateFromTrip, such as 104 or 106, do not.
     */
    public boolean isWalk() {
        return mot == 99 || mot == 100;
    }

    /**
     * Compares the angle from presence to the event location with the angle to nextRoutePoint.
     * atan2 gets x first, so angles run from the y axis, and only their absolute sizes are
     * compared. Example: presence at 0,0, location at 1,0 and next point at 0,1 give π/2 and 0, so
     * the result is true.
     */
    public boolean onThisRoadSide(Odv presence) {
        if (nextRoutePoint == null || location == null) {
            return false;
        }
        double ax, ay;

        ay = location.getCoordY() - presence.getCoordY();
        ax = location.getCoordX() - presence.getCoordX();

        double by, bx;
        by = nextRoutePoint.y - presence.getCoordY();
        bx = nextRoutePoint.x - presence.getCoordX();

        double diff = Math.abs(Math.atan2(ax, ay)) - Math.abs(Math.atan2(bx, by));

        return diff > 0;
    }


    public void setAction(Action action) {
        this.action = action;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    /**
     * Replaces the map reference; later getAttributes().putAll calls then write into the map
     * passed here.
     */
    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setBookingInfo(BookingInfo bookingInfo) {
        this.bookingInfo = bookingInfo;
    }

    public void setChildEvents(ArrayList<TripEvent> childEvents) {
        this.childEvents = childEvents;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHermesEvent(boolean isHermesEvent) {
        this.isHermesEvent = isHermesEvent;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLineID(String lineID) {
        this.lineID = lineID;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public void setLocation(Odv location) {
        this.location = location;
    }

    public void setLongLineName(String longLineName) {
        this.longLineName = longLineName;
    }

    public void setMot(int mot) {
        this.mot = mot;
    }

    public void setSubMot(int subMot) {
        this.subMot = subMot;
    }

    public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
        this.nextRealtimeDepartures = nextRealtimeDepartures;
    }

    public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
        this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
    }

    public void setNextRoutePoint(RoutePoint nextRoutePoint) {
        this.nextRoutePoint = nextRoutePoint;
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
    }

    public void setParentEvent(TripEvent parentEvent) {
        this.parentEvent = parentEvent;
    }

    public void setPartialTripIndex(int partialTripIndex) {
        this.partialTripIndex = partialTripIndex;
    }

    public void setPlannedTime(long plannedTime) {
        this.plannedTime = plannedTime;
    }

    public void setPredecessor(TripEvent predecessor) {
        this.predecessor = predecessor;
    }

    public void setRealtimeMonitored(boolean isRealtimeMonitored) {
        this.isRealtimeMonitored = isRealtimeMonitored;
    }

    public void setReports(ArrayList<Report> reports) {
        this.reports = reports;
    }

    public void setRoutePointIndex(int routePointIndex) {
        this.routePointIndex = routePointIndex;
    }

    public void setSuccessor(TripEvent successor) {
        this.successor = successor;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTowardsText(String towardsText) {
        this.towardsText = towardsText;
    }

    /**
     * Passes the raw time field to getTimeString, where toShortString passes getTime(). Line and
     * direction are appended only for ENTER_VEHICLE.
     */
    public String toLongerString() {
        StringBuilder builder;
        if (location != null) {
            builder = new StringBuilder();
            builder.append(DateTimeHelper.getTimeString(time, null)).append(" ")
                    .append(getActionName()).append(" ").append(location.getName()).append("[")
                    .append(routePointIndex).append("]");
            if (action.equals(Action.ENTER_VEHICLE)) {
                builder.append(" (").append(longLineName).append("->").append(towardsText)
                        .append(")");
            }
            return builder.toString();
        } else {
            return DateTimeHelper.getTimeString(time, null) + " " + getActionName()
                    + " location not set";
        }

    }

    /**
     * toString delegates here, so the debug log in generateFromTrip prints the time from getTime,
     * the action name and the location name.
     */
    public String toShortString() {
        if (location != null) {
            return DateTimeHelper.getTimeString(getTime(), null) + " " + getActionName() + " "
                    + location.getName();
        } else {
            return DateTimeHelper.getTimeString(getTime(), null) + " " + getActionName()
                    + " location not set";
        }
    }

    @Override
    public String toString() {
        return toShortString();
    }

    /**
     * Kinds of trip event. directionString2Action maps instruction strings onto some of them,
     * generateFromTrip picks others by leg type, and isTurnInstruction groups the turning ones.
     */
    public enum Action {
        CUSTOM,
        CONNECTION_INFO_97,
        CONNECTION_INFO_98,
        CYCLING,
        CYCLING_ARRIVE,
        DRIVING,
        ENTER_VEHICLE,
        EXIT_VEHICLE,
        GOTO,
        INDOOR_NAVIGATION_ARRIVAL,
        INDOOR_NAVIGATION_DEPARTURE,
        LEFT,
        NO_ACTION,
        PASS_THROUGH_STOP,
        PASS_THROUGH_STOP_START,
        PASS_THROUGH_STOP_END,
        PLAIN_TEXT,
        REACHED_DESTINATION,
        RIGHT,
        SHARP_LEFT,
        SHARP_RIGHT,
        SLIGHT_LEFT,
        SLIGHT_RIGHT,
        STARTING_AT,
        STRAIGHT,
        TRAVERSE_CROSSING,
        UNKNOWN_TURN_DIRECTION,
        UNKNOWN_TURN_INSTRUCTION,
        WALK,
        WALK_ARRIVE,
        WALK_PT,
        WALK_U_TURN,
        PARK,
        FOLLOW,
        LEAVE,
        ENTER
    }
}
