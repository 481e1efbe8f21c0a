/*
 * Models a least-travel-time journey search over stops, lines and footpaths, which a generic
 * search engine drives through the IProblem methods. Start nodes are built for the origin, and
 * getSuccessors expands each node's destination stop into rides, walks and optional zero-duration
 * interchange markers. cost asks the PathEvaluator for a concrete trip and keeps its times in two
 * fields; updateCostInternal later copies those times into the node, so it must follow cost for
 * the same node. g and h give elapsed and estimated minutes. isGoal and processGoalNode finish the
 * search, and generateRoute follows predecessors to build the resulting KernelRoute.
 */
package com.ixvatro.offline.astar.leastTime;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.astar.IProblem;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import java.util.ArrayList;
import java.util.HashMap;

public class LeastTimeProblem implements IProblem
{
	//statistic fields
	public static int instanceCount = 0;
	/**
	 * Static counters are shared by every instance and are only ever incremented here, so totals
	 * accumulate across all searches in the process.
	 */
	public static int costCalls = 0;
	public static int gCalls = 0;
	public static int hCalls = 0;
	public static int generateRouteCalls = 0;
	public static int getInitialNodesCalls = 0;
	public static int getInterchangesCalls = 0;
	public static int getSuccessorsCalls = 0;
	public static int getConnectionInfoCalls = 0;
	public static int isGoalCalls = 0;
	public static int processGoalCalls = 0;
	
	
	
	/**
	 * Prints the instance and call counters to standard output.
	 */
	public static void DumpCallStatistics()
	{
		System.out.println("***MEM: #LeastTimeProblem instances=" + instanceCount);
		System.out.println("***CALLS: #LeastTimeProblem.costCalls()=" + costCalls);
		System.out.println("***CALLS: #LeastTimeProblem.gCalls()=" + gCalls);
		System.out.println("***CALLS: #LeastTimeProblem.hCalls()=" + hCalls);
		System.out.println("***CALLS: #LeastTimeProblem.generateRouteCalls()=" + generateRouteCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getInterchangesCalls()=" + getInterchangesCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getSuccessorsCalls()=" + getSuccessorsCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getConnectionInfoCalls()=" + getConnectionInfoCalls);
		System.out.println("***CALLS: #LeastTimeProblem.isGoalCalls()=" + isGoalCalls);
		System.out.println("***CALLS: #LeastTimeProblem.processGoalCalls()=" + processGoalCalls);
	}

	private final DataManager dataMgr = DataManager.getInstance();
	private final StopConnection.Interchange[] emptyInterchanges = new StopConnection.Interchange[0];
	/**
	 * Speed used by h to turn a distance into minutes; a larger value gives a smaller, more
	 * optimistic estimate.
	 */
	private int maxMetersPerMinute = 1800;
	/**
	 * Epoch milliseconds that stamp the start nodes; it defaults to construction time and must be
	 * set through setSearchTime before getInitialNodes to take effect.
	 */
	private long nextSearchTime = -1;
	private PathEvaluator pathEval = null;
	/**
	 * Maps an Integer stop id to a StopConnection; when null, getInterchanges asks DataManager
	 * instead.
	 */
	private HashMap stopConnections = null;
	/**
	 * Reused on every getSuccessors call and cleared at its start, so a caller must consume the
	 * returned list before expanding the next node.
	 */
	private final ArrayList temporarySuccessorList = new ArrayList();
	private final Odv origin;
	private final Odv destination;
	private final AssignedStop originAssignedStops;
	private final AssignedStop destinationAssignedStops;

	public LeastTimeProblem(Odv prmOrigin, Odv prmDestination, HashMap prmStopConnections, PathEvaluator prmPathEvaluator)
	{
		instanceCount++;
		origin = prmOrigin;
		destination = prmDestination;
		// Either lookup may return null, and getInitialNodes and isGoal check for that.
		originAssignedStops = dataMgr.getAssignedStops(prmOrigin.id);
		destinationAssignedStops = dataMgr.getAssignedStops(prmDestination.id);
		stopConnections = prmStopConnections;
		pathEval = prmPathEvaluator;
		nextSearchTime = System.currentTimeMillis();
	}

	/**
	 * Walk edges cost their own duration. Ride edges cost the minutes from the predecessor's
	 * arrival to the arrival of the trip chosen by the evaluator, so waiting time is included. For
	 * example, a predecessor arriving at 10:00 and a trip arriving at 10:25 cost 25. No trip, a
	 * trip not departing before the latest departure time, or a lookup exception gives
	 * Integer.MAX_VALUE.
	 */
	public int cost(INode n, INode n2)
	{
		costCalls++;
		LeastTimeNode n2lt = (LeastTimeNode) n2;
		long searchTime = n2lt.pr.departureStamp;
		if (n2lt.pr.line == null)
		{
			// Integer division truncates, so a walk of 150000 ms costs 2 minutes.
			return (int) ((n2lt.pr.arrivalStamp - n2lt.pr.departureStamp) / 60000);
		} else
		{
			try
			{
				FirstDepartures.Trip trip = pathEval.determineNextPossibleTrip(n2lt.pr.origin, n2lt.pr.line, n2lt.pr.destination, searchTime);
				if (trip != null && trip.departureTime < pathEval.getLatestDepartureTime())
				{
					n2lt.pr.setInternalIndices(trip.firstDepartureID, trip.sequenceNumber, trip.journeyPatternID);
					// Kept for updateCostInternal; every successful ride lookup overwrites both
					// values.
					lastDepartureStamp = trip.departureTime;
					lastArrivalStamp = trip.arrivalTime;
					n2lt.pr.lastStopID = trip.lastStopID;
					n2lt.pr.directionID = trip.directionID;
					LeastTimeNode n1lt = (LeastTimeNode) n;
					return (int) ((trip.arrivalTime - n1lt.pr.arrivalStamp) / 60000);
				}
			} catch (MobileOfflineJPException e)
			{
				System.out.println(e.toString());
			}
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Follows predecessors back to the root and returns the whole minutes from the root's
	 * departure to this node's arrival. It returns 0 if either stamp holds the Long.MAX_VALUE
	 * sentinel. Each call costs time proportional to the path depth.
	 */
	public int g(INode n)
	{
		gCalls++;
		LeastTimeNode n1lt = (LeastTimeNode) n;
		INode first = n;
		while (first.getPredecessor() != null)
		{
			first = first.getPredecessor();
		}
		LeastTimeNode start = (LeastTimeNode) first;
		return (start.pr.departureStamp != Long.MAX_VALUE && n1lt.pr.arrivalStamp != Long.MAX_VALUE) ? (int) ((n1lt.pr.arrivalStamp - start.pr.departureStamp) / 60000) : 0;
	}

	/**
	 * Walks from the given node back to the root and passes position 0 with each partial route;
	 * the root has no predecessor and contributes nothing.
	 */
	public KernelRoute generateRoute(INode n)
	{
		generateRouteCalls++;
		LeastTimeNode lt = (LeastTimeNode) n;
		KernelRoute route = new KernelRoute();
		while (lt != null)
		{
			if (lt.getPredecessor() != null)
				route.addPartialRoute(lt.pr, 0);
			lt = (LeastTimeNode) lt.getPredecessor();
		}
		return route;
	}

	/**
	 * Returns the first entry whose source and destination stops match and whose HHMM arrival time
	 * equals the timestamp's time of day to the exact second, or null.
	 */
	protected ConnectionInfo getConnectionInfo(ArrayList infos, int sourceStopId, int targetStopId, long timestamp)
	{
		getConnectionInfoCalls++;
		if (infos == null || infos.size() == 0)
			return null;
		// Epoch milliseconds reduced to seconds since midnight of the UTC day.
		long time = timestamp / 1000 % 86400;
		for (int i = 0; i < infos.size(); i++)
		{
			ConnectionInfo ci = (ConnectionInfo) infos.get(i);
			if (ci.sourceStopID == sourceStopId && ci.destinationStopID == targetStopId)
			{
				// HHMM converted to seconds: 1435 gives (14*60+35)*60 = 52500.
				if ((ci.arrivalTime / 100 * 60 + (ci.arrivalTime % 100)) * 60 == time)
					return ci;
			}
		}
		return null;
	}

	protected Odv getDestination()
	{
		return destination;
	}

	/**
	 * A POI origin yields one node per assigned stop, each a walk from the POI hanging under a
	 * zero-length root at the POI, with f preset to the walk minutes. Any other origin yields the
	 * origin itself plus one zero-length node per assigned stop, none with a predecessor.
	 */
	public INode[] getInitialNodes()
	{
		getInitialNodesCalls++;
		if (origin instanceof POI)
		{
			POI poi = (POI) origin;
			LeastTimeNode[] nodes = new LeastTimeNode[poi.assignedStops.size()];
			for (int i = 0; i < poi.assignedStops.size(); i++)
			{
				KernelPartialRoute startRoute = new KernelPartialRoute();
				startRoute.origin = null;
				startRoute.destination = origin;
				startRoute.line = null;
				startRoute.arrivalStamp = nextSearchTime;
				startRoute.departureStamp = nextSearchTime;
				LeastTimeNode startNode = new LeastTimeNode();
				startNode.pr = startRoute;
				KernelPartialRoute route = new KernelPartialRoute();
				route.origin = origin;
				Stop stop = DataManager.getInstance().getStop(((POI.AssignedStop) poi.assignedStops.elementAt(i)).stopID);
				route.destination = stop;
				route.line = null;
				// Walk minutes become milliseconds, so a 4-minute walk arrives 240000 ms after the
				// search time.
				route.arrivalStamp = nextSearchTime + (((POI.AssignedStop) poi.assignedStops.elementAt(i)).walkTime * 60000);
				route.departureStamp = nextSearchTime;
				nodes[i] = new LeastTimeNode();
				nodes[i].setPredecessor(startNode);
				nodes[i].setF(((POI.AssignedStop) poi.assignedStops.elementAt(i)).walkTime);
				nodes[i].pr = route;
			}
			return nodes;
		} else
		{
			// Slot 0 holds the origin itself, and the assigned stops follow from slot 1.
			LeastTimeNode[] nodes = new LeastTimeNode[originAssignedStops == null ? 1 : 1 + originAssignedStops.assignedStops.length];
			KernelPartialRoute route = new KernelPartialRoute();
			route.origin = null;
			route.destination = origin;
			route.line = null;
			route.arrivalStamp = nextSearchTime;
			route.departureStamp = nextSearchTime;
			nodes[0] = new LeastTimeNode();
			nodes[0].pr = route;
			if (originAssignedStops != null && originAssignedStops.assignedStops.length > 0)
			{
				for (int i = 0; i < originAssignedStops.assignedStops.length; i++)
				{
					Stop stop = dataMgr.getStop(originAssignedStops.assignedStops[i]);
					route = new KernelPartialRoute();
					route.origin = null;
					route.destination = stop;
					route.line = null;
					route.arrivalStamp = nextSearchTime;
					route.departureStamp = nextSearchTime;
					nodes[i + 1] = new LeastTimeNode();
					nodes[i + 1].pr = route;
				}
			}
			return nodes;
		}
	}

	/**
	 * With a map present, a stop that has no entry gets the shared empty array rather than null.
	 */
	protected StopConnection.Interchange[] getInterchanges(int stopId)
	{
		getInterchangesCalls++;
		if (stopConnections == null)
		{
			return DataManager.getInstance().getStopConnections(stopId);
		} else
		{
			Integer key = new Integer(stopId);
			StopConnection sc = null;
			StopConnection.Interchange[] interchanges = null;
			if (stopConnections.containsKey(key))
			{
				sc = (StopConnection) stopConnections.get(key);
				interchanges = sc.interchanges;
			} else
			{
				interchanges = emptyInterchanges;
			}
			return interchanges;
		}
	}

	public int getMaxMetersPerMinute()
	{
		return maxMetersPerMinute;
	}

	protected long getNextSearchTime()
	{
		return nextSearchTime;
	}

	protected Odv getOrigin()
	{
		return origin;
	}

	protected PathEvaluator getPathEval()
	{
		return pathEval;
	}

	/**
	 * Returns null when the current stop has no interchanges; otherwise it returns the shared
	 * temporary list, possibly empty.
	 */
	public ArrayList getSuccessors(INode n) throws MobileOfflineJPException
	{
		getSuccessorsCalls++;
		ArrayList result = null;
		LeastTimeNode n_lt = (LeastTimeNode) n;
		DataManager dataManager = DataManager.getInstance();
		StopConnection.Interchange[] interchanges = getInterchanges(n_lt.pr.destination.id);
		if (interchanges.length == 0)
		{
			System.out.println("The stop '" + n_lt.pr.destination.name + "' (ID " + n_lt.pr.destination.id + ") has no connections to another stop.");
			return null;
		}
		temporarySuccessorList.clear();
		result = temporarySuccessorList;
		for (int i = 0; i < interchanges.length; i++)
		{
			StopConnection.Interchange interchange = interchanges[i];
			LeastTimeNode tempNode = n_lt;
			boolean canceled = false;
			// Drops any target stop that already appears as origin or destination on the path,
			// which keeps routes acyclic. Nodes whose route has no origin, such as roots, are not
			// checked.
			while (tempNode != null)
			{
				if (tempNode.pr != null && tempNode.pr.origin != null)
				{
					if ((tempNode.pr.origin.id == interchange.stopID) || tempNode.pr.destination.id == interchange.stopID)
					{
						canceled = true;
						break;
					}
				}
				tempNode = (LeastTimeNode) tempNode.getPredecessor();
			}
			if (canceled)
				continue;
			// Footpaths are offered only after arriving by a line. One walk is added per line
			// connection from the current stop to the target, timed by the interchange table.
			if (interchange.lineID == Line.LINE_ID_FOOTPATH)
			{
				if (n_lt.pr.line != null)
				{
					LineConnection.Interchange[] lConnections = dataManager.getLineConnections(n_lt.pr.line.id);
					for (int j = 0; j < lConnections.length; j++)
						if (lConnections[j].fromStopID == n_lt.pr.destination.id && lConnections[j].toStopID == interchange.stopID)
						{
							int interchangeTime = dataManager.getInterchangeTime(n_lt.pr.line.id, lConnections[j].targetLineID, n_lt.pr.destination.id, interchange.stopID);
							KernelPartialRoute walk = new KernelPartialRoute();
							walk.origin = n_lt.pr.destination;
							walk.destination = dataManager.getStop(interchange.stopID);
							walk.line = null;
							walk.departureStamp = n_lt.pr.arrivalStamp;
							walk.arrivalStamp = n_lt.pr.arrivalStamp + interchangeTime * 60000;
							LeastTimeNode succ = new LeastTimeNode();
							succ.pr = walk;
							result.add(succ);
						}
				}
			} else
			{
				int walkTime = 0;
				// Changing from one real line to another costs an interchange time, and a negative
				// value marks the change as not allowed.
				if (n_lt.pr.line != null && n_lt.pr.line.id != Line.LINE_ID_FOOTPATH && n_lt.pr.line.id != interchange.lineID)
				{
					walkTime = dataManager.getInterchangeTime(n_lt.pr.line.id, interchange.lineID, n_lt.pr.destination.id, n_lt.pr.destination.id);
					if (walkTime < 0)
						continue;
					walkTime = pathEval.getWalkTimeBySpeed(walkTime * 60000);
				}
				Line line = dataManager.getLine(interchange.lineID);
				if (pathEval.isAllowedLine(line))
				{
					LeastTimeNode n2 = null;
					if (!(n_lt.pr.line == null))
					{
						ArrayList infos = dataManager.getConnectionInfo(n_lt.pr.line.id, interchange.lineID);
						ConnectionInfo info = null;
						if (infos != null)
						{
							// A connection info recorded for this stop at the exact arrival time
							// adds a zero-duration marker node before the ride. It carries a
							// pseudo-line whose name and codes give the connection kind, checked
							// in the order keep sitting, guaranteed, enough time, invisible
							// destination, invisible via, with usually-waits as the default. Its
							// presence also cancels the interchange delay.
							info = getConnectionInfo(infos, n_lt.pr.destination.id, n_lt.pr.destination.id, n_lt.pr.arrivalStamp);
							if (info != null)
							{
								KernelPartialRoute ic = new KernelPartialRoute();
								ic.origin = n_lt.pr.destination;
								ic.arrivalStamp = n_lt.pr.arrivalStamp;
								ic.destination = n_lt.pr.destination;
								ic.departureStamp = n_lt.pr.arrivalStamp;
								ic.line = new Line();
								ic.line.name = ConnectionInfo.USUALLY_WAITS_KEY;
								ic.line.vmIndex = 98;
								ic.line.motType = 98;
								if (info.isKeepSitting())
								{
									ic.line.name = ConnectionInfo.KEEP_SITTING_KEY;
									ic.line.vmIndex = 97;
									ic.line.motType = 97;
								} else if (info.isGuaranteedConnection())
								{
									ic.line.name = ConnectionInfo.GUARANTEED_CONNECTION_KEY;
									ic.line.vmIndex = 98;
									ic.line.motType = 98;
								} else if (info.isEnoughTimeEvenWithoutGuarantee())
								{
									ic.line.name = ConnectionInfo.INTERCHANGE_TIME_SUFFICIENT_KEY;
								} else if (info.isInvisibleInterchangeWithDestination())
								{
									ic.line.vmIndex = 80;
									ic.line.motType = 80;
									ic.line.name = ConnectionInfo.INVISIBLE_DESTINATION_KEY;
								} else if (info.isInvisibleInterchangeWithVia())
								{
									ic.line.vmIndex = 81;
									ic.line.motType = 81;
									ic.line.name = ConnectionInfo.INVISIBLE_VIA_KEY;
								}
								n2 = new LeastTimeNode();
								n2.pr = ic;
								walkTime = 0;
							}
						}
					}
					// The ride's arrival stamp is left unset here; cost picks the actual trip, and
					// updateCostInternal fills the stamps.
					KernelPartialRoute route = new KernelPartialRoute();
					route.origin = n_lt.pr.destination;
					route.destination = dataManager.getStop(interchange.stopID);
					route.line = line;
					route.departureStamp = n_lt.pr.arrivalStamp + walkTime;
					LeastTimeNode succ = new LeastTimeNode();
					succ.pr = route;
					if (n2 != null)
						succ.setPredecessor(n2);
					result.add(succ);
				}
			}
		}
		return result;
	}

	protected ArrayList getTemporarySuccessorList()
	{
		return temporarySuccessorList;
	}

	/**
	 * Half the Manhattan distance divided by the speed, in whole minutes: dx 3000 and dy 600 give
	 * 3600/2/1800 = 1.
	 */
	public int h(INode n)
	{
		hCalls++;
		LeastTimeNode lt = (LeastTimeNode) n;
		return (Math.abs(lt.pr.destination.realX - destination.realX) + Math.abs(lt.pr.destination.realY - destination.realY)) / 2 / maxMetersPerMinute;
	}

	/**
	 * A POI destination matches only its assigned stops. Any other destination matches its own id
	 * or any of its assigned stops.
	 */
	public boolean isGoal(INode n)
	{
		isGoalCalls++;
		LeastTimeNode lt = (LeastTimeNode) n;
		if (destination instanceof POI)
		{
			POI poi = (POI) destination;
			for (int i = 0; i < poi.assignedStops.size(); i++)
				if (((POI.AssignedStop) poi.assignedStops.elementAt(i)).stopID == lt.pr.destination.id)
					return true;
		} else
		{
			if (lt.pr.destination.id == destination.id)
				return true;
			if (destinationAssignedStops != null)
			{
				for (int i = 0; i < destinationAssignedStops.assignedStops.length; i++)
				{
					if (lt.pr.destination.id == destinationAssignedStops.assignedStops[i])
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * For a POI destination, appends a final walk from the matched stop to the POI, timed by that
	 * stop's walk minutes. Any other node is returned unchanged.
	 */
	public INode processGoalNode(INode n)
	{
		processGoalCalls++;
		if (destination instanceof POI)
		{
			POI poi = (POI) destination;
			LeastTimeNode lt = (LeastTimeNode) n;
			for (int i = 0; i < poi.assignedStops.size(); i++)
			{
				POI.AssignedStop stop = (POI.AssignedStop) poi.assignedStops.elementAt(i);
				if (stop.stopID == lt.pr.destination.id)
				{
					KernelPartialRoute route = new KernelPartialRoute();
					route.origin = lt.pr.destination;
					route.destination = destination;
					route.line = null;
					route.departureStamp = lt.pr.arrivalStamp;
					route.arrivalStamp = route.departureStamp + (stop.walkTime * 60000);
					LeastTimeNode goal = new LeastTimeNode();
					goal.setPredecessor(lt);
					goal.pr = route;
					return goal;
				}
			}
		}
		return n;
	}

	public void setCanceled(boolean prmCanceled)
	{
	}

	public void setMaxMetersPerMinute(int maxMetersPerMinute)
	{
		this.maxMetersPerMinute = maxMetersPerMinute;
	}

	/**
	 * Affects only start nodes created by later getInitialNodes calls.
	 */
	public void setSearchTime(long prmNextSearchTime)
	{
		nextSearchTime = prmNextSearchTime;
	}

	/**
	 * Copies the times of the most recent successful ride lookup in cost, so it must run right
	 * after cost for this same node. Walk nodes keep their own stamps.
	 */
	public void updateCostInternal(INode n)
	{
		LeastTimeNode lt = (LeastTimeNode) n;
		if (lt.pr.line != null)
		{
			lt.pr.departureStamp = lastDepartureStamp;
			lt.pr.arrivalStamp = lastArrivalStamp;
		}
	}

	/**
	 * Written only by cost and read only by updateCostInternal.
	 */
	private long lastDepartureStamp;

	private long lastArrivalStamp;
}
