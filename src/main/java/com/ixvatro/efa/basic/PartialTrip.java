/*
 * Holds one leg of a journey: origin and destination stops, the line and transport mode, realtime
 * flags, notes, reports, tickets, turn instructions and an encoded coordinate string. The route is
 * built lazily from the coordinate string on first access and cached, and the distance and length
 * methods read from that cached route or from the turn instructions. The comparison methods match
 * two legs by stops, planned times and line. copy produces a new leg that shares some objects with
 * this one and puts the list contents into new lists.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.util.TwoReturnValues;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PartialTrip implements Serializable {
    private BookingInfo bookingInfo;
    /**
     * Parsed by getRoute; the empty-string default is non-null, so getRoute builds a route from it
     * even when no coordinates were ever set.
     */
    protected String coordString = "";
    private Odv destination = null;
    protected ElevationData elevationData;
    private boolean isArtificialInterchange = false;
    private boolean isRealtimeMonitored = false;
    private boolean isInterchangeShifted = false;
    private Line line = new Line();
    /**
     * -1 marks the transport mode as unset; isIndividualTransport and isCycleTrip compare against
     * this value.
     */
    protected int mot = -1;
    protected int subMot = -1;
    private ArrayList<Note> notes = new ArrayList<Note>();
    private Odv origin = null;
    private ArrayList<Odv> passedStops = new ArrayList<Odv>();
    private ArrayList<Report> reports = new ArrayList<Report>();
    protected HashMap<String, String> genericAttributes = new HashMap();
    private ArrayList<Long> nextRealtimeDepartures;
    /**
     * -1 until a request time is recorded through setNextRealtimeDeparturesRequestStamp.
     */
    private long nextRealtimeDeparturesRequestStamp = -1;
    /**
     * Shared by all instances and created on first use in getRouteLength.
     */
    private static DecimalFormat routeLengthFormatter;
    /**
     * Cached result of getRoute; stays null until getRoute or setRoute fills it.
     */
    private Route route = null;
    private List<Ticket> tickets = new ArrayList<Ticket>();
    private String towardsText = null;
    private String tripCode = null;
    /**
     * Has no field initializer, so the constructor is what creates this list; it stays non-null
     * unless replaced through setTurnInstructions.
     */
    private ArrayList<TurnInstruction> turnInstructions;

    /**
     * Resets fields to the same defaults as their initializers and creates the turn instruction
     * list.
     */
    public PartialTrip() {
        this.bookingInfo = null;
        this.coordString = "";

        this.genericAttributes = new HashMap<String, String>();

        this.origin = null;
        this.destination = null;

        this.line = new Line();
        this.mot = -1;
        this.isArtificialInterchange = false;
        this.towardsText = null;
        this.reports = new ArrayList<Report>();

        this.turnInstructions = new ArrayList<TurnInstruction>();
    }

    /**
     * Requires origin and destination to be set, since both go through Odv.copy. Line, route,
     * booking info and the realtime departure list are shared with this leg. Notes, passed stops,
     * reports, tickets and turn instructions are added into new lists holding the same elements.
     * Generic attributes and elevation data are not carried over, so the copy keeps the
     * constructor's empty map and null elevation data.
     */
    public PartialTrip copy() {
        PartialTrip t = new PartialTrip();

        t.bookingInfo = this.bookingInfo;
        t.coordString = this.coordString;

        t.destination = this.destination.copy();

        t.isArtificialInterchange = this.isArtificialInterchange;
        t.isRealtimeMonitored = this.isRealtimeMonitored;
        t.isInterchangeShifted = this.isInterchangeShifted;

        t.line = this.line;
        t.mot = this.mot;
        t.subMot = this.subMot;
        t.nextRealtimeDepartures = this.nextRealtimeDepartures;
        t.nextRealtimeDeparturesRequestStamp = this.nextRealtimeDeparturesRequestStamp;
        t.notes.addAll(notes);

        t.origin = this.origin.copy();
        t.passedStops.addAll(this.passedStops);
        t.reports.addAll(this.reports);

        t.route = this.route;

        t.tickets.addAll(this.tickets);

        t.towardsText = this.towardsText;
        t.tripCode = this.tripCode;

        t.turnInstructions.addAll(this.turnInstructions);

        return t;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and hashing do not use it. Two
     * legs match when both stops, the planned times at both ends and the line ID agree; realtime
     * times are ignored.
     */
    public boolean equals(PartialTrip o) {
        return this.origin.equals(o.origin) && this.destination.equals(o.destination)
                && this.origin.getPlannedTime() == o.origin.getPlannedTime()
                && this.destination.getPlannedTime() == o.destination.getPlannedTime()
                && (this.line.getEfaLineID().equals(o.line.getEfaLineID()));
    }

    /**
     * Returns 0 when no route is cached; unlike getRouteLength it never builds the route from
     * coordinates.
     */
    public double estimateRouteLength() {
        return route == null ? 0 : route.estimateLength();
    }

    /**
     * Uses the destination's realtime time, or -1 when no destination is set.
     */
    public long getArrivalStamp() {
        return destination != null ? destination.getRealTime() : -1;
    }

    public BookingInfo getBookingInfo() {
        return this.bookingInfo;
    }

    public String getCoordString() {
        return this.coordString;
    }

    public long getDepartureStamp() {
        return origin != null ? origin.getRealTime() : -1;
    }

    public Odv getDestination() {
        return this.destination;
    }

    public HashMap<String, String> getGenericAttributes() {
        return this.genericAttributes;
    }

    public ElevationData getElevationData() {
        return elevationData;
    }

    /**
     * Prefers the sum of turn instruction distances. Only when there are none does an
     * individual-transport leg fall back to the route estimate, which getRoute may first build
     * from the coordinate string; any other leg without instructions returns 0.
     */
    public float getITDistance() {
        float len = 0.0f;

        if (turnInstructions != null && turnInstructions.size() > 0) {
            Iterator itt = turnInstructions.iterator();
            while (itt.hasNext()) {
                len += ((TurnInstruction) itt.next()).getDistance();
            }
        } else if (isIndividualTransport()) {
            len = getRoute() == null ? 0.0f : (float) route.estimateLength();
        }
        return len;
    }

    public Line getLine() {
        return this.line;
    }

    public String getLineID() {
        return line != null ? line.getEfaLineID() : null;
    }

    public String getLineID(String id) {
        return line != null ? line.getEfaLineID(id) : null;
    }

    public String getLineName() {
        return this.line.getNumber();
    }

    public String getLongLineName() {
        return this.line.getName();
    }

    public int getMot() {
        return this.mot;
    }

    public int getSubMot() {
        return this.subMot;
    }

    public ArrayList<Long> getNextRealtimeDepartures() {
        return this.nextRealtimeDepartures;
    }

    public long getNextRealtimeDeparturesRequestStamp() {
        return this.nextRealtimeDeparturesRequestStamp;
    }

    public ArrayList<Note> getNotes() {
        return this.notes;
    }

    public Odv getOrigin() {
        return this.origin;
    }

    public ArrayList<Odv> getPassedStops() {
        return this.passedStops;
    }

    /**
     * Planned counterparts of the arrival and departure stamps, also -1 when the stop is missing.
     */
    public long getPlannedArrivalStamp() {
        return destination != null ? destination.getPlannedTime() : -1;
    }

    public long getPlannedDepartureStamp() {
        return origin != null ? origin.getPlannedTime() : -1;
    }

    public ArrayList<Report> getReports() {
        return this.reports;
    }

    /**
     * Builds the route once from coordString with the map name from AppConfig, passing the turn
     * instructions to the parser when the list is non-empty, then caches it. Later calls return
     * the cached route even if setCoordString has changed the coordinates since.
     */
    public Route getRoute() {
        if (route == null && coordString != null) {
            AppConfig defaults = AppConfig.getInstance();
            route = new Route(defaults.Map_Name);

            if (turnInstructions.size() > 0) {
                Route.parseRoute(route, coordString, 0, turnInstructions);
            } else {
                Route.parseRoute(route, coordString, 0);
            }
        }

        return route;
    }

    /**
     * Divides the estimated length by 1000 and formats it with one decimal; for example an
     * estimate of 2340 becomes 2.34 and prints as 2.3. Returns "n/a" only when there is neither a
     * cached route nor a coordinate string.
     */
    public String getRouteLength() {
        if (route == null && coordString == null) {
            return "n/a";
        }

        // Called for its side effect of building and caching route before route is read below.
        getRoute();

        if (routeLengthFormatter == null)
            routeLengthFormatter = new DecimalFormat("#0.0");

        return routeLengthFormatter.format(route.estimateLength() / 1000);
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    /**
     * Sums the descent of every turn instruction; an empty list gives 0.
     */
    public int getTotalDownElevation() {
        int downUp = 0;

        Iterator it = turnInstructions.iterator();
        while (it.hasNext())
            downUp += ((TurnInstruction) it.next()).getDown();

        return downUp;
    }

    /**
     * Same summation as getTotalDownElevation, using the ascent values.
     */
    public int getTotalUpElevation() {
        int upDown = 0;

        Iterator it = turnInstructions.iterator();
        while (it.hasNext())
            upDown += ((TurnInstruction) it.next()).getUp();

        return upDown;
    }

    /**
     * Maps an unset text to an empty string, so callers get a non-null value.
     */
    public String getTowardsText() {
        if (towardsText != null) {
            return towardsText;
        }
        return "";
    }

    public String getTripCode() {
        return this.tripCode;
    }

    public ArrayList<TurnInstruction> getTurnInstructions() {
        return turnInstructions;
    }

    /**
     * True when the realtime time at either end differs from the other leg's; both legs need
     * origin and destination set.
     */
    public boolean hasRealtimeChanged(PartialTrip o) {
        boolean origin = this.origin.getRealTime() == o.origin.getRealTime();
        boolean destination = this.destination.getRealTime() == o.destination.getRealTime();

        return !origin || !destination;
    }

    public boolean isArtificialInterchange() {
        return isArtificialInterchange;
    }

    public boolean isCycleTrip() {
        return mot == 107;
    }

    // mot codes of the individual transport modes
    public boolean isIndividualTransport() {
        return mot == 100
                || mot == 99
                || mot == 106
                || mot == 107
                || mot == 102;
    }

    public boolean isRealtimeMonitored() {
        return isRealtimeMonitored;
    }

    public boolean isInterchangeShifted() {
        return this.isInterchangeShifted;
    }

    public void setInterchangeShifted(boolean shifted) {
        this.isInterchangeShifted = shifted;
    }

    /**
     * Segments by attribute names only, without falling back to instruction location names.
     */
    public List<TwoReturnValues<Integer, Float>> segmentHikingPath() {
        return segmentHikingPath(false);
    }

    /**
     * Groups consecutive turn instructions into named segments, each holding the index of its
     * first instruction and its summed distance. Names that contain one another are merged, while
     * empty names always open a new segment. For example names "Ridge Trail", "Ridge Trail North",
     * "", "Lake Path" with distances 100, 50, 30, 20 give the segments (0,150), (2,30) and (3,20).
     */
    public List<TwoReturnValues<Integer, Float>> segmentHikingPath(boolean useLocationName) {
        List<TwoReturnValues<Integer, Float>> turnIdxToSegmentDistance = new ArrayList<>();

        // Starts empty, so the first instruction always opens a segment.
        String lastName = "";
        String currentName;
        for (int i=0; i<turnInstructions.size(); i++) {
            TurnInstruction tin = turnInstructions.get(i);

            currentName = null;
            // The HIKE_PATH_NAME attribute is used only when the config flag is on; otherwise the
            // location name, if requested, or an empty string is used.
            if (tin.getAttributes() != null && AppConfig.getInstance().PartialTrip_UseHikePathNameFromAttributesForHikeSegments){
                currentName = tin.getAttributes().get("HIKE_PATH_NAME");
            }

            if (currentName == null && useLocationName){
                currentName = tin.getLocationName();
            }

            if (currentName == null){
                currentName = "";
            }

            // Filter duplicate segments. We do this by checking if there are overlaps between
            // the name of the current instruction and the name of the current segment.
            boolean overlap = currentName == null || lastName == null || currentName.contains(lastName) || lastName.contains(currentName);

            // A name following an unnamed segment, or an empty name, starts a new segment
            if (lastName.equals("") && !currentName.equals("")) {overlap = false;}

            if (currentName.equals("")){overlap = false;}

            // A merge adds this distance to the last segment and keeps lastName, so later names
            // are still compared against the name that opened the segment.
            if (i > 0 && overlap){
                TwoReturnValues<Integer, Float> lastTrav = turnIdxToSegmentDistance.get(turnIdxToSegmentDistance.size() -1);
                lastTrav.secondValue = lastTrav.secondValue + tin.getDistance();
            } else {
                // A new segment records where it starts, and its name becomes the one that the
                // following instructions are compared against.
                TwoReturnValues<Integer, Float> segment = new TwoReturnValues<>();
                segment.firstValue = i;
                segment.secondValue = tin.getDistance();
                turnIdxToSegmentDistance.add(segment);
                lastName = currentName;
            }
        }

        return turnIdxToSegmentDistance;
    }

    public void setArtificialInterchange(boolean artificialInterchange) {
        this.isArtificialInterchange = artificialInterchange;
    }

    public void setBookingInfo(BookingInfo bookingInfo) {
        this.bookingInfo = bookingInfo;
    }

    public void setCoordString(String coords) {
        this.coordString = coords;
    }

    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    public void setGenericAttributes(HashMap<String, String> genericAttributes) {
        this.genericAttributes = genericAttributes;
    }

    public void setElevationData(ElevationData elevationData) {
        this.elevationData = elevationData;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public void setLineID(String id) {
        this.line.setFromEfaID(id);
    }

    public void setLineMotType(int type) {
        this.line.setMotType(type);
    }

    public void setLineName(String name) {
        this.line.setNumber(name);
    }

    public void setLongLineName(String name) {
        this.line.setName(name);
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

    public void setNextRealtimeDeparturesRequestStamp(long requestStamp) {
        this.nextRealtimeDeparturesRequestStamp = requestStamp;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public void setRealtimeMonitored(boolean isMonitored) {
        this.isRealtimeMonitored = isMonitored;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setTowardsText(String towards) {
        this.towardsText = towards;
    }

    public void setTripCode(String code) {
        this.tripCode = code;
    }

    public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
        this.turnInstructions = turnInstructions;
    }

    /**
     * Matches legs by stop IDs, planned times at both ends, transport mode, line number and
     * towards text, ignoring realtime times. Unlike equals it compares the line number instead of
     * the line ID. Both legs need origin, destination and a line number.
     */
    public boolean timeInvariant(PartialTrip o) {
        boolean origin = this.origin.getID().equals(o.origin.getID());
        boolean destination = this.destination.getID().equals(o.destination.getID());

        boolean tOrigin = this.origin.getPlannedTime() == o.origin.getPlannedTime();
        boolean tDestination = this.destination.getPlannedTime() == o.destination.getPlannedTime();

        boolean mot = (this.getMot() == o.getMot());
        boolean line = (this.getLineName().equals(o.getLineName()));
        boolean towards = true;
        if (this.getTowardsText() != null) {
            towards = (this.getTowardsText().equals(o.getTowardsText()));
        }

        return origin && destination && tOrigin && tDestination && mot && line && towards;
    }

    /**
     * Needs origin, destination and line set; the times shown are realtime values.
     */
    @Override
    public String toString() {
        return origin.getFullName() + " (" + origin.getType() + ":" + origin.getID() + ")" + " " + DateTimeHelper.getTimeString(origin.getRealTime(), null) + " -> " + line.getName() + " " + line.getDestination() + " ->" + destination.getFullName() + " (" + destination.getType() + ":" + destination.getID() + ")" + " " + DateTimeHelper.getTimeString(destination.getRealTime(), null);
    }
}
