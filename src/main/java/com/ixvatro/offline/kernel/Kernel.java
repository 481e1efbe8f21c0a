/*
 * Kernel answers two kinds of offline timetable queries through one shared instance: the next
 * departures from a stop or POI, and trips between two places for a departure or an arrival time.
 * Trip searches dispatch on searchAlgorithm to plain A*, to one line-vertex search that builds a
 * stop-connection map for A*, or to an iterative variant that widens the path-alternative depth
 * and reruns A* after each widening. A single PathEvaluator is shared by every step for line
 * filtering, service restrictions, ordered insertion and sorting. The A* problem installed by a
 * trip search is what computeRouteWithAStar later reuses. The isRunning and isCanceled flags let
 * cancelCalculation stop loops from another thread, and an attached listener receives intermediate
 * result lists tagged with the current calculationID.
 */
package com.ixvatro.offline.kernel;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.astar.AStar;
import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.astar.leastTime.LeastTimeProblem;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.lineGraphSearch.LineVertexSearch;
import com.ixvatro.offline.lineGraphSearch.PathElement;
import com.ixvatro.offline.pathRanking.ComputedRoutesCollection;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Holds the search settings and the state of the current calculation; all search entry points are
 * synchronized on the instance, while cancelCalculation and several setters are not, so they can
 * act while a search is running.
 */
public class Kernel {
    /**
     * Values accepted by setSearchAlgorithm and matched in the switch of searchTrips; any other
     * value makes searchTrips throw after its validation has passed.
     */
    public static final int SEARCH_ALGORITHM_A_STAR = 0;
    public static final int SEARCH_ALGORITHM_LINE_VERTEX = 1;
    public static final int SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX = 2;

    /**
     * The only criterion constant, and the default of searchCriterion.
     */
    public static final int SEARCH_CRITERION_LEAST_TIME = 1;

    public static final String VERSION = "0.3.6.3";

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * object and its settings.
     */
    private static Kernel instance;
    /**
     * Read only when getInstance first creates the instance and its LineVertexSearch, so it must
     * be set before the first getInstance call to have any effect.
     */
    public static boolean USE_STATIC_MEMORY = false;

    /**
     * The LineVertexSearch is created after the constructor returns because it is handed the new
     * instance's pathEval.
     */
    public static Kernel getInstance() {
        if (instance == null) {
            instance = new Kernel();
            instance.lineVertexSearch = new LineVertexSearch(instance.pathEval, USE_STATIC_MEMORY);
        }
        return instance;
    }

    /**
     * Set by cancelCalculation and cleared at the start of each searchTrips; only the iterative
     * line-vertex search checks it, between its phases.
     */
    private boolean isCanceled;
    /**
     * Sum of wall-clock milliseconds spent in line-vertex trip searches over the lifetime of the
     * instance; nothing resets it.
     */
    private long accumulatedCalcTime = 0;
    /**
     * True while a search runs; the departure loops and the A* departure loop poll it, and
     * cancelCalculation clears it to make them stop early.
     */
    private boolean isRunning;
    /**
     * One A* engine reused by every trip search; each search installs a fresh LeastTimeProblem
     * before using it, and computeRouteWithAStar relies on the problem left installed.
     */
    private final AStar aStar = new AStar();
    /**
     * Incremented at the start of each trip search and each per-stop departure search; listener
     * callbacks carry it so a client can tell results of different calculations apart.
     */
    private int calculationID = 0;
    private String dumpDirectory = "C:\\examplevendor\\log\\MobileOfflineJP";
    /**
     * Debug switches: when true, the matching search phase writes a Graphviz DOT file into
     * dumpDirectory.
     */
    private boolean dumpLineVertex = false;
    private boolean dumpStopConnections = false;
    /**
     * Restarted by each search with a short text of its inputs; later phases append path,
     * connection and trip counts and error messages to it.
     */
    private String lastCalculationSummary = "";
    private LineVertexSearch lineVertexSearch = null;
    private KernelCalculationListener listener = null;
    /**
     * Highest path-alternative depth the iterative search reaches; with the default of 1 it runs
     * depths 0 and 1.
     */
    private int maxAlternativeDepth = 1;
    /**
     * Width of the search window in minutes, 360 by default: it bounds the line-vertex time
     * window, decides when the A* departure loop starts capping arrivals, and limits how far the
     * arrival search may widen its interval.
     */
    private int maxOverrunMinutes = 6 * 60;
    private int maxSearchDepth = 4;
    /**
     * Stop-connection map kept between calls of the iterative search: a full search replaces it,
     * and a call with skipSearch set reuses the one left by the previous full search; before any
     * full search it is still null.
     */
    private HashMap stopConnections;
    /**
     * Maps a trip-duration key to the longest allowed wait in minutes between two consecutive
     * partial routes; getMaxWaitMins describes the lookup rule.
     */
    private final HashMap maxWaitMins = new HashMap();
    /**
     * Shared by the A* problems, the line-vertex search and the departure search, so settings such
     * as excluded mots, walk speed and service restrictions reach all of them.
     */
    private final PathEvaluator pathEval = new PathEvaluator();
    private int searchAlgorithm = SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX;
    private int searchCriterion = SEARCH_CRITERION_LEAST_TIME;

    /**
     * Only prints the greeting and seeds the default wait rule; the line-vertex search is attached
     * afterwards by getInstance.
     */
    private Kernel() {
        super();

        System.out.println("Welcome to the MobileOfflineJP kernel v" + VERSION);

        // default maximum waiting time of one day (24 h), applying to all trip durations
        maxWaitMins.put(new Integer(Integer.MAX_VALUE), new Integer(24 * 60));
    }

    /**
     * Inserts the given departure into the collection.
     * Returns true if collection had changed.
     */
    protected boolean addDeparture(ArrayList coll, FirstDepartures.Departure newDep, int maxResultSize) {
        // Departures of lines the evaluator does not allow are dropped before anything else,
        // leaving the list untouched and returning false.
        Line line = DataManager.getInstance().getLine(newDep.lineID);
        if (!pathEval.isAllowedLine(line))
            return false;

        boolean success = false;

        // An equal departure already present counts as success, so the departure scan treats it as
        // added and goes on to the next minute.
        for (int i = 0; i < coll.size(); i++) {
            FirstDepartures.Departure departure = (FirstDepartures.Departure)coll.get(i);
            if (departure.equals(newDep))
                // departure already existing in collection
                return true;
        }

        // Keeps the list sorted by departureTime. Example with a limit of 3 and times 10:00,
        // 10:05, 10:10: a new 10:03 goes in at index 1, the list briefly holds four entries and
        // the trim below drops 10:10, returning true; a new 10:20 finds no later entry and no
        // room, and returns false.
        int i = 0;
        for (; i < coll.size(); i++) {
            FirstDepartures.Departure departure = (FirstDepartures.Departure)coll.get(i);
            if (departure.departureTime > newDep.departureTime) {
                coll.add(i, newDep);
                success = true;
                break;
            } else if (departure.departureTime == newDep.departureTime) {
                // At an equal time the new departure goes in front only if its origin stop or line
                // differs; otherwise the scan stops without inserting here.
                if (departure.originStopID != newDep.originStopID || departure.lineID != newDep.lineID) {
                    coll.add(i, newDep);
                    success = true;
                }
                break;
            }
        }
        // Reached when no entry was later or the equal-time case declined; the new departure is
        // appended only while the list is below the limit.
        if (!success && coll.size() < maxResultSize) {
            coll.add(newDep);
            success = true;
        }

        //the collection may not grow above maxResultSize
        while (coll.size() > maxResultSize)
            coll.remove(coll.size() - 1);

        return success;
    }

    /**
     * Not synchronized, so it can run while a synchronized search holds the lock; it only flips
     * the flags and forwards to the line-vertex search, and the loops notice the change at their
     * next check.
     */
    public void cancelCalculation() {
        System.out.println("Kernel::cancelCalculation >>>>>>>>");
        isCanceled = true;
        isRunning = false;
        // Read into a local so the null check and the call see the same reference.
        LineVertexSearch search = lineVertexSearch;
        if (search != null) search.cancelCalculation();
        System.out.println("Kernel::cancelCalculation <<<<<<<<");
    }

    /**
     * Finds the best trip avialable for destination and search time.
     */
    protected KernelRoute computeRouteWithAStar(long searchTime) {
        System.out.println("is running: " + isRunning);
        KernelRoute route = null;

        try {
            // Reuses the problem installed by searchTripsForArrivalWithAStar, so the cast and the
            // calls rely on that method having run first; only the search time changes between
            // calls.
            LeastTimeProblem problem = (LeastTimeProblem)aStar.getProblem();
            problem.setSearchTime(searchTime);
            INode[] initNodes = aStar.getProblem().getInitialNodes();
            INode topNode = aStar.search(initNodes);
            route = aStar.getProblem().generateRoute(topNode);
            // The route is compressed by the evaluator before it is returned and cached by the
            // caller.
            pathEval.compress(route);
        } catch (Exception ex) {
            ex.printStackTrace();
            route = null;
        }

        return route;
    }

    /**
     * Writes the alternative paths as a Graphviz digraph: nodes are stops, and edges run from each
     * predecessor element's interchange stops to each interchange stop of the element after it,
     * labelled with line name, id and interchange time, or with Walk.
     */
    protected void dumpLineVertex(ArrayList alternativePaths, Odv orig, Odv dest) {
        if (alternativePaths == null) return;

        FileWriter logger = null;
        try {
            DataManager dataMgr = DataManager.getInstance();
            // The file name combines origin id, destination id and the current milliseconds, so
            // dumps of the same pair made at different times are kept apart.
            logger = new FileWriter(dumpDirectory + "\\MobJP_LV_s" + orig.id + "-s" + dest.id + "_"
             + System.currentTimeMillis() + ".txt");
            logger.write("digraph G {\n");
            logger.write("\trankdir=LR;nodesep=.5;fontsize=20;\n");

            // Both maps only deduplicate output: each stop node and each identical edge line is
            // written once across all paths.
            HashMap stops = new HashMap();
            HashMap lastLine = new HashMap();
            for (int g = 0; g < alternativePaths.size(); g++) {
                PathElement pathElem = (PathElement)alternativePaths.get(g);

                // Follows the predecessor chain from each path's end element back to its start.
                while (pathElem != null) {
                    PathElement targetElem = pathElem;
                    // walk through the elements of the possible options
                    for (int i = 0; i < targetElem.interchangeStops.size(); i++) {
                        Integer stopID = (Integer)targetElem.interchangeStops.get(i);
                        Stop targetStop = dataMgr.getStop(stopID);
                        if (!stops.containsKey(stopID)) {
                            logger.write("\t" + targetStop.id + " [label=\"" + targetStop.name + "(" + targetStop.id + ")\"]\n");
                            stops.put(stopID, targetStop);
                        }

                        // the predecessor element provides the origin stops
                        pathElem = targetElem.predecessor;
                        if (pathElem == null) continue;
                        String lineOrInterch;
                        if (pathElem.lineID < 0) { // transferwalk
                            lineOrInterch = "Walk ";
                        } else {
                            Line line = dataMgr.getLine(pathElem.lineID);
                            // The interchange time is cast to int for the label, dropping any
                            // fraction.
                            lineOrInterch = line.name + "(" + line.id + ") "
                                + (int)pathElem.interchangeTime;
                        }
                        for (int j = 0; j < pathElem.interchangeStops.size(); j++) {
                            Integer originStopID = (Integer)pathElem.interchangeStops.get(j);
                            Stop originStop = dataMgr.getStop(originStopID);
                            if (!stops.containsKey(originStopID)) {
                                logger.write("\t" + originStop.id + " [label=\"" + originStop.name + "("
                                 + originStop.id + ")\"]\n");
                                stops.put(originStopID, originStop);
                            }
                            String line2 = originStop.id + " -> " + targetStop.id + " [label=\""
                             + lineOrInterch + "\"];";
                            if (!lastLine.containsKey(line2)) {
                                logger.write("\t" + line2 + "\n");
                                lastLine.put(line2, lineOrInterch);
                            }
                        }
                    }
                    // Advances even when the element has no interchange stops, in which case the
                    // for loop above never ran.
                    pathElem = targetElem.predecessor;
                }
            }
            logger.write("}\n");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (logger != null) try {
                logger.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the stop-connection map as a Graphviz digraph: one node per origin stop and one edge
     * per reachable stop, labelled with every line that connects them, or Walk for a negative line
     * id; iteration only tags the file name.
     */
    protected void dumpStopConnections(HashMap stopConnections, Odv orig, Odv dest, int iteration) {
        // Called first, whether or not the dump file can be opened afterwards.
        pathEval.DumpHashMapStat();
        FileWriter logger = null;
        try {
            DataManager dataMgr = DataManager.getInstance();
            logger = new FileWriter(dumpDirectory + "\\MobJP_SC_s" + orig.id + "-s" + dest.id + "_i"
             + iteration + "_" + System.currentTimeMillis() + ".txt");
            logger.write("digraph G {\n");
            logger.write("\trankdir=LR;nodesep=.5;fontsize=20;\n");

            for (Iterator it = stopConnections.keySet().iterator(); it.hasNext();) {
                Integer key = (Integer)it.next();
                Stop stop = dataMgr.getStop(key.intValue());
                logger.write("\t" + stop.id + " [label=\"" + stop.name + "(" + stop.id + ")\"]\n");
                StopConnection con = (StopConnection)stopConnections.get(key);
                // Groups the connection's interchanges by target stop, so parallel lines between
                // the same two stops share one edge with a combined label.
                HashMap lineMap = new HashMap();
                for (int i = 0; i < con.interchanges.length; i++) {
                    Integer stopID = new Integer(con.interchanges[i].stopID);
                    if (!lineMap.containsKey(stopID)) {
                        lineMap.put(stopID, new ArrayList());
                    }
                    ((ArrayList)lineMap.get(stopID)).add(new Short(con.interchanges[i].lineID));
                }
                for (Iterator lit = lineMap.keySet().iterator(); lit.hasNext();) {
                    Integer destID = (Integer)lit.next();
                    String lines = "";
                    ArrayList lineIDs = (ArrayList)lineMap.get(destID);
                    for (int i = 0; i < lineIDs.size(); i++) {
                        Short line = (Short)lineIDs.get(i);
                        if (line.shortValue() < 0) {
                            lines += "Walk ";
                        } else {
                            Line line1 = dataMgr.getLine(line.shortValue());
                            lines += line1.name + "(" + line1.id + ") ";
                        }
                    }
                    logger.write("\t" + key.intValue() + " -> " + destID.intValue() + " [label=\""
                     + lines + "\"]\n");
                }
                // Declares the destination node once per origin stop; in DOT a repeated
                // declaration of the same node restates its label rather than adding a node.
                logger.write("\t" + dest.id + " [label=\"" + dest.name + " (" + dest.id + ")\"]\n");
            }
            logger.write("}\n");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (logger != null) try {
                logger.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This method estimates the departure time for a given arrival time and the
     * two stops.
     * It takes a rough estimate for a walk ( only 4 pixel per second and lots of contingency ).
     */
    protected long estimatedDepTime(long arrivalTime, Odv orig, Odv dest) {
        // Manhattan distance between the two places in their realX and realY units.
        long air_dist = Math.abs(orig.realX - dest.realX) + Math.abs(orig.realY - dest.realY);
        long estimatedTimeSecs = air_dist / 4 + 15 * 60; // v=4px/sek + 15min contingency
        // Example: orig at (0,0) and dest at (1200,600) give a distance of 1800, so 450 s plus 900
        // s contingency = 1350 s, and the estimate lies 1,350,000 ms before the arrival.
        return arrivalTime - estimatedTimeSecs * 1000L;
    }

    /**
     * Finds the best trip avialable for destination and the arrival time.
     * Uses a binary search for departure time between estimated departure time and given arrival time.
     */
    protected KernelRoute findSingleBestTripForArrival(Odv orig, Odv dest, long estimatedDepartureTime,
     long arrivalTime, ComputedRoutesCollection computedRoutes) throws MobileOfflineJPException {
        // Returns the latest-departing valid route found, or null; routes computed here are stored
        // in computedRoutes so later calls over overlapping ranges reuse them instead of rerunning
        // A*.
        KernelRoute result = null;
        int scope = 60; // 60 seconds as a relative difference between our bounds
        long arrivalRange = arrivalTime - 60 * 1000; // give a minute leeway for being valid - calculation ends 1 minute beforehand
        long minSearchTime = estimatedDepartureTime; // the earliest search time is the estimate
        long maxSearchTime = arrivalRange; // the highest search time is the latest we accept

        // Example: estimate 08:00 and arrival 09:00 give the range 08:00 to 08:59 and a first
        // probe at 08:29:30; a valid route moves the lower bound to that route's departure, an
        // invalid one moves the upper bound to the probe, until the range is 60 s wide or
        // narrower.
        while(minSearchTime <= maxSearchTime - scope * 1000) { // binary search with a minimum width of the given scope
            System.out.println("the range: " + DataManager.getInstance().getTime(minSearchTime) + " - "
             + DataManager.getInstance().getTime(maxSearchTime));
            long midSearchTime = (minSearchTime + maxSearchTime) / 2;
            KernelRoute mid = computedRoutes.getBySearchTime(midSearchTime);

            if (mid != null) {
                // just in case we computed the same route before
                System.out.println("route for searchTime:" + DataManager.getInstance().getTime(midSearchTime)
                 + ", arrivalTime:" + DataManager.getInstance().getTime(arrivalTime) + " already computed");
                // A cached route is judged by its arrival stamp alone, while a freshly computed
                // one below also has to pass the wait-time check.
                if (mid.getArrivalStamp() <= arrivalTime) {
                    // search earlier - it is valid
                    result = mid;
                    minSearchTime = mid.getDepartureStamp();
                } else {
                    // search later - it is invalid
                    maxSearchTime = midSearchTime;
                }
            } else {
                mid = computeRouteWithAStar(midSearchTime);
                // An empty or failed A* result ends the whole search and keeps whatever valid
                // route was found so far, rather than narrowing the range.
                if (mid == null || mid.getPartialRouteCount() == 0) { // no route found
                    break; // nothing new -- exit
                }
                // just add it if it wasn't added before

                computedRoutes.add(midSearchTime, mid);

                if (isRouteValidForArrival(mid, arrivalTime)) {
                    // search earlier - it is valid
                    result = mid;
                    minSearchTime = mid.getDepartureStamp();
                } else {
                    maxSearchTime = midSearchTime; // round is lost - set new upper bound
                }
            }
        }

        return result;
    }

    /**
     * Utility method; returns the path to kernel dump directory.
     */
    public String getDumpDirectory() {
        return dumpDirectory;
    }

    public String getLastCalculationSummary() {
        return lastCalculationSummary;
    }

    /**
     * Method to access the maximum path alternative depth.
     */
    public int getMaxAlternativeDepth() {
        return maxAlternativeDepth;
    }

    public int getMaxOverrunMinutes() {
        return maxOverrunMinutes;
    }

    /**
     * Method to access the maximum search algorithm depth.
     */
    public int getMaxSearchDepth() {
        return maxSearchDepth;
    }

    /**
     * Function to determine the maximum traversable time for a possible walking
     * time between two journeys.
     */
    public int getMaxWaitMins(int trivialChainDurationSeconds) {
        // The entry with the smallest key that is not below the argument gives the result. With
        // only the default entry the answer is always 1440.
        int result = Integer.MAX_VALUE;
        Integer key = null;
        // Example: with entries 120 to 30 and the default MAX_VALUE to 1440, an argument of 90
        // selects key 120 and returns 30, while 150 skips 120 and returns 1440; the result does
        // not depend on the map's iteration order.
        for (Iterator it = maxWaitMins.keySet().iterator(); it.hasNext();) {
            Integer curKey = (Integer)it.next();
            if (curKey.intValue() < trivialChainDurationSeconds) continue;
            if (key == null || curKey.intValue() < key.intValue()) {
                result = ((Integer)maxWaitMins.get(curKey)).intValue();
                key = curKey;
            }
        }
        return result;
    }

    /**
     * Method that returns the calculationID that is used the next time.
     * (read only)
     */
    public int getNextCalculationID() {
        // Does not reserve the id; the next search that increments calculationID will use it.
        return calculationID + 1;
    }

    public int getSearchAlgorithm() {
        return searchAlgorithm;
    }

    public int getSearchCriterion() {
        return searchCriterion;
    }

    /**
     * Checks that no wait between two partial routes exceeds the allowed maximum.
     */
    protected boolean hasValidWaitTimes(KernelRoute route) {
        // The route duration is turned from milliseconds into whole minutes for the lookup key,
        // and the returned minute limit back into milliseconds. Example: a 90-minute route with
        // only the default rule allows gaps up to 1440 minutes, 86,400,000 ms.
        long maxStepDur = getMaxWaitMins((int)(route.getDuration() / 60000)) * 60000L;
        // Compares each part's arrival with the next part's departure; a route with zero or one
        // part has no gaps and passes.
        for (int i = 0; i < route.getPartialRouteCount() - 1; i++) {
            KernelPartialRoute thisPart = route.getPartialRoute(i);
            KernelPartialRoute nextPart = route.getPartialRoute(i + 1);
            if (nextPart.departureStamp - thisPart.arrivalStamp > maxStepDur) {
                return false;
            }
        }

        return true;
    }

    /**
     * Method to query the stop connection dumping functionality.
     */
    public boolean isDumpStopConnections() {
        return dumpStopConnections;
    }

    /**
     * Checks if a route is valid for an arrival time.
     */
    protected boolean isRouteValidForArrival(KernelRoute route, long arrivalTime) {
        // Combines both conditions of the arrival search: arriving no later than arrivalTime and
        // keeping every transfer wait within the limit from getMaxWaitMins.
        if (route.getArrivalStamp() <= arrivalTime && hasValidWaitTimes(route)) {
            return true;
        }
        return false;
    }

    /**
     * Method to query the kernel running state.
     */
    public boolean isRunning() {
        return isRunning;
    }

    public synchronized ArrayList searchDepartures(Odv location, long time, int maxDepartures) throws MobileOfflineJPException {
        // Turns the place into origin stops: a Stop is used directly and a POI contributes all its
        // assigned stops; any other type leaves the array null, which the Stop[] overload answers
        // with an empty list.
        isRunning = true;

        Stop[] originStops = null;
        if (location instanceof Stop) {
            originStops = new Stop[1];
            originStops[0] = (Stop)location;
        } else if (location instanceof POI) {
            POI poi = (POI)location;
            originStops = new Stop[poi.assignedStops.size()];

            for (int i = 0; i < poi.assignedStops.size(); i++) {
                POI.AssignedStop stop = (POI.AssignedStop)poi.assignedStops.elementAt(i);
                originStops[i] = DataManager.getInstance().getStop(stop.stopID);
            }
        }

        ArrayList values = searchDepartures(originStops, time, maxDepartures);
        // The returned list is null when the array search was cancelled between stops.
        isRunning = false;
        return values;
    }

    /**
     * Computes the next departures from the given stop, starting at the given time.
     */
    public synchronized ArrayList searchDepartures(Stop origin, long time, int maxDepartures) throws MobileOfflineJPException {
        // nested is true when called from the Stop[] overload, which already set isRunning; the
        // finally block then leaves the flag for the outer call to clear.
        boolean nested = isRunning;
        isRunning = true;
        calculationID++;
        lastCalculationSummary = "Departures from " + origin.id + " @" + time;

        lastCalculationSummary += ", " + origin.servingLines.length + " serving lines";

        System.out.println("Calculating departures: '" + origin.name + "' (" + origin.id + ") at "
            + DataManager.getInstance().getDate(time) + " "
            + DataManager.getInstance().getTime(time) + " (" + time + ")");
        long timestamp = System.currentTimeMillis();

        try {
            ArrayList result = new ArrayList();
            // Service restrictions are fixed to the start time for the whole scan, even as the
            // time advances below.
            pathEval.setServiceRestrictionsForTime(time);
            boolean loadNextSection = true;
            DataManager dataMgr = DataManager.getInstance();
            int total = 0;

            // repeat minute by minute as long as a departure was added in the last pass
            while (loadNextSection) {
                FirstDepartures.Departure first = null;
                loadNextSection = false;

                // Each pass asks every serving line for its next departure at the current time; a
                // pass that adds nothing ends the scan, which includes the case where the list is
                // full and every new departure is later than its last entry.
                for (int i = 0; i < origin.servingLines.length; i++) {
                    total++;
                    Line line = dataMgr.getLine(origin.servingLines[i]);

                    try {
                        FirstDepartures.Departure next = pathEval.determineNextDeparture(origin, line, time);
                        if (next != null && addDeparture(result, next, maxDepartures)) {
                            if (first == null || first.departureTime > next.departureTime) {
                                first = next;
                            }
                            loadNextSection = true; // we added a ref, continue
                        }
                    } catch (MobileOfflineJPException e) {
                        lastCalculationSummary += e.getMessage();
                    }
                }
                // Example: starting at 10:00, the passes query 10:00, 10:01, 10:02 and so on until
                // a pass adds nothing.
                time += 60 * 1000;
            }
            System.out.println("Inner loops: " + total + " instead of "
                + (origin.servingLines.length * maxDepartures) + ".");
            // Direction texts and notes are filled in only once the final list is known.
            updateDirectionsInDepartures(DataManager.getInstance(), result);
            lastCalculationSummary += ", " + result.size() + " departures found";
            System.out.println("Found " + result.size() + " departures in " + (System.currentTimeMillis() - timestamp) + "ms.");

            return result;
        } catch (Exception ex) {
            // Any other failure is printed, recorded in the summary and rethrown as
            // MobileOfflineJPException; the finally block still runs.
            ex.printStackTrace();
            lastCalculationSummary += ", internal error: " + ex.toString();
            throw new MobileOfflineJPException("Internal kernel error: " + ex.toString());
        } finally {
            if (!nested) isRunning = false;
        }
    }

    /**
     * Merges the per-stop lists into one list sorted by time and capped at maxDepartures; the
     * listener gets the merged list after each stop.
     */
    public synchronized ArrayList searchDepartures(Stop[] origins, long time, int maxDepartures) throws MobileOfflineJPException {
        if (origins == null)
            return new ArrayList();
        isRunning = true;
        // The date is checked once for the start time; the per-stop scans do not recheck it as
        // their time advances.
        int date = DataManager.getInstance().getDate(time);

        if (!DataManager.getInstance().isValidInData(date))
            throw new MobileOfflineJPException("Kernel.Error.DateOutsideValidPeriod");

        ArrayList result = new ArrayList();

        for (int i = 0; i < origins.length; i++) {
            // cancelCalculation clears isRunning, so a cancel between stops makes the method
            // return null instead of a partial list.
            if (!isRunning)
                return null;

            ArrayList array = searchDepartures(origins[i], time, maxDepartures);

            for (int j = 0; j < array.size(); j++) {
                // The return value is not needed: a departure that does not fit simply stays out
                // of the merged list.
                addDeparture(result, (FirstDepartures.Departure)array.get(j), maxDepartures);
            }

            // Copied to a local so a concurrent setListener(null) between the check and the call
            // cannot cause a NullPointerException.
            KernelCalculationListener listener = this.listener;
            if (listener != null) {
                listener.onResultUpdated(calculationID, result);
            }
        }
        isRunning = false;

        return result;
    }

    public synchronized ArrayList searchTrips(Odv origin, Odv destination, long time, int maxResults, boolean skipSearch) throws MobileOfflineJPException {
        // Departure-time form: -1 as the arrival time makes the later steps treat this as a
        // departure search.
        return searchTrips(origin, destination, time, -1, maxResults, skipSearch);
    }

    public synchronized ArrayList searchTrips(Odv origin, Odv destination, long departureTime,
          long arrivalTime, int maxResults, boolean skipSearch) throws MobileOfflineJPException {
        ArrayList routes;
        // A cancellation from an earlier search is forgotten here, before validation.
        isCanceled = false;
        calculationID++;
        long timestamp;

        if (origin == null) {
            System.out.println("Origin not given!");
            return null;
        } else if (destination == null) {
            System.out.println("Destination not given!");
            return null;
        }
        // Validation happens before isRunning is set, so a missing endpoint or a date outside the
        // data leaves the running flag as it was.
        int departureDate = DataManager.getInstance().getDate(departureTime);

        if (departureTime == -1) { // then we have a time of arrival given
            departureDate = DataManager.getInstance().getDate(arrivalTime);
        }

        if (!DataManager.getInstance().isValidInData(departureDate)) {
            throw new MobileOfflineJPException("Kernel.Error.DateOutsideValidPeriod");
        }
        isRunning = true;
        lastCalculationSummary = origin.id + "->" + destination.id + " @" + departureTime;

        System.out.println("Calculating trips: '" + origin.name + "' (" + origin.id + ") -> '"
         + destination.name + "' (" + destination.id + ") at "
         + DataManager.getInstance().getDate(departureTime) + " "
         + DataManager.getInstance().getTime(departureTime) + " (" + departureTime + ")");
        timestamp = System.currentTimeMillis();

        // Service restrictions follow the time the caller gave: the departure time, or the arrival
        // time when one is given.
        if (arrivalTime == -1) {
            pathEval.setServiceRestrictionsForTime(departureTime);
        } else {
            pathEval.setServiceRestrictionsForTime(arrivalTime);
        }

        try {
            // Each branch clears isRunning and returns; only an unknown algorithm value falls
            // through to the throw after the try.
            switch (searchAlgorithm) {
                case SEARCH_ALGORITHM_A_STAR:
                    routes = new ArrayList();
                    searchTripsWithAStar(origin, destination, departureTime, arrivalTime, maxResults, routes);
                    System.out.println("Found " + routes.size() + " trips in " + (System.currentTimeMillis()
                     - timestamp) + "ms.");
                    isRunning = false;

                    return routes;
                case SEARCH_ALGORITHM_LINE_VERTEX:
                    ArrayList routes1 = searchTripsWithLineVertex(origin, destination, departureTime,
                     arrivalTime, maxResults);
                    System.out.println("Found " + routes1.size() + " trips in "
                     + (System.currentTimeMillis() - timestamp) + "ms.");
                    isRunning = false;

                    return routes1;
                case SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX:
                    ArrayList routes2 = searchTripsWithIterativeLineVertex(origin, destination, departureTime,
                     arrivalTime, maxResults, skipSearch);
                    System.out.println("Found " + routes2.size() + " trips in "
                     + (System.currentTimeMillis() - timestamp) + "ms.");
                    isRunning = false;

                    return routes2;
            }
        } catch (MobileOfflineJPException e) {
            // Kernel exceptions pass through unchanged; anything else is wrapped with its message.
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MobileOfflineJPException("Internal kernel error: " + ex.getMessage());
        }

        throw new MobileOfflineJPException("Kernel error: An unknown search algorithm is set.");
    }

    /**
     * Searches trips arriving before the given arrival time, latest arrival first.
     */
    protected ArrayList searchTripsForArrivalWithAStar(Odv origin, Odv destination,
     long arrivalTimeStamp, int maxResults, HashMap stopConnections, ArrayList result) throws MobileOfflineJPException {
                                                 
        // Latest arrival first: each found trip moves the arrival bound one minute before its
        // arrival, so the next round must arrive strictly earlier.
        LeastTimeProblem problem = new LeastTimeProblem(origin, destination, stopConnections, pathEval);
        aStar.setProblem(problem);
        aStar.setMaxDepth(maxSearchDepth);

        // The first departure bound is the walking estimate; the loop below doubles the interval
        // whenever no trip fits.
        long dep_time = estimatedDepTime(arrivalTimeStamp, origin, destination);

        // keeps rounds computed - to save computing time for double routes
        ComputedRoutesCollection computedRoutes = new ComputedRoutesCollection();

        while (true) {
            // computedRoutes is shared across rounds, so probes repeated with the same search time
            // are answered from it.
            KernelRoute trip = findSingleBestTripForArrival(origin, destination, dep_time, arrivalTimeStamp, computedRoutes);

            // Example with the default 360 minutes: an estimated interval of 25 minutes grows to
            // 50, 100, 200 and 400; once it exceeds 360, the next failing round returns the trips
            // found so far.
            if (trip == null) {
                // We don't have a route for the given arrival time, but we can extend the interval
                if (dep_time < arrivalTimeStamp - maxOverrunMinutes 
                        * 60000) {
                  return result;
                } else {
                  long old_interval = arrivalTimeStamp - dep_time;
                  System.out.println("the estimate of " + old_interval / 60000 + 
                          " minutes unsuficient. Doubling it.");
                  dep_time = arrivalTimeStamp - old_interval * 2;
                  continue;
                }
            }
            boolean succ = pathEval.insertOrdered(result, trip, maxResults, false); // collection wasn't changed -- stop
            if (!succ)
                return result;
            System.out.println("new trip found, departure:"
             + DataManager.getInstance().getTime(trip.getDepartureStamp()) + ", arrival:"
             + DataManager.getInstance().getTime(trip.getArrivalStamp()));
            // Notes are added before each callback so the listener sees presentable routes;
            // updateNotesInRoutes skips routes it already prepared.
            if (listener != null) {
                updateNotesInRoutes(DataManager.getInstance(), result); // add notes before new result is fired
                listener.onResultUpdated(calculationID, result);
            }
            arrivalTimeStamp = trip.getArrivalStamp() - 60 * 1000; // prepare for calc of next trip
            dep_time = estimatedDepTime(arrivalTimeStamp, origin, destination); // one minute short of old
            // arrival stamp, dep time needs to
            // be recomputed as well
        }
    }

    /**
     * Searches trips departing after the given departure time, earliest departure first.
     */
    protected ArrayList searchTripsForDepartureWithAStar(Odv origin, Odv destination,
     long departureTimeStamp, int maxResults, HashMap stopConnections, ArrayList result) throws MobileOfflineJPException {
        // Earliest departure first: each trip moves the next search time one minute past its
        // departure.
        LeastTimeProblem problem = new LeastTimeProblem(origin, destination, stopConnections, pathEval);
        aStar.setProblem(problem);
        aStar.setMaxDepth(maxSearchDepth);

        long searchTimeStamp = departureTimeStamp;
        boolean succ = true;
        // Stays at Long.MAX_VALUE until a trip departs more than maxOverrunMinutes after the
        // requested time; that trip's arrival then becomes the cap, and the first later trip
        // arriving after it ends the loop.
        long latestArrivalStamp = Long.MAX_VALUE; // don't return routes arriving later than this

        while (succ) {
            // A cancel shows up as null rather than as the partial list.
            if (!isRunning)
                return null;
            KernelRoute trip = null;

            problem.setSearchTime(searchTimeStamp);
            INode[] initNodes = problem.getInitialNodes();

            try {
                System.out.println("AStar::search is running: " + isRunning);
                long time0 = System.currentTimeMillis();
                INode topNode = aStar.search(initNodes);
                System.out.println("AStar::search took: " + (System.currentTimeMillis() - time0));

                // A search with no solution ends the loop and returns what was collected.
                if (topNode != null) {
                    trip = problem.generateRoute(topNode);
                } else
                    return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception stops the loop after this pass; trip stays null, so nothing is
                // added.
                succ = false;
            }

            if (trip != null) {
                pathEval.compress(trip);

                if (trip.getArrivalStamp() <= latestArrivalStamp) {
                    // A trip with too long a wait is not inserted, but the search time still
                    // advances past it.
                    if (hasValidWaitTimes(trip)) {
                        succ = pathEval.insertOrdered(result, trip, maxResults, true);
                        if (!succ)
                            break;
                        if (listener != null) {
                            updateNotesInRoutes(DataManager.getInstance(), result); // add notes before new result is fired
                            listener.onResultUpdated(calculationID, result);
                        }
                    }

                    // Example: requested at 08:00 with 360 minutes, the first trip departing after
                    // 14:00 fixes its arrival as the cap; the MAX_VALUE test lets only that first
                    // trip set it.
                    if (trip.getDepartureStamp() > departureTimeStamp + maxOverrunMinutes
                     * 60000 && latestArrivalStamp == Long.MAX_VALUE) {
                        latestArrivalStamp = trip.getArrivalStamp();
                    }
                    searchTimeStamp = trip.getDepartureStamp() + 60 * 1000; // prepare next search time
                } else
                    break;
            }
        }

        return result;
    }

    protected ArrayList searchTripsWithAStar(Odv origin, Odv destination, long departureTimeStamp,
     long arrivalTimeStamp, int maxResults, ArrayList routes) throws MobileOfflineJPException {
        // Used for the plain A* algorithm: passes null as the stop-connection map, then sorts the
        // collected routes and adds their notes.
        isRunning = true;
        searchTripsWithAStar(origin, destination, departureTimeStamp, arrivalTimeStamp, maxResults, null, routes);
        routes = pathEval.sortByDepartureTime(routes);
        updateNotesInRoutes(DataManager.getInstance(), routes);
        isRunning = false;
        return routes;
    }

    /**
     * Searches trips with A*, either for a departure time or, if the departure
     * time is negative, for an arrival time.
     */
    protected ArrayList searchTripsWithAStar(Odv origin, Odv destination,
     long departureTimeStamp, long arrivalTimeStamp, int maxResults, HashMap stopConnections, ArrayList result)
            throws MobileOfflineJPException {

        // Identity comparison: two different objects for the same place pass this check.
        if (origin == destination) {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }

        if (departureTimeStamp < 0) { // we have to start the search differently
                                      // - when searching for
            // arrival...
            result = searchTripsForArrivalWithAStar(origin, destination, arrivalTimeStamp,
             maxResults, stopConnections, result);
        } else {
            result = searchTripsForDepartureWithAStar(origin, destination, departureTimeStamp,
             maxResults, stopConnections, result);
        }

        return result;
    }

    /**
     * Searches trips by repeatedly widening the line vertex search and running
     * A* on the stop connections collected so far.
     */
    protected ArrayList searchTripsWithIterativeLineVertex(Odv origin, Odv destination,
     long departureTimeStamp, long arrivalTimeStamp, int maxResults, boolean onlyAStar)
     throws MobileOfflineJPException {
        if (origin == destination) {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }

        int maxPathAlternativeDepth = getMaxAlternativeDepth();
        lineVertexSearch.setMaxSearchDepth(maxSearchDepth);

        // A departure search looks maxOverrunMinutes ahead of the departure; otherwise the window
        // opens maxOverrunMinutes before the arrival and has no upper end. A departure time of
        // exactly 0 also takes the arrival branch here, while searchTripsWithAStar tests for a
        // negative value.
        if (departureTimeStamp > 0)
            lineVertexSearch.setTimeWindow(departureTimeStamp, departureTimeStamp + maxOverrunMinutes 
                    * 60000);
        else
            lineVertexSearch.setTimeWindow(arrivalTimeStamp - maxOverrunMinutes 
                    * 60000, Long.MAX_VALUE);
        ArrayList result = new ArrayList();
        ArrayList routes = new ArrayList();

        // A full search starts a new map in the field, so connections accumulate across the depths
        // of this call and remain for a later skipSearch call.
        if (!onlyAStar) {
            stopConnections = new HashMap();
        } else { // We don't want to do parts one and two if we are only
                 // interested in the last part (looking for more trips)
            maxPathAlternativeDepth = 1;
        }
        long timeStamp1 = System.currentTimeMillis();
        int pathAlternativeDepth = 0;

        // Runs depths 0 through maxPathAlternativeDepth inclusive, so skipSearch, which sets the
        // limit to 1, still runs A* twice on the same map.
        while (pathAlternativeDepth <= maxPathAlternativeDepth) {
            if (isCanceled)
                return result;

            boolean connectionsAdded;
            if (!onlyAStar) {
                // 1. generate alternative paths
                lineVertexSearch.setMaxPathAlternativeDepth(pathAlternativeDepth);

                System.out.println((pathAlternativeDepth + 1)
                 + ": part 1 --------------------------------------------" + isCanceled);
                if (isCanceled)
                    return result;
                long timeStamp2 = System.currentTimeMillis();

                // routes is reused across depths; the last argument is true only on the first
                // pass.
                lineVertexSearch.search(origin, destination, routes, (pathAlternativeDepth == 0));
                lastCalculationSummary += ", " + routes.size() + " paths";
                System.out.println(routes.size() + " paths found.");

                System.out.println((pathAlternativeDepth + 1) + ": part 1 took "
                 + (System.currentTimeMillis() - timeStamp2) + " ms");

                // 2. parse gen paths into stopConnections
                if (dumpLineVertex)
                    dumpLineVertex(routes, origin, destination);

                System.out.println((pathAlternativeDepth + 1)
                 + ": part 2 --------------------------------------------" + isCanceled);
                if (isCanceled)
                    return result;
                timeStamp2 = System.currentTimeMillis();

                // A* runs in part 3 only if this pass added connections, so a deeper pass that
                // finds nothing new skips the search.
                connectionsAdded = lineVertexSearch.addStopConnectionsFromPaths(routes, stopConnections);
                lastCalculationSummary += ", " + stopConnections.size() + " stopConnections";

                System.out.println("Using " + stopConnections.size() + " stop connections...");

                if (dumpStopConnections)
                    dumpStopConnections(stopConnections, origin, destination, pathAlternativeDepth);

                System.out.println((pathAlternativeDepth + 1) + ": part 2 took "
                 + (System.currentTimeMillis() - timeStamp2) + " ms");
            } else {
                System.out.println("Skipping parts 1 and 2.");
                connectionsAdded = false;
            }

            // 3. search in prepared Vertex (AStar)
            System.out.println((pathAlternativeDepth + 1)
             + ": part 3 --------------------------------------------" + isCanceled);
            if (isCanceled)
                return result;

            long timeStamp2 = System.currentTimeMillis();

            if (connectionsAdded || onlyAStar) {

                // use the stop connections generated before.
                searchTripsWithAStar(origin, destination, departureTimeStamp, arrivalTimeStamp,
                 maxResults, stopConnections, result);
                // The A* call fills result in place, so trips from earlier depths stay in the list
                // and new ones are inserted among them.
                lastCalculationSummary += ", " + result.size() + " trips found";
                result = pathEval.sortByDepartureTime(result);
                updateNotesInRoutes(DataManager.getInstance(), result); // add notes
                                                                        // before new
                                                                        // results are
                                                                        // fired
                System.out.println((pathAlternativeDepth + 1) + ": part 3 took "
                 + (System.currentTimeMillis() - timeStamp2) + " ms");

                KernelCalculationListener listener = this.listener;
                // Intermediate results go to onIterationResult only for depths below the maximum;
                // the final list reaches the caller as the return value.
                if (listener != null && pathAlternativeDepth < maxPathAlternativeDepth) {
                    listener.onIterationResult(calculationID, result);
                }
            }
            pathAlternativeDepth++;
        }
        // Timing is added only on normal completion; a cancelled search returns early without it.
        accumulatedCalcTime += System.currentTimeMillis() - timeStamp1;
        System.out.println("AccumulatedCalcTime=" + accumulatedCalcTime);
        return result;
    }

    /**
     * Searches trips with a single line vertex search followed by A* on the
     * resulting stop connections.
     */
    protected ArrayList searchTripsWithLineVertex(Odv origin, Odv destination, long departureTimeStamp,
     long arrivalTimeStamp, int maxResults) throws MobileOfflineJPException {
        if (origin == destination) {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }

        // use line vertex to gather all possible lines and transfer
        // possibilities.
        lineVertexSearch.setMaxSearchDepth(maxSearchDepth);
        // The full alternative depth is used in one pass, instead of the depth-by-depth loop of
        // the iterative variant.
        lineVertexSearch.setMaxPathAlternativeDepth(getMaxAlternativeDepth());

        ArrayList result = new ArrayList();
        ArrayList routes = new ArrayList();

        long timeStamp1 = System.currentTimeMillis();

        // Here zero counts as a departure time.
        if (departureTimeStamp >= 0)
            lineVertexSearch.setTimeWindow(departureTimeStamp, departureTimeStamp + maxOverrunMinutes 
                    * 60000);
        else {
            // if we search for an arrival time the lower limit is taken
            // from the current system time.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(new Date(arrivalTimeStamp));
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Calendar gmCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Date gmDate = gmCal.getTime();
            long gmTime = gmDate.getTime();
            lineVertexSearch.setTimeWindow(gmTime, Long.MAX_VALUE);
        }

        // 1. generate possible stop pairs
        System.out.println("Part 1 --------------------------------");
        long timeStamp2 = System.currentTimeMillis();

        lineVertexSearch.search(origin, destination, routes, true);
        lastCalculationSummary += ", " + routes.size() + " paths";
        System.out.println(routes.size() + " paths found.");

        System.out.println("Part 1 took " + (System.currentTimeMillis() - timeStamp2)
         + " msec --------------------------------");

        // 2. for every generated stop pair: create a stop connection
        System.out.println("Part 2 --------------------------------");
        timeStamp2 = System.currentTimeMillis();

        // The map is local, so the stopConnections field kept by the iterative search is neither
        // read nor replaced by this algorithm.
        HashMap stopConnections = new HashMap();
        lineVertexSearch.addStopConnectionsFromPaths(routes, stopConnections);
        lastCalculationSummary += ", " + stopConnections.size() + " stopConnections";
        System.out.println(stopConnections.size() + " stop connections used.");

        // The iteration value 99 only tags the dump file name as coming from this single-pass
        // search.
        if (dumpStopConnections)
            dumpStopConnections(stopConnections, origin, destination, 99);

        System.out.println("Part 2 took " + (System.currentTimeMillis() - timeStamp2)
         + " msec --------------------------------");

        System.out.println("Part 3 --------------------------------");
        timeStamp2 = System.currentTimeMillis();

        // use the stop connections generated before.
        searchTripsWithAStar(origin, destination, departureTimeStamp, arrivalTimeStamp, maxResults, stopConnections, result);
        // result has been filled in place by the A* call before its size is recorded.
        lastCalculationSummary += ", " + result.size() + " trips found";
        result = pathEval.sortByDepartureTime(result);
        updateNotesInRoutes(DataManager.getInstance(), result); // add notes

        System.out.println("Part 3 took " + (System.currentTimeMillis() - timeStamp2)
         + " msec --------------------------------");
        accumulatedCalcTime += System.currentTimeMillis() - timeStamp1;

        return result;
    }

    /**
     * Utility method; sets the path to kernel dump directory.
     */
    public synchronized void setDumpDirectory(String value) {
        dumpDirectory = value;
    }

    /**
     * Method to set the setDumpLineVertex flag.
     */
    public synchronized void setDumpLineVertex(boolean value) {
        dumpLineVertex = value;
    }

    /**
     * Method to set the stop connection dumping functionality.
     */
    public synchronized void setDumpStopConnections(boolean dump) {
        dumpStopConnections = dump;
    }

    /**
     * Sets the list of Mots to exclude from routing
     */
    public synchronized void setExcludedMots(ArrayList value) {
        // Forwarded to the shared evaluator, so it applies to every search that uses it.
        pathEval.setExcludedMots(value);
    }

    /**
     * Method to attach a listener to the kernel. If a listener is attached to
     * the kernel it is notified whenever new journeys are computed and added to
     * the results.
     */
    public void setListener(KernelCalculationListener listener) {
        // Plain assignment without synchronization; some call sites copy the field to a local
        // before use.
        this.listener = listener;
    }

    /**
     * Method to set the maximum path alternative depth.
     */
    public void setMaxAlternativeDepth(int value) {
        maxAlternativeDepth = value;
    }

    public synchronized void setMaxJourneyRunTime(int value) {
        // Forwarded to the shared evaluator used by the trip searches.
        pathEval.setMaxJourneyRunTime(value);
    }

    /**
     * Method to set max overrun minmutes.
     */
    public void setMaxOverrunMinutes(int value) {
        maxOverrunMinutes = value;
    }

    /**
     * Method to set the maximum search algorithm depth.
     */
    public synchronized void setMaxSearchDepth(int value) {
        maxSearchDepth = value;
    }

    /**
     * Function to store the maximum traversable time for a possible walking time
     * between two journeys.
     */
    public void setMaxWaitMins(int waitMins, int total) {
        // A second call with the same total replaces the earlier limit. Example:
        // setMaxWaitMins(30, 120) lets routes whose duration key is at most 120 wait at most 30
        // minutes, while longer ones fall back to the default of 1440.
        maxWaitMins.put(new Integer(total), new Integer(waitMins));
    }

    /**
     * Sets the search algorithm to use for generating trips.
     */
    public void setSearchAlgorithm(int value) {
        // Not validated; an unknown value is only detected when searchTrips runs.
        searchAlgorithm = value;
    }

    /**
     * Sets the search criterion.
     */
    public synchronized void setSearchCriterion(int value) {
        searchCriterion = value;
    }

    /**
     * Set the walking speed of the user.
     */
    public synchronized void setWalkSpeed(int value) {
        // Forwarded to the shared evaluator that the searches use.
        pathEval.setWalkSpeed(value);
    }

    /**
     * Sets the directionTowards description for each of the Departure entries
     * in the list.
     */
    protected void updateDirectionsInDepartures(DataManager dataMgr, ArrayList deps) {
        // Each departure gets its notes, then a direction text: the direction's description, or
        // the name of its last stop when that is missing or empty and lastStopID is not -1;
        // otherwise the text stays null or empty.
        for (int i = 0; i < deps.size(); i++) {
            FirstDepartures.Departure dep = (FirstDepartures.Departure)deps.get(i);
            dep.gatherNotes(dataMgr);
            Direction dir = dataMgr.getDirection(dep.directionID);
            dep.directionTowardsText = (dir != null ? dir.description : null);
            if (dep.directionTowardsText == null || dep.directionTowardsText.length() == 0) {
                if (dep.lastStopID != -1) {
                    Stop stop = dataMgr.getStop(dep.lastStopID);
                    if (stop != null) {
                        dep.directionTowardsText = stop.name;
                    }
                }
            }
        }
    }

    /**
     * Method to post process the result set.
     * Adds information, removes information.
     */
    protected void updateNotesInRoutes(DataManager dataMgr, ArrayList result) {
        for (int i = 0; i < result.size(); i++) {
            KernelRoute trip = (KernelRoute)result.get(i);
            // The ready flag makes the method act once per route, so calling it before every
            // listener callback does not gather information or merge parts twice.
            if (!trip.isReadyForPresentation()) {
                // add information
                for (int j = 0; j < trip.getPartialRouteCount(); j++) {
                    KernelPartialRoute part = trip.getPartialRoute(j);
                    part.gatherAdditionalInformation(dataMgr);
                }
                // remove stuff: merge the parts around mot types 80 and 81 into the previous part
                for (int j = 1; j < trip.getPartialRouteCount() - 1; j++) {
                    KernelPartialRoute curPart = trip.getPartialRoute(j);
                    if (curPart.line != null && curPart.line.motType == 80) {
                        KernelPartialRoute prevPart = trip.getPartialRoute(j - 1);
                        KernelPartialRoute nextPart = trip.getPartialRoute(j + 1);
                        String dest = nextPart.getDirectionTowardsText();
                        prevPart.setDirectionTowardsText(dest);
                        prevPart.destination = nextPart.destination;
                        prevPart.arrivalStamp = nextPart.arrivalStamp;
                        trip.removePartialRoute(j + 1);
                        trip.removePartialRoute(j);
                    }
                    if (curPart.line != null && curPart.line.motType == 81) {
                        KernelPartialRoute prevPart = trip.getPartialRoute(j - 1);
                        KernelPartialRoute nextPart = trip.getPartialRoute(j + 1);
                        prevPart.destination = nextPart.destination;
                        prevPart.arrivalStamp = nextPart.arrivalStamp;
                        trip.removePartialRoute(j + 1);
                        trip.removePartialRoute(j);
                    }
                }
                trip.setReadyForPresentation(true);
            }
        }
    }
}
