/*
 * Holds one journey result as an ordered list of PartialTrip legs, together with tariff zones,
 * tickets, notes and request metadata, and answers questions about it by walking those legs in
 * order. Times come from the first leg's origin or departure and the last leg's destination or
 * arrival. Lengths and durations are summed per leg or per integer mot code. Mode checks compare
 * each leg's mot against fixed codes and thresholds. Most list getters return the live internal
 * lists, so callers change the trip directly. toHTML renders a shareable summary through TripEvent
 * and I18n, and turnInstructionsToHtml builds its turn-by-turn lines.
 */
package com.ixvatro.efa.basic;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trip implements Serializable {
    /**
     * Stays null until set; the copy constructor copies it only when present.
     */
    private TripAddData addData = null;
    private	boolean isTripImpossible = false;
    /**
     * Legs in travel order: index 0 is the first leg and the last index is the final leg.
     * setPartialTrips replaces this list object, so the caller's list is then shared.
     */
    protected List<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
    /**
     * The tariff zone lists are final. Their setters replace the contents, so a list reference
     * returned earlier by a getter stays valid after a set.
     */
    private final List<String> tariffZones = new ArrayList<>();
    private final List<String> combinedTariffZones = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Ticket> ticketCombinations = new ArrayList<>();
    /**
     * Kept free of duplicates as long as it is filled only through addCoveredZone.
     */
    private List<String> coveredZones = new ArrayList<>();
    private String additionalTripCalculationIndex = null;
    protected HashMap<String, String> genericAttributes = new HashMap<>();
    /**
     * Defaults to -1 and is copied unchanged by the copy constructor.
     */
    private long realTimeExplanation = -1;
    protected int resultIndex = -1;
    private String label = null;
    private int optValue = 0;
    private boolean isAlternativeTrip = false;
    private int groupIndex = 0;
    protected List<Note> tripNotes = new ArrayList<>();
    private Object tag;

    /**
     * Indices into partialTrips; toHTML names each via point after the origin of the leg at that
     * index. Created lazily by getViaIndices.
     */
    protected List<Integer> viaIndices;

    protected ElevationData elevationData;
    protected String requestId;
    protected String sessionId;

    public Trip(){

    }

    /**
     * Builds a copy. Legs, tickets, ticket combinations, notes, add data and elevation data are
     * each passed through their own copy(). Zone lists and generic attributes are copied into this
     * trip's own containers. viaIndices and tag are shared with the source.
     */
    public Trip(Trip tripCopy){
        if(tripCopy.getAddData() != null){
            this.setAddData(tripCopy.getAddData().copy());
        }
        this.setTripImpossible(tripCopy.isTripImpossible());
        for (PartialTrip pts : tripCopy.partialTrips){
            this.addPartialTrip(pts.copy());
        }
        // setTariffZones copies the elements into this trip's final list, so later changes to the
        // source list are not seen here.
        this.setTariffZones( tripCopy.getTariffZones());
        this.setCombinedTariffZones(tripCopy.getCombinedTariffZones());
        for (Ticket ticket : tripCopy.getTickets()){
            this.addTicket(ticket.copy());
        }
        for (Ticket ticket : tripCopy.getTicketCombinations()){
            this.addTicketCombination(ticket.copy());
        }
        // Goes through addCoveredZone, so any duplicates in the source are dropped.
        for (String zone : tripCopy.getCoveredTariffZones()){
            this.addCoveredZone(zone);
        }

        if(tripCopy.getElevationData() != null){
            this.setElevationData(tripCopy.getElevationData().copy());
        }

        this.setAdditionaltTripCalculationIndex(tripCopy.getAdditionalTripCalculationIndex());
        // A new map is filled entry by entry; the key and value strings themselves are shared.
        for (Map.Entry<String, String> entry : tripCopy.getGenericAttributes().entrySet()) {
           this.genericAttributes.put(entry.getKey(), entry.getValue());
        }
        this.setSessionId(tripCopy.getSessionId());
        this.setRealTimeExplanation(tripCopy.getRealTimeExplanation());
        this.setResultIndex(tripCopy.getResultIndex());
        this.setRequestId(tripCopy.getRequestId());
        this.setTag(tripCopy.getTag());
        // The same list object is shared. Calling getViaIndices also creates and stores an empty
        // list on the source when it had none.
        this.viaIndices = tripCopy.getViaIndices();
        this.setLabel(tripCopy.getLabel());
        this.setOptValue(tripCopy.getOptValue());
        this.setAlternativeTrip(tripCopy.isAlternativeTrip());
        this.setGroupIndex(tripCopy.getGroupIndex());

        for (Note note : tripCopy.getTripNotes()){
            this.addTripNote(note.copy());
        }

    }


    /**
     * Returns a duration from a length and a configured speed per hour: length * 3600000 / speed.
     * For length 1000 and speed 5000, that gives 720000, which is 12 minutes if speed is in the
     * same length unit per hour and the result is read as milliseconds. Mot codes other than 107,
     * 99, 100, 105 and 106, and any speed of 0 or below, give 0.
     */
    public static long estimateDuration(double length, int mot) {
        int speedPerHour = 0;

        if(mot == 107) {
            speedPerHour = AppConfig.getInstance().IT_107_Speed;
        }
        else if(mot == 99) {
            speedPerHour = AppConfig.getInstance().IT_99_Speed;
        }
        else if(mot == 100) {
            speedPerHour = AppConfig.getInstance().IT_100_Speed;
        }
        else if (mot == 105) {
            speedPerHour = AppConfig.getInstance().IT_105_Speed;
        }
        else if(mot == 106){
            speedPerHour = AppConfig.getInstance().IT_106_Speed;
        }

        if(speedPerHour > 0) {
            return (long) ((length * 3600000) / speedPerHour);
        }
        else {
            return 0;
        }
    }

    public void addPartialTrip(PartialTrip pts){
        this.partialTrips.add(pts);
    }

    /**
     * Inserts at the given position. The list throws if index is negative or greater than its
     * size.
     */
    public void addTicket(int index, Ticket ticket){
        this.tickets.add(index, ticket);
    }
    /**
     * Marks the passed ticket itself as a combination before storing it.
     */
    public void addTicketCombination(int index, Ticket ticket) {
        ticket.setIsTicketCombination(true);
        this.ticketCombinations.add(index, ticket);
    }


    public void addTicket(Ticket ticket){
        this.tickets.add(ticket);
    }

    public void addTicketCombination(Ticket ticket) {
        ticket.setIsTicketCombination(true);
        this.ticketCombinations.add(ticket);
    }

    /**
     * The linear contains check keeps the first insertion order and drops repeats.
     */
    public void addCoveredZone(String zone){
        if(!this.coveredZones.contains(zone)){
            this.coveredZones.add(zone);
        }

    }

    public void addTripNote(Note note){
        this.tripNotes.add(note);
    }


    /**
     * Sums arrival minus departure stamp per mot code. Two mot 100 legs of 300000 and 180000 give
     * the entry 100 -> 480000, in the stamps' own unit.
     */
    public Map<Integer, Long> calculateMotDurations() {
        Map<Integer, Long> motDurations = new HashMap<>();

        for(PartialTrip pt : this.partialTrips) {
            int mot = pt.getMot();
            long duration = (pt.getArrivalStamp() - pt.getDepartureStamp());

            // Seeding 0 makes sure the get below never unboxes a missing value.
            if(!motDurations.containsKey(mot)) {
                motDurations.put(mot, (long) 0);
            }

            long oldSum = motDurations.get(mot);
            motDurations.put(mot, oldSum+duration);
        }

        return motDurations;
    }

    /**
     * Sums leg lengths per mot code. For individual transport legs, the estimate is overwritten by
     * getITDistance.
     */
    public Map<Integer, Double> calculateMotRouteLengths() {
        Map<Integer, Double> motLengths = new HashMap<>();

        for(PartialTrip pt : this.partialTrips) {
            int mot = pt.getMot();
            double lengthInMeter = pt.estimateRouteLength();

            if(pt.isIndividualTransport()){
                lengthInMeter = pt.getITDistance();
            }

            if(!motLengths.containsKey(mot)) {
                motLengths.put(mot, 0d);
            }

            double oldSum = motLengths.get(mot);
            motLengths.put(mot, oldSum+lengthInMeter);
        }
        return motLengths;
    }
    /*
     * results equality in the sense of partial trips
     */
    public boolean equals(Trip t) {
        // A null argument gives false. Otherwise both trips need the same number of legs, and the
        // legs must be equal pairwise in the same order. This overloads equals(Object) rather than
        // overriding it, so it is used only where the argument's static type is Trip.
        if(t == null) return false;
        if(this.getPartialTripCount() != t.getPartialTripCount()) return false;
        for(int i=0;i<this.getPartialTripCount();i++) {
            if(!this.getPartialTrip(i).equals(t.getPartialTrip(i))) return false;
        }
        return true;
    }

    public double estimateRouteLength(){
        double length = 0d;

        for(PartialTrip p : this.getPartialTrips()){
            length += p.estimateRouteLength();
        }

        return length;
    }

    public ElevationData getElevationData() {
        return elevationData;
    }

    /**
     * Finds the route point at a given distance along the trip. Whole legs are skipped while their
     * estimated length still ends before the distance. Inside the first leg that reaches it,
     * straight-line segment lengths (hypot of x and y) are added until they reach the remaining
     * distance, and the segment's start point is returned. Example: with legs of 1000 and 2000 and
     * a target of 1500, 500 remains in leg two; segments 300 and 300 reach 600 on the second one,
     * so point 1 is returned. Returns null when nothing matches.
     */
    public RoutePoint findOdvFromLength(double distance) {

        double dist = 0;
        for(PartialTrip p : this.getPartialTrips()){
            if(dist + p.estimateRouteLength() < distance){
                dist += p.estimateRouteLength();
            }else{
                double distanceIt = distance - dist;
                int i = 0;
                double dp = 0;
                while(i < p.getRoute().getPoints().size() -1){
                    dp +=  Math.hypot(
                            p.getRoute().getPoints().get(i).x - p.getRoute().getPoints().get(i+1).x,
                            p.getRoute().getPoints().get(i).y - p.getRoute().getPoints().get(i+1).y
                    );
                    if(dp >= distanceIt){
                        // Found
                        return p.getRoute().getPoints().get(i);
                    }
                    i++;
                }
            }
        }
        return null;
    }

    /**
     * Flattens the trip into one point list: for each leg, its origin coordinate, then its own
     * route points, then its destination coordinate. Every leg needs a non-null route. Origin and
     * destination points are new RoutePoint objects; route points are the leg's own instances.
     */
    public List<RoutePoint> generateRoutePoints() {
        List<RoutePoint> points = new ArrayList<>();

        for (int ptNo = 0; ptNo < this.getPartialTripCount(); ptNo++) {
            PartialTrip pt = this.getPartialTrip(ptNo);


            Odv ptOrigin = pt.getOrigin();

            RoutePoint ptOriginPoint = new RoutePoint(ptOrigin.getCoordX(), ptOrigin.getCoordY());
            points.add(ptOriginPoint);

            for (int n = 0; n < pt.getRoute().getNumRoutePoints(); n++) {
                RoutePoint routePoint = pt.getRoute().getPoint(n);
                points.add(routePoint);
            }

            Odv ptDestination = pt.getDestination();
            RoutePoint ptDestinationPoint = new RoutePoint(ptDestination.getCoordX(), ptDestination.getCoordY());
            points.add(ptDestinationPoint);

        }

        return points;
    }

    public TripAddData getAddData(){
        return this.addData;
    }

    public String getAdditionalTripCalculationIndex() {
        return additionalTripCalculationIndex;
    }

    /**
     * Collects leg notes in leg order and skips null or empty lists. The trip-level tripNotes are
     * not included.
     */
    public List<Note> getAllNotes(){
        ArrayList<Note> notes = new ArrayList<>();

        for (PartialTrip partialTrip : this.partialTrips) {
            if (partialTrip.getNotes() != null && partialTrip.getNotes().size() > 0) {
                notes.addAll(partialTrip.getNotes());
            }
        }

        return notes;
    }

    /**
     * Takes the minimum and maximum x and y over all route points of all legs and logs the elapsed
     * time under the BENCHMARK tag.
     */
    public Rect getBoundingBox() {

        long start = SystemClock.elapsedRealtime();

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;

        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (PartialTrip pts: this.partialTrips){
            for(RoutePoint point : pts.getRoute().getPoints() ) {
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);

                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);

            }
        }

        MDVLogger.v("BENCHMARK","Trip determination of bounding box took: " + (SystemClock.elapsedRealtime() - start));

        // Rect is built as (minX, maxY, maxX, minY), so top holds the larger y. With no points at
        // all, the casts from ±Double.MAX_VALUE saturate to the int limits.
        return new Rect((int) minX,(int) maxY,(int) maxX,(int) minY);
    }

    public Odv getDestination(){
        // Throws when there are no legs.
        return this.getPartialTrip(this.getPartialTripCount()-1).getDestination(); //TODO: Check if there is a walk at the end!
    }

    public int getDurationMin(){
        // Integer division by 60000 truncates: 3,059,999 ms gives 50. With no legs, both stamps
        // are -1, so the result is 0.
        return (int) ((this.getRealtimeArrivalStamp() - this.getRealtimeDepartureStamp())/(60*1000) );
    }

    /**
     * Returns the origin of the first leg whose origin type is exactly "stop".
     */
    public Odv getFirstStop() {

        for (PartialTrip partialTrip : this.partialTrips) {
            if (partialTrip.getOrigin().getType().equals("stop")) {
                return partialTrip.getOrigin();
            }
        }

        return null;
    }

    public Odv getFirstPublicTransportStop() {

        for (PartialTrip partialTrip : this.partialTrips) {
            // Here only mot codes below 96 count as public transport. Other methods use 99 as the
            // boundary.
            if (partialTrip.getMot() < 96 && partialTrip.getOrigin().getType().equals("stop")) {
                return partialTrip.getOrigin();
            }
        }

        return null;
    }

    public HashMap<String, String> getGenericAttributes(){
        return this.genericAttributes;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public float getITDistance(){
        float distance = 0;
        for(PartialTrip p : this.partialTrips){
            distance += p.getITDistance();
        }
        return distance;
    }

    public String getLabel() {
        return label;
    }

    public Odv getLastDestinationStop() {

        // Searches backwards, so the stop nearest the end of the trip wins.
        for (int i = partialTrips.size() - 1; i >= 0; --i) {
            PartialTrip partialTrip = partialTrips.get(i);
            if (partialTrip.getDestination().getType().equals("stop")) {
                return partialTrip.getDestination();
            }
        }

        return null;
    }

    public Odv getLastPublicTransportDestinationStop() {

        for (int i = partialTrips.size() - 1; i >= 0; --i) {
            PartialTrip partialTrip = partialTrips.get(i);
            if (partialTrip.getMot() < 96 && partialTrip.getDestination().getType().equals("stop")) {
                return partialTrip.getDestination();
            }
        }

        return null;
    }

    /**
     * Asks Note for each leg's most important note. A later leg's note replaces the current one
     * only when its priority level is strictly higher, so ties keep the earlier leg's note.
     */
    public Note getMostImportantNote() {

        Note mostImportantNote = null;
        for (int partialTrip = 0; partialTrip < this.getPartialTripCount(); ++partialTrip) {
            Note currentMostImportantNote = Note.getMostImportantNote(this.getPartialTrip(partialTrip).getNotes());
            if(currentMostImportantNote != null) {
                if (mostImportantNote == null) {
                    mostImportantNote = currentMostImportantNote;
                } else {
                    if (Note.getPriorityLevel(mostImportantNote.getPriority()) < Note.getPriorityLevel(currentMostImportantNote.getPriority())) {
                        mostImportantNote = currentMostImportantNote;
                    }
                }
            }
        }

        return mostImportantNote;
    }


    /**
     * Each leg's report list must be non-null here. The first report seen becomes the current one.
     * Any "CANCELED" report replaces it, so the last cancellation wins. A "HEAVILY_DELAYED" report
     * replaces it unless the current one is "CANCELED". Example: [other, HEAVILY_DELAYED, other]
     * yields the HEAVILY_DELAYED report.
     */
    public Report getMostImportantReport(){
        Report mostImportantReport = null;

        for (PartialTrip pt: this.getPartialTrips()){
            List<Report> reports = pt.getReports();
            for (Report r : reports) {
                if (mostImportantReport == null || r.getContent().equals("CANCELED") ){
                    mostImportantReport = r;
                }

                // Runs after the first check. On the very first report, mostImportantReport
                // already holds that report, so it is not null here.
                if (r.getContent().equals("HEAVILY_DELAYED") && !mostImportantReport.getContent().equals("CANCELED")){
                    mostImportantReport = r;
                }
            }
        }
        return mostImportantReport;
    }

    public int getOptValue() {
        return optValue;
    }

    /**
     * Only the first passed stop of each leg is checked; legs without passed stops are skipped.
     */
    public boolean isCanceled(){

        for (PartialTrip pt : this.getPartialTrips()) {

            if (pt.getPassedStops().size() == 0){
                continue; // TODO: There is a walk at the end?
            }

            Odv o = pt.getPassedStops().get(0);
            // Real minus planned time in whole minutes, truncated toward zero. Exactly -9999 makes
            // the method return true.
            long dp = (o.getRealTime() - o.getPlannedTime()) / 60000;
            if (dp == -9999) {
                return true;
            }
        }

        return false;
    }

    public Odv getOrigin(){
        // Throws when there are no legs.
        return this.getPartialTrip(0).getOrigin(); //TODO: Check if there is a walk at the beginning!
    }

    public PartialTrip getPartialTrip(int index){
        return this.partialTrips.get(index);
    }

    public int getPartialTripCount(){
        return this.partialTrips.size();
    }

    public List<PartialTrip> getPartialTrips() {
        return partialTrips;
    }

    public long getPlannedArrivalStamp(){
        // Returns -1 when there are no legs. The planned stamps use the Odv planned times, and the
        // real-time stamps use the leg departure and arrival stamps.
        return this.partialTrips.size() > 0 ? this.partialTrips.get(this.partialTrips.size()-1).getDestination().getPlannedTime() : -1;
    }

    public long getPlannedDepartureStamp(){
        return this.partialTrips.size() > 0 ? this.partialTrips.get(0).getOrigin().getPlannedTime() : -1;
    }

    public long getRealtimeArrivalStamp(){
        return this.partialTrips.size() > 0 ? this.partialTrips.get(this.partialTrips.size()-1).getArrivalStamp() : -1;
    }

    public long getRealtimeDepartureStamp(){
        return this.partialTrips.size() > 0 ? this.partialTrips.get(0).getDepartureStamp() : -1;
    }

    public long getRealTimeExplanation() {
        return realTimeExplanation;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getResultIndex() {
        return resultIndex;
    }

    /**
     * Sums route.estimateLength() over all legs, so every leg needs a non-null route.
     */
    public double getRouteLength(){
        double length = 0d;
        for(PartialTrip p : this.partialTrips){
            length += p.getRoute().estimateLength();
        }
        return length;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * is this trip impossible
     */
    public boolean isTripImpossible() {
        return isTripImpossible;
    }

    /**
     * get the tariff zones related to this trip
     */
    public List<String> getTariffZones() {
        return this.tariffZones;
    }

    /**
     * get list of zones where a ticket is available
     * @return list of zones
     */
    public List<String> getCoveredTariffZones() {
        return this.coveredZones;
    }
    /**
     * get list of zones encompassing the whole trip
     * @return list of zones
     */
    public List<String> getCombinedTariffZones() {
        return this.combinedTariffZones;
    }
    /**
     * get list of tickets for this trip
     * @return list of Ticket
     */
   public List<Ticket> getTickets() {
        return this.tickets;
   }

   public List<Ticket> getTicketCombinations() {
        return this.ticketCombinations;
   }

   /**
    * Every tariff zone must be one of the covered zones. With covered zone "1", tariff zone "10"
    * is not covered. An empty tariff zone list gives false.
    */
   public boolean isTripCovered(){
        if (tariffZones.isEmpty()){
            return false;
        }
        for (String zone : tariffZones) {
            if (!coveredZones.stream().anyMatch(t -> zone.equals(t))){
                return false;
            }
        }
        return true;
   }

    /**
     * returns the tickets or, if available, the ticket combinations
     */
    public List<Ticket> getTicketsOrTicketCombinations() {
        // Returns the live list, not a copy.
        if (!this.ticketCombinations.isEmpty()) {
            return this.ticketCombinations;
        }
        return this.tickets;
    }

    public List<Note> getTripNotes(){
        return this.tripNotes;
    }

    /**
     * Picks the first available source in this order: the "Length", "TotalDistance" or
     * "TripDistance" attribute; then the IT distance if it is positive and every leg is individual
     * transport; then the summed route length. A present but unparsable attribute does not fall
     * through to the next key; for example, {"Length":"abc"} goes to the catch. Example:
     * {"TotalDistance":"1234.5"} gives 1234.5.
     */
    public double getTotalLength(){
        double length = 0;

        try {
            if (this.getGenericAttributes().containsKey("Length")) {
                length = Double.parseDouble(this.getGenericAttributes().get("Length"));
            } else if (this.getGenericAttributes().containsKey("TotalDistance")) {
                length = Double.parseDouble(this.getGenericAttributes().get("TotalDistance"));
            } else if (this.getGenericAttributes().containsKey("TripDistance")) {
                length = Double.parseDouble(this.getGenericAttributes().get("TripDistance"));
            } else if(this.isIndividualTransportTrip()){
                double itDistance = this.getITDistance();
                if(itDistance > 0){
                    length = itDistance;
                }else{
                    length = this.getRouteLength();
                }
            } else {
                length = this.getRouteLength();
            }
        }catch (Exception e){
            // Any exception falls back to the route length. This call is outside the try, so a
            // failure in it propagates.
            length = this.getRouteLength();
        }
        return length;
    }

    public List<Integer> getViaIndices() {
        // Creates and stores the list on first access, so callers can add to the returned list.
        if(this.viaIndices == null){
            this.viaIndices = new ArrayList<>();
        }
        return this.viaIndices;
    }
    public boolean hasNextRealtimeDepartures(){

        for (int i = 0; i < this.getPartialTripCount(); i++) {
            PartialTrip pt = this.getPartialTrip(i);
            if(pt.getNextRealtimeDepartures() != null && pt.getNextRealtimeDepartures().size() > 0){
                return true;
            }
        }
        return false;
    }

    public boolean hasNotes(String noteName){

        for (int i = 0; i < this.getPartialTripCount(); i++) {

            if (Note.hasNotes(this.getPartialTrip(i).getNotes(), noteName)){
                return true;
            }

        }
        return false;
    }

    public boolean hasPartialTripTickets() {
        for(PartialTrip pts : this.getPartialTrips()){
            if(pts.getTickets().size() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares leg i of this trip with leg i of t. t needs at least as many legs or getPartialTrip
     * throws; extra legs in t are ignored.
     */
    public boolean hasRealtimeChanged(Trip t){

        for (int i = 0; i < this.getPartialTripCount(); i++) {

            PartialTrip pt = this.getPartialTrip(i);

            if(pt.hasRealtimeChanged(t.getPartialTrip(i))){
                return true;
            }
        }
        return false;
    }

    public boolean hasReports() {
        for(int i = 0; i < this.getPartialTripCount(); i++) {
            PartialTrip pt = this.getPartialTrip(i);

            if (pt.getReports() != null && pt.getReports().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any leg has a non-null route.
     */
    public boolean hasRoute(){

        for (int i = 0; i < this.getPartialTripCount(); i++) {
            if (this.getPartialTrip(i).getRoute() != null){
                return true;
            }
        }

        return false;
    }

    public boolean isAlternativeTrip() {
        return isAlternativeTrip;
    }

    /**
     * Every leg must have mot 107 or 102. A trip with no legs gives true.
     */
    public boolean isCycleTrip(){

        for (PartialTrip partialTrip : this.partialTrips) {

            int mot = partialTrip.getMot();

            if (mot != 107 && mot != 102){
                return false;
            }

        }

        return true;
    }

    /**
     * returns true if this trip only contains individual transport modes
     */
    public boolean isIndividualTransportTrip() {

        boolean isIndividualTransport = true;
        for (PartialTrip partialTrip : this.partialTrips) {
            // Any mot of 99 or above counts as individual transport, so a trip with no legs gives
            // true.
            if (partialTrip.getMot() < 99) {
                isIndividualTransport = false;
                break;
            }
        }
        return isIndividualTransport;
    }

    /**
     * returns true if this trip contains any individual transport modes
     */
    public boolean isPartialIndividualTransport() {

        boolean isPartialIndividualTransport = false;
        for (PartialTrip partialTrip : this.partialTrips) {
            int mot = partialTrip.getMot();

            // Uses the explicit set 99, 100, 107, 102, 106 and 104. Code 105 is not in it.
            if (mot == 99 || mot == 100 || mot == 107 || mot == 102 || mot == 106 || mot == 104) {
                isPartialIndividualTransport = true;
                break;
            }

        }
        return isPartialIndividualTransport;
    }
    public boolean isPartialPublicTransport() {

        boolean isPartialPublicTransport = false;
        for (PartialTrip partialTrip : this.partialTrips) {
            int mot = partialTrip.getMot();

            // The complement of the set in isPartialIndividualTransport: any leg with a code
            // outside it makes this true.
            if (mot != 99 && mot != 100 && mot != 107 && mot != 102 && mot != 106 && mot != 104) {
                isPartialPublicTransport =  true;
                break;
            }

        }
        return isPartialPublicTransport;
    }

    public boolean isPublicTransport(){

        for (PartialTrip partialTrip : this.partialTrips) {

            int mot = partialTrip.getMot();

        // Only 99, 100 and 107 disqualify the trip here, so legs such as 102 still count as
        // public. No legs gives true.
        if (mot == 99 || mot == 100 || mot == 107){
            return false;
        }

        }
        return true;
    }

    public boolean isRealTimeMonitored(){

        for (int i = 0; i < this.getPartialTripCount(); i++){
            PartialTrip pt = this.getPartialTrip(i);
            if (pt.isRealtimeMonitored()){
                return true;
            }
        }

        return false;
    }

    public boolean isSingleIndividualTransportTrip(){

        // True only for exactly one leg with mot 99 or above.
        if(this.partialTrips.size() == 0) return false;
        if(this.partialTrips.size() > 1) return false;

        if(this.partialTrips.get(0).getMot() >= 99){
            return true;
        }
        return false;
    }

    /**
     * returns true if this trip only contains walk parts
     */
    public boolean isWalk()
    {
        boolean isWalkOnly = true;
        for (PartialTrip partialTrip : this.partialTrips) {
            // Every leg must have mot 99 or 100. No legs gives true.
            if (partialTrip.getMot() < 99 || partialTrip.getMot() > 100) {
                isWalkOnly = false;
                break;
            }
        }
        return isWalkOnly;
    }

    public void setAddData(TripAddData addData){
        this.addData = addData;
    }

    public void setAdditionaltTripCalculationIndex(String additionalTripCalculationIndex) {
        this.additionalTripCalculationIndex = additionalTripCalculationIndex;
    }

    public void setAlternativeTrip(boolean alternativeTrip) {
        isAlternativeTrip = alternativeTrip;
    }

    public void setElevationData(ElevationData elevationData) {
        this.elevationData = elevationData;
    }

    /**
     * Stores the caller's map itself, so later changes through either reference are shared.
     */
    public void setGenericAttributes(HashMap<String, String> genericAttributes){
        this.genericAttributes = genericAttributes;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOptValue(int optValue) {
        this.optValue = optValue;
    }

    public void setPartialTrips(List<PartialTrip> partialTrips) {
        this.partialTrips = partialTrips;
    }

    public void setRealTimeExplanation(long realTimeExplanation) {
        this.realTimeExplanation = realTimeExplanation;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTripImpossible(boolean tripImpossible) {
        isTripImpossible = tripImpossible;
    }

    /**
     * update the content of the tariffzones-lists
     * @param tariffZones list of tariff zones
     */
    public void setCombinedTariffZones(List<String> tariffZones) {
        // clear runs before addAll, so passing the list returned by getCombinedTariffZones()
        // leaves it empty. The same holds for setTariffZones.
        this.combinedTariffZones.clear();
        this.combinedTariffZones.addAll(tariffZones);
    }
    public void setTariffZones(List<String> tariffZones) {
        this.tariffZones.clear();
        this.tariffZones.addAll(tariffZones);
    }

    public String shortName(){
        // Spaces become underscores, and colons in the time become underscores. With "Main
        // Station", "Old Town" and a time string of "08:15", the result is
        // Main_Station-Old_Town-08_15. Needs at least one leg.
        return this.getOrigin().getName().replace(" ","_")+ "-" + this.getDestination().getName().replace(" ","_") + "-" + DateTimeHelper.getTimeString(this.getRealtimeDepartureStamp(), null).replace(":","_");
    }

    // time invariant equality in the sense of partial trips
    public boolean timeInvariant(Trip t) {
        // t must be non-null. Legs are compared pairwise with PartialTrip.timeInvariant.
        if(this.getPartialTripCount() != t.getPartialTripCount()) return false;
        for(int i=0;i<this.getPartialTripCount();i++) {
            if(!this.getPartialTrip(i).timeInvariant(t.getPartialTrip(i))) return false;
        }
        return true;
    }

    /**
     * Produces text like "08:00 - 09:10(S1 - 100)", with no space before the parenthesis. A leg
     * without a line name is shown by its mot number.
     */
    public String toFormattedString(){
        StringBuffer sb = new StringBuffer();

        String first = DateTimeHelper.getTimeString(this.getRealtimeDepartureStamp(), null);
        String last = DateTimeHelper.getTimeString(this.getRealtimeArrivalStamp(), null);

        sb.append(first).append(" - ").append(last);

        if(this.getPartialTripCount() > 0)
        {
            sb.append("(");
            for(int i=0;i<this.getPartialTripCount();i++)
            {
                PartialTrip pt = partialTrips.get(i);

                String line = pt.getLineName();
                if( line == null || line.length() == 0){
                    line = String.valueOf(pt.getMot());
                }

                sb.append(line);

                if( i < this.getPartialTripCount() -1){
                    sb.append(" - ");
                }
            }

            sb.append(")");
        }


        return sb.toString();
    }

    public String toHTML(Context context, boolean addHeader){

        // Body opening used when no header is requested; the header branch below replaces it
        // entirely.
        String html = "<html><head></head><body>";

        if(addHeader) {
            String header = context.getResources().getString(R.string.share_trips_email_header);
            // The header resource is a template whose -ORIGIN-, -DESTINATION- and <VIA> markers
            // are replaced here.
            header = header.replace("-ORIGIN-", this.getOrigin().getFullName());
            header = header.replace("-DESTINATION-", this.getDestination().getFullName());
            if(this.getViaIndices().size() > 0){
                String viaText = context.getResources().getString(R.string.via_header_text);
                viaText = "<br/>" + viaText + " ";
                for(int i=0;i < this.getViaIndices().size(); i++){
                    // Each via index is treated as a leg index, and that leg's origin is listed;
                    // the names are joined with " - ".
                    PartialTrip pt = this.getPartialTrip(this.getViaIndices().get(i));
                    if(i != 0) viaText += " - ";
                    viaText += pt.getOrigin().getFullName();
                }
                header = header.replaceAll("<VIA>", viaText);
            }
            else{
                header = header.replace("<VIA>","");
            }
            html = "<html><head></head><body><b><u>" + header + "</u></b><br><br>";
        }
        // The date and time line appears only when both stamps are positive. A ", " follows each
        // date only when the date string is not empty.
        if (this.getRealtimeDepartureStamp() > 0 && this.getRealtimeArrivalStamp() > 0) {
            html += "<u>" + DateTimeHelper.getDateString(this.getRealtimeDepartureStamp(), context.getString(R.string.dateformat)) + ((DateTimeHelper.getDateString(this.getRealtimeDepartureStamp(), context.getString(R.string.dateformat)).equals("")) ? "" : ", ") +
                    DateTimeHelper.getTimeString(this.getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) +
                    " - " + DateTimeHelper.getDateString(this.getRealtimeArrivalStamp(), context.getString(R.string.dateformat)) + ((!DateTimeHelper.getDateString(this.getRealtimeArrivalStamp(), context.getString(R.string.dateformat)).equals("")) ? ", " : "") +
                    DateTimeHelper.getTimeString(this.getRealtimeArrivalStamp(), context.getString(R.string.timeformat)) +
                    " (" +
                    DateTimeHelper.getDurationString(this.getRealtimeDepartureStamp(), this.getRealtimeArrivalStamp(), false) +
                    "):</u><br>";
        }

        List<TripEvent> events = TripEvent.generateFromTrip(this, false);

        for (int i = 0; i < events.size(); ++i) {
            TripEvent event = events.get(i);

            // Events with mot 99 are left out entirely.
            if(event.getMot() == 99) continue;

            // ENTER_VEHICLE leaves its paragraph open and EXIT_VEHICLE does not open a new one. An
            // enter event and the following exit event therefore share one <p> block, which the
            // exit closes.
            if(event.getAction() != TripEvent.Action.EXIT_VEHICLE) {
                html += "<p>";
            }
            // The test uses getTime, but the planned time is what gets printed.
            if (event.getTime() > 0) {
                html += DateTimeHelper.getTimeString(event.getPlannedTime(), true, context.getString(R.string.timeformat)) + " ";
            }
            if (event.getAction() != null) {
                html += I18n.getTripAction(event.getAction()) + "<br>";
            }
            // The location is omitted for ENTER_VEHICLE events.
            if (event.getLocation() != null && event.getLocation().getFullName() != null && event.getAction() != TripEvent.Action.ENTER_VEHICLE) {
                html += "<b>" + event.getLocation().getFullName() + "</b><br>";
            }
            if (event.hasChildEvents()) {
                html += "<br>";
                for (TripEvent tripEvent : event.getChildEvents()) {
                    // Only child events that are turn instructions are rendered.
                    if (tripEvent.isTurnInstruction()) {
                        html += turnInstructionsToHtml(tripEvent.getActionName(),tripEvent.getMot(), tripEvent.getLocation(), tripEvent.getDistance()) + "<br><br>";
                    }
                }
            }

            String lineName = event.getDisplayLineName();
            if(lineName != null && lineName.length() > 0){
                String motName = "Mot_" + event.getMot();
                String motString = I18n.getMot(event.getMot());
                // The mode name is put in front only when the lookup returned something other than
                // the "Mot_<code>" key text or an empty string, and the line name does not already
                // contain it. For example, "Bus" with line "42" gives "Bus 42".
                if(!motString.equals(motName) && motString.length() > 0){
                    if(!lineName.contains(motString)){
                        lineName = motString + " " + lineName;
                    }
                }
                html += "<b>" + lineName + "</b>";
                if(event.getTowardsText() != null && event.getTowardsText().length() > 0) {
                    html += " " + event.getTowardsText();
                }
                html += "<br>";
            }

            if(event.getAction() != TripEvent.Action.ENTER_VEHICLE) {
                html += "</p>";
            }
        }

        html += "<br><br>";
        html += "</body></html>";

        return html;
    }

    @Override
    public String toString()
    {
        // The interchange count is the number of legs minus one, so a trip with no legs reports
        // -1.
        String dateStamp = this.getRealtimeDepartureStamp() > 0 ? DateTimeHelper.getDateString(this.getRealtimeDepartureStamp(), null, false) : "";
        String firstStamp = this.getRealtimeDepartureStamp() > 0 ? DateTimeHelper.getTimeString(this.getRealtimeDepartureStamp(), null) : "";
        String lastStamp = this.getRealtimeArrivalStamp() > 0 ? DateTimeHelper.getTimeString(this.getRealtimeArrivalStamp(), null) : "";
        return dateStamp + ": " + firstStamp + " - " + lastStamp + " (" + ( this.getPartialTripCount()-1) + " interchanges)";
    }

    /**
     * Tries keys in this order: "TripAction.<mot>.<action>.WithLocation" when the location name is
     * non-empty, then "TripAction.<mot>.<action>", then the generic
     * "TripAction.<action>.WithLocation" when the name is non-null, then "TripAction.<action>".
     * The WithLocation variants append the location name.
     */
    public String turnInstructionsToHtml(String action, int mot, Odv location, int distance) {
        String instruction;

        String temp = "TripAction." + mot + "." + action;

        if(I18n.has(temp + ".WithLocation") && (location != null && location.getName() != null && !"".equals(location.getName()))){
            instruction = I18n.get(temp + ".WithLocation") + " " + location.getName();
        }else if(I18n.has(temp)){
            instruction = I18n.get(temp);
        }else{
            temp = "TripAction." + action;
            if(I18n.has(temp + ".WithLocation") && (location != null && location.getName() != null)){
                instruction = I18n.get(temp + ".WithLocation") + " " + location.getName();
            }else{
                instruction = I18n.get(temp);
            }
        }

        // Falls back to "m" when no LengthUnit text is found.
        String lengthUnit = I18n.get("LengthUnit");
        if(lengthUnit == null){
            lengthUnit = "m";
        }

        // Uses the global context from ContextProvider rather than a passed one, so that provider
        // must be set up before this runs.
        String about = ContextProvider.getInstance().getContext().getResources().getString(R.string.about);

        // For a distance of 120 the result ends in " (<about text> 120m)".
        return instruction + " (" + about + " " + distance + lengthUnit + ")";

    }

    public boolean containsDifferentMots(){
        int motBefore = -1;
        for(PartialTrip pt : this.getPartialTrips()){
            // -1 marks the first leg, which has nothing to compare against. A difference between
            // any two adjacent legs returns true, so the result is false only when every leg has
            // the same mot.
            if(motBefore != pt.getMot() && motBefore != -1){
                return true;
            }
            motBefore = pt.getMot();
        }
        return false;
    }

    /**
     * Counts legs that are not individual transport. Walk, bus, walk gives 1, so true; bus, train
     * gives 2, so false.
     */
    public boolean hasNoInterChanges(){
        int interchanges = 0;
        for(PartialTrip pt : this.partialTrips){
            if(!pt.isIndividualTransport()){
                interchanges++;
            }
        }
        return interchanges <= 1;
    }

    public Trip copy(){
        return new Trip(this);
    }

    public boolean containsPartialTrip(PartialTrip partialTrip){
        for (PartialTrip p : this.getPartialTrips()){

            if (p.equals(partialTrip)){
                return true;
            }
        }
        return false;
    }

    public int getPartialTripIndex(PartialTrip partialTrip){
        for (PartialTrip p : this.getPartialTrips()){

            if (p.equals(partialTrip)){
                // indexOf also uses equals, so this returns the first index whose leg equals the
                // argument.
                return this.getPartialTrips().indexOf(p);
            }
        }
        return -1;
    }

    public boolean hasShiftedPts(){
        for (PartialTrip partialTrip : this.getPartialTrips()){
            if (partialTrip.isInterchangeShifted()){
                return true;
            }
        }
        return false;
    }

    public PartialTrip getNextPublicTransportPartialTrip(PartialTrip partialTrip){

        // When the leg is not found, the index is -1 + 1 = 0, so the search starts at the first
        // leg. Example: for walk, bus, walk, train and the bus leg, the search starts at 2, skips
        // the walk and returns the train.
        int ptIndex = this.getPartialTripIndex(partialTrip) + 1;

        while (ptIndex < this.getPartialTrips().size() && getPartialTrip(ptIndex).isIndividualTransport()){
            ptIndex++;
        }

        if (ptIndex < this.getPartialTrips().size()){
            return this.getPartialTrip(ptIndex);
        }


        return null;
    }

    public PartialTrip getLastPublicTransportPartialTrip(){

        PartialTrip lastPTPt = null;

        // Keeps overwriting while scanning forward, so the last leg that is not individual
        // transport wins; returns null if there is none.
        for (PartialTrip partialTrip : this.partialTrips){
            if (!partialTrip.isIndividualTransport()){
                lastPTPt = partialTrip;
            }
        }

        return lastPTPt;
    }

}
