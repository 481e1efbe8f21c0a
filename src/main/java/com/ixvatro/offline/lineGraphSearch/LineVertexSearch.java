/*
 * Finds line-based routes between two places by a breadth-first search over a line graph, where
 * each PathElement is one line ridden from a set of interchange stops and links back to the
 * previous element through predecessor. search turns origin and destination into stop lists and
 * runs searchPaths for each stop pair; searchPaths seeds origOpen with the origin's serving lines,
 * then alternates expandFromOrigin, which grows one depth layer through getSuccessors, with
 * generateResults, which picks elements whose line reaches the destination within the time window.
 * Successors are filtered by black- and whitelists, repeated lines or stops, service restrictions
 * and isTripPossible, whose answers are cached per time window. setTimeWindow supplies the times
 * the trip checks use and clears the time-dependent caches. addStopConnectionsFromPaths turns
 * finished paths into a StopConnection map, and trace builds a path from a given stop and line
 * sequence.
 */
package com.ixvatro.offline.lineGraphSearch;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.pathRanking.PathEvaluator;
import com.ixvatro.offline.util.ReusablePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class LineVertexSearch {

	/**
	 * Upper bound on the open list: it sizes the fixed pool, and expandFromOrigin, getSuccessors
	 * and searchPaths each stop growing the search once origOpen holds more elements than this.
	 */
	public static final int MAX_PATHS = 25000;
	
	/**
	 * Millisecond accumulators for each successor filter; search zeroes them only when reset is
	 * true and prints them at the end.
	 */
	private long calcTimeAlreadyUsedCheck;
	
	private long calcTimeTripPossibleCheck;

	private long calcTimeSRCheck = 0;
	
	private long calcTimeWhitelist = 0;
	
	/**
	 * Start of the time window handed to getNextTrip; latestTime is the last departure time a trip
	 * may have to count as possible.
	 */
	private long calculationTime = 0;
	/**
	 * Line IDs as Short objects, built in searchPaths from the destination stop and its assigned
	 * stops; also serves as the whitelist for the final depth layers.
	 */
	private ArrayList destinationServingLines;
	private AssignedStop destinationAssignedStops;
	private Stop[] destinationStops;
	/**
	 * Loop flag for searchPaths; set when the search must stop expanding.
	 */
	private boolean done;
	/**
	 * Wall-clock milliseconds taken by the most recent searchPaths call.
	 */
	public long executionTime;
	private long latestTime;
	/**
	 * Date values derived from calculationTime in setTimeWindow; tomorrow is today plus one day as
	 * computed by DataManager.
	 */
	private int today;
	private int tomorrow;

	/**
	 * Maps "from:line:to" keys to Boolean results of isConnectionPossible, holding at most 500
	 * entries; its answers do not depend on the time window, and setTimeWindow leaves it alone.
	 */
	private final LastAccessRestrictedHashtable connectionPossibleCache = new LastAccessRestrictedHashtable(500);	
	private final DataManager dataMgr = DataManager.getInstance();
	
	/**
	 * First departures per line, keyed by Short line ID, fetched once from pathEval; both caches
	 * are cleared only by a resetting search.
	 */
	private final HashMap firstDeparturesForTodayCache = new HashMap();

	private final HashMap firstDeparturesForTomorrowCache = new HashMap();

	/**
	 * volatile so that a cancelCalculation call from another thread becomes visible to the running
	 * searchPaths loop.
	 */
	private volatile boolean isRunning;

	/**
	 * Statistics for one search: getSuccessors increments these and search prints them; a
	 * resetting search sets them back to zero.
	 */
	private int interchangesConsideredCount;
	private int interchangesDiscardedDueToNotServingDestination;
	private int interchangesDiscardedDueToLineOrStopAlreadyUsed;
	private int interchangesDiscardedDueToSR;
	private int interchangesDiscardedDueToTripNotPossible;
	private int interchangesUsedCount;

	private AssignedStop originAssignedStops;
	private ArrayList originServingLines;
	private Stop[] originStops;

	/**
	 * Number of depth layers expanded after the first layer that produced results; with 0 and a
	 * direct line found at the seeds, searchPaths expands nothing.
	 */
	private int maxPathAlternativeDepth = 1;
	private int maxSearchDepth = 4;

	/**
	 * Index of the next element of origOpen to expand; elements before it are already expanded, so
	 * origOpen acts as a queue that is never drained.
	 */
	private int origIndex = 0;

	/**
	 * Every path element found so far, in the order found; new successors are appended at the end
	 * while origIndex walks forward.
	 */
	private final Vector origOpen = new Vector();

	/**
	 * Only created when useFixedPoolSize is set; otherwise elements are plain allocations.
	 */
	private ReusablePool pathElementPool = null;

	private PathEvaluator pathEval = null;

	/**
	 * Depth at which results first appeared; Integer.MAX_VALUE - 100 marks that none have appeared
	 * yet in the current search.
	 */
	private int resultDepth = -1;

	/**
	 * Service-restriction validity per Short restriction ID, cleared by setTimeWindow because the
	 * answer depends on the day lists from pathEval.
	 */
	private final HashMap srValidForThisCalculation = new HashMap();

	/**
	 * Maps "from:line:to" keys to Boolean trip results for the current time window, at most 1000
	 * entries; setTimeWindow clears it.
	 */
	private final LastAccessRestrictedHashtable tripPossibleCache = new LastAccessRestrictedHashtable(1000);

	/**
	 * Static, so the hit and miss counts add up across all instances and searches; nothing here
	 * resets them.
	 */
	public static int TRIP_POSSIBLE_HIT;
	public static int TRIP_POSSIBLE_MISS;

	private boolean useFixedPoolSize;

	/**
	 * With a fixed pool, MAX_PATHS slots are handed to ReusablePool up front; a
	 * ReusablePoolException is printed and construction still completes.
	 */
	public LineVertexSearch(final PathEvaluator pathEval, boolean useFixedPoolSize) {
		this.pathEval = pathEval;
		this.useFixedPoolSize = useFixedPoolSize;
		if (useFixedPoolSize) {
			try {
				PathElement[] elements = new PathElement[MAX_PATHS];
				pathElementPool = new ReusablePool(elements, "org.mdv.mobile.offline.lineGraphSearch.PathElement");
			} catch (ReusablePool.ReusablePoolException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends each serving line of the stop as a Short unless already present, comparing by value;
	 * e.g. lines {5, 7, 5} added to [7] give [7, 5]. The built string is only used for the log
	 * line.
	 */
	protected void addServingLinesToList(final Stop stop, final ArrayList lineIDs) {
		String interchangeLines = "";
		for (int j = 0; j < stop.servingLines.length; j++) {
			if (!lineIDs.contains(new Short(stop.servingLines[j]))) {
				lineIDs.add(new Short(stop.servingLines[j]));
			}
			interchangeLines += " ";
			interchangeLines += stop.servingLines[j];
		}
		System.out.println(stop.name + " has serving lines: " + interchangeLines);
	}

	public boolean addStopConnectionsFromPaths(final ArrayList resultPaths,
											   final HashMap connections) {
		boolean added = false;
		// For all paths
		for (int i = 0; i < resultPaths.size(); i++) {
			final PathElement pathToAdd = (PathElement) resultPaths.get(i);

			PathElement pathToAdd_forward = pathToAdd;
			PathElement pathToAdd_reversed = pathToAdd_forward.predecessor;

			while (pathToAdd_reversed != null) {
				final boolean success = insertConnection(connections, pathToAdd_reversed.interchangeStops, pathToAdd_reversed.lineID,
						pathToAdd_forward.interchangeStops);
				if (success) {
					added = true;
				}

				pathToAdd_forward = pathToAdd_reversed;
				pathToAdd_reversed = pathToAdd_forward.predecessor;
			}
		}

		return added;
	}

	/**
	 * 
	 * @param connections
	 * @param fromStopID
	 * @param lineID
	 * @param toStopID
	 * @return true if StopConnection gets extended, false if interchange not
	 *         added because it already exists
	 */
	protected boolean addToStopConnection(final HashMap connections, final int fromStopID,
			final short lineID, final int toStopID) {
		// Finds the StopConnection for fromStopID or creates and registers an empty one at once,
		// so the map gains an entry even before the duplicate check.
		StopConnection sc = null;
	    
		final Integer fromStopID_Int = new Integer(fromStopID);
		
		if (connections.containsKey(fromStopID_Int)) {
			sc = (StopConnection) connections.get(fromStopID_Int);
		} else {
			sc = new StopConnection();
			sc.sourceStopID = fromStopID;
			sc.interchanges = new StopConnection.Interchange[0];
			connections.put(fromStopID_Int, sc);
		}

		// An interchange counts as a duplicate only when both target stop and line match.
		for (int i = 0; i < sc.interchanges.length; i++) {
			if (sc.interchanges[i].stopID == toStopID
					&& sc.interchanges[i].lineID == lineID) {
				return false;
			}
		}

		// The array grows by exactly one slot per added interchange, copying all existing entries
		// each time.
		final StopConnection.Interchange[] ch = new StopConnection.Interchange[sc.interchanges.length + 1];
		System.arraycopy(sc.interchanges, 0, ch, 0, sc.interchanges.length);
		sc.interchanges = ch;
		sc.interchanges[sc.interchanges.length - 1] = sc.new Interchange();
		sc.interchanges[sc.interchanges.length - 1].lineID = lineID;
		sc.interchanges[sc.interchanges.length - 1].stopID = toStopID;

		return true;
	}

	/**
	 * Matches only when the same interchangeStops list object and the same line are present, since
	 * the lists are compared with == rather than by content.
	 */
	protected void addToSuccessorList(final PathElement successor, final ArrayList successors) {
		for (int i = 0; i < successors.size(); i++) {
			final PathElement c = (PathElement) successors.get(i);
			// Verify if successor not already in successors:
			if (c.interchangeStops == successor.interchangeStops
					&& c.lineID == successor.lineID) {
				return;
			}
		}
		successors.add(successor);
	}

	public void cancelCalculation() {
		System.out.println("LineVertexSearch::cancelCalculation");
		// searchPaths reads this only after finishing a whole depth layer, so the layer in
		// progress still completes.
		isRunning = false;
	}
	
	/**
	 * Takes an element from the pool when a fixed pool size is used, otherwise allocates a new
	 * one.
	 */
	protected PathElement createPathElement() throws ReusablePool.ReusablePoolException {
		if (useFixedPoolSize) {
			return (PathElement) pathElementPool.acquireReusable();
		} else {
			return new PathElement();
		}
	}

	protected PathElement createPathElement(final short lineID, final int interchangeStopID)
			throws ReusablePool.ReusablePoolException {
		// Pooled elements get their line and stop set here; the non-pooled path lets the
		// PathElement constructor do it.
		if (useFixedPoolSize) {
			final PathElement newPath = (PathElement) pathElementPool.acquireReusable();
			newPath.lineID = lineID;
			newPath.interchangeStops.add(new Integer(interchangeStopID));
			return newPath;
		} else {
			return new PathElement(lineID, interchangeStopID);
		}
	}
	
	protected PathElement createPathFromInterchange(PathElement pathElement, LineConnection.Interchange ichg)
			throws ReusablePool.ReusablePoolException {
		PathElement ps;
		if (ichg.fromStopID != ichg.toStopID) { // Different stops: insert a footpath
			PathElement m1 = createPathElement();
			m1.lineID = Line.LINE_ID_FOOTPATH;
			m1.interchangeStops.add(new Integer(ichg.fromStopID));
			m1.interchangeTime = ichg.interchangeTime;
			m1.predecessor = pathElement;
			
			PathElement m2 = createPathElement();
			m2.lineID = ichg.targetLineID;
			m2.interchangeStops.add(new Integer(ichg.toStopID));
			m2.predecessor = m1;
			ps = m2;
		} else {
			PathElement m = createPathElement();
			m.lineID = ichg.targetLineID;
			m.interchangeStops.add(new Integer(ichg.toStopID));
			m.predecessor = pathElement;
			ps = m;
		}
		return ps;
	}

	/**
	 * Expands all PathElements of the origOpen list that have the depth of the
	 * element at origIndex.
	 * 
	 * @return Depth of the expanded PathElements
	 */	
	protected int expandFromOrigin(final Odv originOdv, final Odv destinationOdv,
			final ArrayList whitelist, final ArrayList blacklist) {
		// Requires origIndex < origOpen.size(), since elementAt throws otherwise; searchPaths
		// ensures this through its done checks. Expands consecutive elements from origIndex for as
		// long as their getDepth equals that of the first one, stopping at the first element with
		// a different depth.
		int depth = ((PathElement) origOpen.elementAt(origIndex)).getDepth();
		int currentDepth = depth;
		while (currentDepth == depth && origIndex < origOpen.size()) {
			// Get current depth of successors:
			final PathElement pathElement = (PathElement) origOpen.elementAt(origIndex);
			currentDepth = pathElement.getDepth();
			if (currentDepth == depth) {
				getSuccessors(pathElement, origOpen, whitelist, blacklist);
				origIndex++;
				// Growth beyond MAX_PATHS returns immediately; currentDepth equals depth here, so
				// the caller sees the same depth either way.
				if (origOpen.size() > MAX_PATHS) {
					System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
					return currentDepth;
				}
			}
		}
		return depth;
	}

	/**
	 * Rebuilds resultPaths from scratch over all of origOpen, not just the latest layer. For each
	 * element whose line serves the destination side, it picks the destination stop that line
	 * reaches and, if a trip is possible from any of the element's stops, appends a tail element
	 * holding that stop with the element as predecessor.
	 */
	protected void generateResults(final ArrayList resultPaths, final ArrayList destServingLines,
								   final AssignedStop destStops, final Stop destination) {
		resultPaths.clear();

		for (int i = 0; i < origOpen.size(); i++) {
			final PathElement pathElement = (PathElement) origOpen.elementAt(i);
			// Add to result, if line serves destination AND destination is on the same
			// interchange platform or within the assigned stops:
			if (destServingLines.contains(new Short(pathElement.lineID))) {
				final int toStopID = getFirstStopServedByLine(destStops, pathElement.lineID, destination);
				if (isTripPossible(pathElement.interchangeStops, pathElement.lineID, toStopID)) {
					final PathElement newPathElement = new PathElement();
					newPathElement.interchangeStops.add(new Integer(toStopID));
					newPathElement.predecessor = pathElement;
	
					if (!resultPaths.contains(newPathElement)) {
						resultPaths.add(newPathElement);
					}
				}
			}
		}
	}	

	/**
	 * A Stop yields itself, a POI yields its assigned stops looked up through DataManager, and any
	 * other Odv yields null; a POI with no assigned stops gives an empty array, so search runs no
	 * pair.
	 */
	protected Stop[] getAllStops(final Odv odv) {
		Stop[] allStops;
		if (odv instanceof Stop) {
			allStops = new Stop[] { (Stop) odv };
		} else if (odv instanceof POI) {
			final POI poi = (POI) odv;
			allStops = new Stop[poi.assignedStops.size()];
			for (int i = 0; i < poi.assignedStops.size(); i++) {
				final POI.AssignedStop assignedStop = (POI.AssignedStop) poi.assignedStops.elementAt(i);
				allStops[i] = DataManager.getInstance().getStop(assignedStop.stopID);
			}
		} else {
			allStops = null;
		}
		return allStops;
	}
	
	protected ArrayList getFirstDeparturesForToday(final short lineID) {
		final Short shrtLineID = new Short(lineID);
		ArrayList firstDepartures_today;
		// containsKey rather than a null test, so whatever pathEval returns for a line, null
		// included, is fetched only once per search.
		if (!firstDeparturesForTodayCache.containsKey(shrtLineID)) {
			firstDepartures_today = pathEval.getFirstDeparturesForToday(lineID);
			firstDeparturesForTodayCache.put(shrtLineID, firstDepartures_today);
		} else {
			firstDepartures_today = ((ArrayList) firstDeparturesForTodayCache.get(shrtLineID));
		}
		return firstDepartures_today;
	}	

	protected ArrayList getFirstDeparturesForTomorrow(final short lineID) {
		final Short shrtLineID = new Short(lineID);
		ArrayList firstDepartures_tomorrow;
		if (!firstDeparturesForTomorrowCache.containsKey(shrtLineID)) {
			firstDepartures_tomorrow = pathEval.getFirstDeparturesForTomorrow(lineID);
			firstDeparturesForTomorrowCache.put(shrtLineID, firstDepartures_tomorrow);
		} else {
			firstDepartures_tomorrow = ((ArrayList) firstDeparturesForTomorrowCache.get(shrtLineID));
		}
		return firstDepartures_tomorrow;
	}

	/**
	 * Without an assigned-stop record the given stop's id is returned unchecked. Otherwise the
	 * record's main stop is tried first, then each assigned stop in order, returning the first
	 * that lists lineID, or -1 if none does. searchPaths uses this for the origin side and
	 * generateResults for the destination side.
	 */
	protected int getFirstStopServedByLine(final AssignedStop originAssignedStops, final short lineID,
			final Stop interchangeStop) {
		// Optimization:
		if (originAssignedStops == null) {
			return interchangeStop.id;
		}
		final Stop elmntStop = dataMgr.getStop(originAssignedStops.stopID);
		for (int k = 0; k < elmntStop.servingLines.length; k++) {
			if (elmntStop.servingLines[k] == lineID) {
				return elmntStop.id;
			}
		}
		for (int k = 0; k < originAssignedStops.assignedStops.length; k++) {
			Stop as = dataMgr.getStop(originAssignedStops.assignedStops[k]);
			for (int j = 0; j < as.servingLines.length; j++) {
				if (as.servingLines[j] == lineID) {
					return as.id;
				}
			}
		}
		return -1;
	}

	public int getMaxPathAlternativeDepth() {
		return maxPathAlternativeDepth;
	}

	public int getMaxSearchDepth() {
		return maxSearchDepth;
	}

	/**
	 * 
	 * @param pathElement
	 * @param successors
	 * @param whitelist -
	 *            ArrayList of acceptable lineIDs only
	 * @param blacklist -
	 *            ArrayList of lineIDs not to be considered only
	 * @return true if there are successors
	 */
	public boolean getSuccessors(final PathElement pathElement, final Vector successors,
			final ArrayList whitelist, final ArrayList blacklist) {
		// Expands pathElement by every interchange of its line that survives the filters, keeping
		// one successor per target line: a later interchange to an already used target line only
		// adds its to-stop to that successor. Any exception is printed and the successors
		// collected up to that point are still appended.
		LineConnection.Interchange[] connections = null;
		final HashMap foundSuccessorsMap = new HashMap();
		boolean foundSuccessors = false;
		try {			
			connections = dataMgr.getLineConnections(pathElement.lineID);
	
			foundSuccessors = false;
			for (int i = 0; i < connections.length; i++) {
				final LineConnection.Interchange ichg = connections[i];
				if (ichg != null) {
					interchangesConsideredCount++;
					
					final Short targetLineID_Short = new Short(ichg.targetLineID);
					// Blacklisted targets are skipped without touching any discard counter.
					if (blacklist != null
							&& blacklist.contains(targetLineID_Short)) {
						continue; // continue with next i
					}
					
					/* WHITELIST */
					long startTime1 = System.currentTimeMillis();
					// searchPaths passes the destination's serving lines here for the final
					// layers, so only interchanges onto lines reaching the destination survive
					// there.
					if (whitelist != null
							&& !whitelist.contains(targetLineID_Short)) {
						interchangesDiscardedDueToNotServingDestination++;
						calcTimeWhitelist += System.currentTimeMillis()
								- startTime1;
						continue; // continue to next i
					}
					calcTimeWhitelist += System.currentTimeMillis() - startTime1;
					/* WHITELIST */

					final short interior = (short) (ichg.targetLineID & ~1);
					// interior is the target line with bit 0 cleared, e.g. 42 and 43 both give 42;
					// the walk below treats an ancestor whose masked line matches as the same
					// line.
					PathElement previous;
					previous = pathElement.predecessor;
					long startTime2 = System.currentTimeMillis();
					boolean alreadyHit = false;
					boolean lineSameAsBefore = false;
					// Walks all ancestors of pathElement, but not pathElement itself. The line
					// match ignores the nearest ancestor; a stop match counts at every ancestor,
					// and hits when an ancestor's interchange stops contain either end of the
					// interchange.
					while (previous != null) {
						if ((previous != pathElement.predecessor)
								&& ((previous.lineID & ~1) == interior)) {
							lineSameAsBefore = true;
							break;
						}
						if (previous.interchangeStops
								.contains(new Integer(ichg.toStopID))
								|| previous.interchangeStops
										.contains(new Integer(ichg.fromStopID))) {
							alreadyHit = true;
							break;
						}
						previous = previous.predecessor;
					}
					calcTimeAlreadyUsedCheck += System.currentTimeMillis() - startTime2;
					if (lineSameAsBefore || alreadyHit) {
						interchangesDiscardedDueToLineOrStopAlreadyUsed++;
						continue;
					}
	
					/* SR */
					if (!isInterchangeValidForNow(ichg)) {
						interchangesDiscardedDueToSR++;
						continue;
					}
					/* SR */
	
					/* TRIP POSSIBLE */
					long startTime3 = System.currentTimeMillis();
					// If TRUE continue, else proceed with next i (No cancellation of for-loop!!!)
					if (!isTripPossible(pathElement.interchangeStops, pathElement.lineID, ichg.fromStopID)) {
						interchangesDiscardedDueToTripNotPossible++;
						calcTimeTripPossibleCheck += System.currentTimeMillis() - startTime3;
						continue; // continue with next i
					}
					calcTimeTripPossibleCheck += System.currentTimeMillis() - startTime3;
					/* TRIP POSSIBLE */
	
					if (successors.size() > MAX_PATHS) {
						System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
						return foundSuccessors;
					}

					final Short targetLineID_Short_2 = new Short(ichg.targetLineID);
					
					if (foundSuccessorsMap.containsKey(targetLineID_Short_2)) {
						((PathElement) foundSuccessorsMap.get(targetLineID_Short_2)).interchangeStops.add(new Integer(ichg.toStopID));
						interchangesUsedCount++;
					} else {
						PathElement m = createPathFromInterchange(pathElement, ichg);
						if (m != null) {
							interchangesUsedCount++;
							foundSuccessorsMap.put(targetLineID_Short_2, m);
							foundSuccessors = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Successors are appended in HashMap iteration order, so their order within one parent
		// carries no meaning.
		final Object[] foundSuccessorsArr = foundSuccessorsMap.values().toArray();
		for (int i = 0; i < foundSuccessorsArr.length; i++) {
			successors.addElement((PathElement) foundSuccessorsArr[i]);
		}

		return foundSuccessors;
	}	

	/**
	 * 
	 * @param stopConnections
	 * @param fromStopIDs
	 * @param lineID
	 * @param toStopIDs
	 * @return true if at least one interchange has been added
	 */
	protected boolean insertConnection(final HashMap stopConnections,
			final ArrayList fromStopIDs, final short lineID, final ArrayList toStopIDs) {
		boolean added = false;
		for (int i = 0; i < fromStopIDs.size(); i++) {
			final Integer fromStopID_Int = (Integer) fromStopIDs.get(i);
			final int fromStopID = fromStopID_Int.intValue();

			for (int j = 0; j < toStopIDs.size(); j++) {
				final int toStopID = ((Integer) toStopIDs.get(j)).intValue();
				
				StopConnection sc;
				if (!stopConnections.containsKey(fromStopID_Int)) {
					sc = new StopConnection();
					sc.interchanges = new StopConnection.Interchange[0];
					sc.sourceStopID = fromStopID;
				} else {
					sc = ((StopConnection) stopConnections.get(fromStopID_Int));
				}
				
				// Verify if the interchange is not already contained:
				boolean addNewInterchange = true;
				for (int k = 0; k < sc.interchanges.length; k++) {
					if (sc.interchanges[k].lineID == lineID
							&& sc.interchanges[k].stopID == toStopID) {
						addNewInterchange = false;
						break;
					}
				}
				if (addNewInterchange) {
					if (!stopConnections.containsKey(fromStopID_Int)) {
						stopConnections.put(fromStopID_Int, sc);
					}

					final StopConnection.Interchange[] newInterchanges = new StopConnection.Interchange[sc.interchanges.length + 1];
					System.arraycopy(sc.interchanges, 0, newInterchanges, 0, sc.interchanges.length);
					sc.interchanges = newInterchanges;

					sc.interchanges[sc.interchanges.length - 1] = sc.new Interchange();
					sc.interchanges[sc.interchanges.length - 1].lineID = lineID;
					sc.interchanges[sc.interchanges.length - 1].stopID = toStopID;
					added = true;
				}
			}
		}
		return added;
	}

	/**
	 * 
	 * @param fromStopID
	 * @param lineID
	 * @param toStopID
	 * @return true if a trip with line 'lineID' drives from 'fromStopID' to
	 *         toStopID.
	 */
	protected boolean isConnectionPossible(final int fromStopID,
			final short lineID, final int toStopID) {
		// Independent of the time window: true when any first-departure record of the line
		// satisfies isRightDirection from fromStopID to toStopID; both outcomes are cached under
		// the "from:line:to" key.
		final String key = new StringBuffer().append(fromStopID).append(':')
			.append(lineID).append(':').append(toStopID).toString();
		if (connectionPossibleCache.containsKey(key)) {
			return ((Boolean) connectionPossibleCache.get(key)).booleanValue();
		}
		final ArrayList firstDepartures = dataMgr.getFirstDepartureForLine(lineID);
		for (int i = 0; i < firstDepartures.size(); i++) {
			final FirstDepartures fd = (FirstDepartures) firstDepartures.get(i);
			if (pathEval.isRightDirection(fd, fromStopID, toStopID)) {
				connectionPossibleCache.put(key, new Boolean(true));
				return true;
			}
		}
		connectionPossibleCache.put(key, new Boolean(false));
		return false;
	}	

	/**
	 * 
	 * @param ichg
	 * @return true if the service restriction of the interchange is valid today
	 *         or tomorrow.
	 */
	protected boolean isInterchangeValidForNow(final LineConnection.Interchange ichg) {
		// ID 255 is accepted without any lookup or caching. After that, the cache is consulted,
		// then today's and tomorrow's restriction IDs from pathEval; a match in today's list
		// returns true directly, while a match in tomorrow's list and the negative result are
		// stored in the map.
		if (ichg.serviceRestrictionID == 255) {
			return true;
		}			
		final long startTime = System.currentTimeMillis();
		final short[] servRestrictIDs_today;
		
		final Short shrtServRestrID = new Short(ichg.serviceRestrictionID);
		if (srValidForThisCalculation.containsKey(shrtServRestrID)) {
			final Boolean b = (Boolean) srValidForThisCalculation.get(shrtServRestrID);
			calcTimeSRCheck += System.currentTimeMillis() - startTime;
			return b.booleanValue();
		}
		
		servRestrictIDs_today = pathEval.getServRestrictIdsToday();
		for (int k = 0; k < servRestrictIDs_today.length; k++) {
			if (servRestrictIDs_today[k] == ichg.serviceRestrictionID) {
				calcTimeSRCheck += System.currentTimeMillis() - startTime;
				return true;
			}
		}

		final short[] servRestrictIDs_tomorrow = pathEval.getServRestrictIdsTomorrow();
		for (int k = 0; k < servRestrictIDs_tomorrow.length; k++) {
			if (servRestrictIDs_tomorrow[k] == ichg.serviceRestrictionID) {
				srValidForThisCalculation.put(shrtServRestrID,
						new Boolean(true));
				calcTimeSRCheck += System.currentTimeMillis() - startTime;
				return true;
			}
		}
		srValidForThisCalculation.put(shrtServRestrID, new Boolean(
				false));
		calcTimeSRCheck += System.currentTimeMillis() - startTime;
		return false;
	}	

	/**
	 * 
	 * @param stop
	 * @param serviceIDs
	 * @return true if stop is served by a line by one of the serviceIDs scheduled
	 *         at any time.
	 */
	protected boolean isStopServed(final Stop stop, final short[] serviceIDs) {
		// Looks only at whether any serving line has a first-departure record with one of the
		// given restriction IDs, not at departure times; an empty serviceIDs array always gives
		// false.
		for (int i = 0; i < stop.servingLines.length; i++) {
			final ArrayList firstDepartures = dataMgr.getFirstDepartureForLine(stop.servingLines[i]);
			for (int j = 0; j < firstDepartures.size(); j++) {
				final FirstDepartures fd = (FirstDepartures) firstDepartures.get(j);
				for (int k = 0; k < serviceIDs.length; k++) {
					if (serviceIDs[k] == fd.serviceRestrictionID) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any one of the stops works; an empty list gives false.
	 */
	protected boolean isTripPossible(final ArrayList fromStopIDs, final short lineID, final int toStopID) {
		for (int i = 0; i < fromStopIDs.size(); i++) {
			final int fromStopID = ((Integer) fromStopIDs.get(i)).intValue();
			if (isTripPossible(fromStopID, lineID, toStopID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Helper function
	 * 
	 * @param fds
	 * @param fromStopID
	 * @param toStopID
	 * @param cachekey
	 * @return true if one of the first departures has a trip within the time
	 *         window
	 */
	protected boolean isTripPossible(final ArrayList fds, final int fromStopID,
			final int toStopID, final String cachekey) {		
		// fds holds first-departure IDs that are resolved through DataManager. A trip counts when
		// getNextTrip finds one from calculationTime on that departs no later than latestTime;
		// e.g. with times 1000 and 2000, a departure at 1500 passes and 2500 fails. The result is
		// written to the cache under cachekey, so a false from today's list can later be
		// overwritten by true from tomorrow's.
		for (int i = 0; i < fds.size(); i++) {
			final FirstDepartures fd = DataManager.getInstance().getFirstDeparture(((Integer) fds.get(i)).intValue());
			final FirstDepartures.Trip trip = pathEval.getNextTrip(fd, fromStopID, calculationTime, toStopID); 
			if ((trip != null)) {
				// Trip possible within calc time window
				if (trip.departureTime <= latestTime) {
					tripPossibleCache.put(cachekey, new Boolean(true));
					return true;
				}
			}
		}
		tripPossibleCache.put(cachekey, new Boolean(false));
		return false;
	}

	/**
	 * 
	 * @param fromStopID
	 * @param lineID
	 * @param toStopID
	 * @return true if a trip with lineID from fromStopID to toStopID departs
	 *         within the time window
	 */
	protected boolean isTripPossible(final int fromStopID, final short lineID,
			final int toStopID) {
		final String cachekey = new StringBuffer()
			.append(fromStopID)
			.append(':')
			.append(lineID)
			.append(':')
			.append(toStopID).toString();
		if (tripPossibleCache.containsKey(cachekey)) {
			TRIP_POSSIBLE_HIT++;
			return ((Boolean) tripPossibleCache.get(cachekey)).booleanValue();
		} else {
			TRIP_POSSIBLE_MISS++;
		}

		ArrayList fds = getFirstDeparturesForToday(lineID);
		if (isTripPossible(fds, fromStopID, toStopID, cachekey)) {
			return true;
		}

		fds = getFirstDeparturesForTomorrow(lineID);
		if (isTripPossible(fds, fromStopID, toStopID, cachekey)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param odv
	 * @param odv2
	 * @param paths
	 * @param reset
	 *            - <code>true</code> reset internals before starting search
	 * @throws MobileOfflineJPException
	 */
	public void search(final Odv odv, final Odv odv2, final ArrayList paths, boolean reset)
			throws MobileOfflineJPException {
		// A resetting call clears per-search caches and statistics, re-arms isRunning, empties the
		// pool and resolves both ends into stops. A non-resetting call reuses the stops from the
		// last resetting call and lets searchPaths continue where it stopped.
		if (reset) {
			// Reset internals
			paths.clear();
			firstDeparturesForTodayCache.clear();
			firstDeparturesForTomorrowCache.clear();
			interchangesConsideredCount = 0;
			interchangesDiscardedDueToNotServingDestination = 0;
			interchangesDiscardedDueToLineOrStopAlreadyUsed = 0;
			interchangesDiscardedDueToSR = 0;
			interchangesDiscardedDueToTripNotPossible = 0;
			interchangesUsedCount = 0;
			calcTimeWhitelist = 0;
			calcTimeAlreadyUsedCheck = 0;
			calcTimeSRCheck = 0;
			calcTimeTripPossibleCheck = 0;
			isRunning = true;

			if (useFixedPoolSize) {
				pathElementPool.reset();
			}
			originStops = getAllStops(odv);
			destinationStops = getAllStops(odv2);
		}

		System.out.println("originStops.length: " + originStops.length + " destinationStops.length " + destinationStops.length + " paths.length" + paths.size());

		// generateResults clears pairPaths on every pair, so it holds only the latest pair's
		// results; without reset, paths is also cleared before each pair, leaving only the last
		// pair's results.
		final ArrayList pairPaths = new ArrayList();
		for (int i = 0; i < originStops.length; i++) {
			for (int j = 0; j < destinationStops.length; j++) {
				searchPaths(originStops[i], destinationStops[j], pairPaths, reset);
				if (!reset) {
					paths.clear();
				}
				paths.addAll(pairPaths);
			}
		}

		System.out.println("Trip possible cache hit/miss: " + TRIP_POSSIBLE_HIT + "/" + TRIP_POSSIBLE_MISS);		
		System.out.println("Interchanges considered: " + interchangesConsideredCount);
		System.out.println("Interchanges discarded because not serving destination stop: " + interchangesDiscardedDueToNotServingDestination + " in " + calcTimeWhitelist + "ms");
		System.out.println("Interchanges discarded due to line/stop already used: " + interchangesDiscardedDueToLineOrStopAlreadyUsed + " in " + calcTimeAlreadyUsedCheck + "ms");
		System.out.println("Interchanges discarded due to SR: " + interchangesDiscardedDueToSR + " in " + calcTimeSRCheck + "ms");
		System.out.println("Interchanges discarded due to trip not possible: " + interchangesDiscardedDueToTripNotPossible + " in " + calcTimeTripPossibleCheck + "ms");		
		System.out.println("Interchanges actually used: " + interchangesUsedCount);
		// Marks the search finished, so a later cancelCalculation has no effect on it.
		isRunning = false;
	}

	/**
	 * Searches paths from origin to destination, expanding the OPEN list depth
	 * by depth.
	 *  
	 * @param origin
	 * @param destination
	 * @param results
	 * @param reset
	 * @throws MobileOfflineJPException
	 */
	protected void searchPaths(final Stop origin, final Stop destination,
			final ArrayList results, boolean reset) throws MobileOfflineJPException {
		// Runs the breadth-first search for one stop pair and leaves its results in results.
		final long startTime = System.currentTimeMillis();
		int maxOpenSize = 0;

		done = false;
		int depth = -1;
		if (reset) {
			// Resetting empties the open list, so each stop pair is searched from scratch while
			// the caches carry over.
			origOpen.removeAllElements();
			origIndex = 0;
	
			if (origin == null) {
				throw new MobileOfflineJPException("Origin not given");
			}
			if (destination == null) {
				throw new MobileOfflineJPException("Destination not given");
			}
	
			// Collect all origin lines
			originServingLines = new ArrayList();
			addServingLinesToList(origin, originServingLines);
	
			// Collect all destination lines
			destinationServingLines = new ArrayList();
			addServingLinesToList(destination, destinationServingLines);
			
			// Collect serving lines of assigned stops only
			originAssignedStops = dataMgr.getAssignedStops(origin.id);
			if (originAssignedStops != null) {
				for (int j = 0; j < originAssignedStops.assignedStops.length; j++) {
					Stop sa = dataMgr.getStop(originAssignedStops.assignedStops[j]);
					addServingLinesToList(sa, originServingLines);
				}
			}
			destinationAssignedStops = dataMgr.getAssignedStops(destination.id);
			if (destinationAssignedStops != null) {
				for (int j = 0; j < destinationAssignedStops.assignedStops.length; j++) {
					Stop sd = dataMgr.getStop(destinationAssignedStops.assignedStops[j]);
					addServingLinesToList(sd, destinationServingLines);
				}
			}
	
			// Besides having lines, the stop must have a line with a first departure under today's
			// restriction IDs; the message strings act as error keys.
			if (originServingLines.size() == 0
					|| !isStopServed(origin, pathEval.getServRestrictIdsToday())) {
				throw new MobileOfflineJPException("Kernel.Error.OriginNotServed");
			}
	
			if (destinationServingLines.size() == 0
					|| !isStopServed(destination, pathEval.getServRestrictIdsToday())) {
				throw new MobileOfflineJPException("Kernel.Error.DestinationNotServed");
			}
	
			// Initialize OPEN list with paths of all origins
			for (int i = 0; i < originServingLines.size(); i++) {
				final Short lineID = (Short) originServingLines.get(i);
				
				PathElement newPath;
				try {
					newPath = createPathElement();
				} catch (ReusablePool.ReusablePoolException e) {
					throw new MobileOfflineJPException("Could not acquire new path element - out of memory?");
				}
				newPath.lineID = lineID.shortValue();
				newPath.interchangeStops.add(
						new Integer(getFirstStopServedByLine(originAssignedStops, newPath.lineID, origin)));
				origOpen.addElement(newPath);
			}
	
			// Sentinel for no results yet; it stays far enough below Integer.MAX_VALUE that adding
			// maxPathAlternativeDepth cannot overflow, as long as that value is below 100. Results
			// found on the seeds themselves mean a direct line exists.
			resultDepth = Integer.MAX_VALUE - 100;
			generateResults(results, destinationServingLines, destinationAssignedStops, destination);
			if (results.size() > 0 && resultDepth == Integer.MAX_VALUE - 100) {
				resultDepth = 1;
				if (maxPathAlternativeDepth == 0) {
					done = true;
				}
			}
		} else {
			// Continuing starts at the recorded result depth, so the loop runs in the restricted
			// mode and expands further layers.
			depth = resultDepth;

			if (origIndex >= origOpen.size()) {
				done = true;				
			}
		}

		// Each pass expands one depth layer and recomputes all results. E.g. with results first at
		// depth 3 and maxPathAlternativeDepth 1, the next pass is restricted to destination lines
		// because 3 >= 3, yields depth 4 and then stops because 4 >= 4.
		for (; !done;) {
			long startTime2 = System.currentTimeMillis();
			if (depth >= resultDepth + maxPathAlternativeDepth - 1) {
				// Prune paths not using destination lines
				depth = expandFromOrigin(origin, destination, destinationServingLines, null) + 1;
			} else {
				depth = expandFromOrigin(origin, destination, null, null) + 1;
			}
			generateResults(results, destinationServingLines, destinationAssignedStops, destination);
			// Only the first depth with results is recorded; later layers keep that value.
			if (results.size() > 0 && resultDepth == Integer.MAX_VALUE - 100) {
				resultDepth = depth;
			}
			long currentTime2 = System.currentTimeMillis();
			System.out.println("LineVertex.openSize: " + origOpen.size() + " at depth " + depth
					+ " took " + (currentTime2 - startTime2) + " msec");
			if (origOpen.size() > maxOpenSize) {
				maxOpenSize = origOpen.size();
			}
			if (origOpen.size() > MAX_PATHS) {
				System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
				done = true;
			}

			// Stops when the allowed extra layers are used up, the search was cancelled, or every
			// element of origOpen has been expanded.
			if (depth >= resultDepth + maxPathAlternativeDepth
					|| !isRunning
					|| origIndex >= (origOpen.size())) {
				done = true;
			}
		}

		final long currentTime1 = System.currentTimeMillis();
		executionTime = currentTime1 - startTime;

		System.out.println("LineVertex: maxOpenSize: " + maxOpenSize + " resultSize: " + results.size() + " in "
				+ executionTime + " msec");
	}

	public void setMaxPathAlternativeDepth(final int maxPathAlternativeDepth) {
		this.maxPathAlternativeDepth = maxPathAlternativeDepth;
	}

	public void setMaxSearchDepth(final int maxSearchDepth) {
		this.maxSearchDepth = maxSearchDepth;
	}

	/**
	 * Sets the window the trip checks use and clears the trip and service-restriction caches,
	 * whose answers depend on it; the first-departure caches are cleared only by a resetting
	 * search.
	 */
	public void setTimeWindow(final long calculationTime, final long latestTime) {
		this.calculationTime = calculationTime;
		this.latestTime = latestTime;
		today = DataManager.getInstance().getDate(calculationTime);
		tomorrow = DataManager.getInstance().addDaysToDate(today, 1);
		tripPossibleCache.clear();
		srValidForThisCalculation.clear();
	}

	/**
	 * 
	 * @param stopIDs
	 *            path sorted ascending
	 * @param lineIDs
	 * @return the traced path, or null if two consecutive stops cannot be connected
	 */
	public PathElement trace(final ArrayList stopIDs, final ArrayList lineIDs) {
		// lineIDs.get(i) is the line between stops i and i+1, and at least two stops are required.
		// If a line cannot connect a pair, lineID + 1 is tried; if neither works, null is
		// returned. E.g. stops [10, 20, 30] with lines [4, 6] give root <- (4, {10}) <- (6, {20})
		// <- (-1, {30}), where the root is an empty PathElement.
		PathElement pe = new PathElement();
		Stop from = DataManager.getInstance().getStop(((Integer) stopIDs.get(0)).intValue());
		Stop to = DataManager.getInstance().getStop(((Integer) stopIDs.get(1)).intValue());
		int i = 0;
		while (to != null) {
			final short lineID = ((Short) lineIDs.get(i)).shortValue();
			if (isConnectionPossible(from.id, lineID, to.id)) {
				System.out.println("Adding connection between stops '" + from.name + "' <" + from.id + "> "
						+ "-> '" + to.name + "' <" + to.id
						+ "> with line " + lineID + ".");
				final PathElement peNew = new PathElement(lineID, from.id);
				peNew.predecessor = pe;
				pe = peNew;
			} else {
				// Try line with ID lineID+1:
				if (isConnectionPossible(from.id, (short) (lineID + 1), to.id)) {
					System.out.println("Adding connection between stops '" + from.name
							+ "' <" + from.id + "> "
							+ "-> '" + to.name + "' <" + to.id
							+ "> with line " + (lineID + 1) + ".");
					final PathElement peNew = new PathElement((short) (lineID + 1), from.id);
					peNew.predecessor = pe;
					pe = peNew;
				} else {
					System.out.println("There is no connection possible between stops '" + from.name
							+ "' <" + from.id + "> " + "-> '" + to.name + "' <" + to.id + "> with lines "
							+ lineID + " or " + (lineID + 1) + ".");
					return null;
				}
			}
			// Another connection possible ?
			final Stop next;
			// The next target is at i + 2 because the current target sits at i + 1; past the last
			// stop it is null, which ends the loop.
			if (i + 1 < stopIDs.size() - 1) {
				next = DataManager.getInstance().getStop(((Integer) stopIDs.get(i + 2)).intValue());
			} else {
				next = null;
			}
			i++;
			from = to;
			to = next;
		}
		// Add last path with line=-1:
		final PathElement peNew = new PathElement((short) -1, from.id);
		peNew.predecessor = pe;
		pe = peNew;

		return pe;
	}
}
