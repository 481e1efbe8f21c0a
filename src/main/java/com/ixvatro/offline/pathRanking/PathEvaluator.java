package com.ixvatro.offline.pathRanking;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.kernel.Kernel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up trips and departures in first-departure data for the date set by
 * setServiceRestrictionsForTime. It caches first-departure ID lists per line for today's and
 * tomorrow's restriction IDs, and found trips in size-limited tables of 100 and 250 entries.
 */
public class PathEvaluator {
	public static final int WALK_SPEED_NORMAL = 0;
	public static final int WALK_SPEED_SLOW = 1;
	public static final int WALK_SPEED_FAST = 2;

	private int date;
	private long calcTime;
	private long latestDepartureTime;
	private boolean needConsiderNextDay;
	private ArrayList excludedMots = new ArrayList();

	private final HashMap<Short, ArrayList<Integer>> firstDeparturesForLineTodayCache = new HashMap<Short, ArrayList<Integer>>();
	private final HashMap firstDeparturesForLineTomorrowCache = new HashMap();
	private final LastAccessRestrictedHashtable latestPossibleTripCache = new LastAccessRestrictedHashtable(100);
	private int maxJourneyRunTime = Integer.MAX_VALUE;

	private final LastAccessRestrictedHashtable nextPossibleTripCache = new LastAccessRestrictedHashtable(250);

	private short[] servRestrictIdsToday = null;
	private short[] servRestrictIdsTomorrow = null;
	private final DataManager dataMgr;
	private int walkSpeed;

	public PathEvaluator() {
		super();
		walkSpeed = WALK_SPEED_NORMAL;
		dataMgr = DataManager.getInstance();
	}

	/**
	 * Compress the path: walks are shifted to the departure of the following
	 * line, and line legs are moved to the latest trip which still reaches the
	 * following line in time.
	 * 
	 * @param path
	 */
	public void compress(KernelRoute path) {
		// Legs are processed from the second-to-last back to the first, so each leg is fitted
		// against the already moved leg after it. A route with one leg or none is left unchanged.
		if(path.getPartialRouteCount() >1) {
			for (int i = path.getPartialRouteCount()-2; i >= 0; i--) {
				KernelPartialRoute prevPartialR = path.getPartialRoute(i);
				KernelPartialRoute nextPartialR = path.getPartialRoute(i+1);
				// only adjust when the next partial route uses a line
				if(nextPartialR.line != null){
					if (prevPartialR.line == null)  {// walk
						// shift the walk event accordingly
						long duration = prevPartialR.arrivalStamp - prevPartialR.departureStamp;
						prevPartialR.arrivalStamp = nextPartialR.departureStamp;
						// The walk keeps its length and ends when the next line leaves. A
						// 10:00–10:05 walk before a 10:20 departure becomes 10:15–10:20.
						prevPartialR.departureStamp = prevPartialR.arrivalStamp - duration;
					}else if(prevPartialR.line.vmIndex == 97 || prevPartialR.line.vmIndex == 98){
						// lines with these vehicle indices are left as they are

					}else {
						// get duration for walk between stops
						int walkDuration = dataMgr.getInterchangeTime(
								prevPartialR.line.id, 
								nextPartialR.line.id,
								prevPartialR.destination.id,
								nextPartialR.origin.id
								) * 60 * 1000;
						// Fast halves and slow doubles the interchange time, which arrives in
						// minutes and was converted to ms above.
						walkDuration = getWalkTimeBySpeed(walkDuration);
						long nextLineDepStamp = nextPartialR.departureStamp - walkDuration;
							// For example, with the next line at 10:20 and a 3-minute interchange,
							// the line must be reached by 10:17, and the search asks for trips up
							// to 10:16.
							long calcLatestDeparture = nextLineDepStamp - 60 * 1000 ; // 1minute for buffer
							try {
								FirstDepartures.Trip newPartialRoute = determineLatestPossibleTrip(prevPartialR.origin, prevPartialR.line, prevPartialR.destination, calcLatestDeparture);
								// The arrival check uses nextLineDepStamp without the buffer
								// minute. A trip that fails it leaves this leg's times untouched,
								// and earlier legs are still fitted to them.
								if (newPartialRoute != null) {
									// the trip has to arrive before the next line can be reached
									if(newPartialRoute.arrivalTime > nextLineDepStamp )
										continue;
									prevPartialR.departureStamp = newPartialRoute.departureTime;
									prevPartialR.arrivalStamp = newPartialRoute.arrivalTime;
									// get direction
									prevPartialR.directionID = newPartialRoute.directionID;
									// get last stop
									prevPartialR.lastStopID = newPartialRoute.lastStopID;
								}
							} catch (MobileOfflineJPException e) {
								// On a data error the leg keeps its original times and the loop
								// continues with the earlier legs.
								e.printStackTrace();
							}
					}
				}

			}
			
		}
	}

	/**
	 * For the given trip information (origin stop/platform, line and
	 * destination stop) determine the latest possible trip arriving at the
	 * destination stop/platform at or before the given time.
	 * 
	 * @param originStop
	 * @param line
	 * @param destinationStop
	 * @param latestDepartureTime
	 * @return A FirstDeparture.Trip object or null if no matching trip was
	 *         found.
	 */
	public FirstDepartures.Trip determineLatestPossibleTrip(Odv originStop, Line line, Odv destinationStop, long latestDepartureTime)
			throws MobileOfflineJPException {
		if (originStop == null) {
			throw new IllegalArgumentException("Origin may not be null");
		} else if(line == null) {
				throw new IllegalArgumentException("Line may not be null");
		} else if (destinationStop == null) {
			throw new IllegalArgumentException("Destination may not be null");
		}

		// The key includes the exact millisecond, so only calls with identical arguments share an
		// entry. Only non-null results are stored.
		String lastTripIdentifier = originStop.id + ":" + (int) line.id + ":" + destinationStop.id + ":" + latestDepartureTime;

		// determine departure date from the given time
		int latestDepartureDate = dataMgr.getDate(latestDepartureTime);
		ArrayList linesFD = getFirstDeparturesForToday(line.id);
		if (linesFD == null || linesFD.size() == 0) {
			return null;
		}
		FirstDepartures.Trip latestPossibleTrip = null;
		for (int i = 0; i < linesFD.size(); i++) {
			Integer fdId = (Integer) linesFD.get(i);
			FirstDepartures fd = dataMgr.getFirstDeparture(fdId);
			FirstDepartures.Trip ft = getLatestTrip(fd, originStop, latestDepartureTime, destinationStop);

			// Among all first-departure sets of the line, the candidate with the largest
			// departure time is kept. On ties the earlier set wins.
			if (ft != null && (latestPossibleTrip == null || ft.departureTime > latestPossibleTrip.departureTime)) {
				latestPossibleTrip = ft;
			}
		}

		// check also trips of the (run beyond midnight) departures of the
		// previous day
		if (latestPossibleTrip == null) {
			// determine date for previous day
			int previousDate = dataMgr.addDaysToDate(latestDepartureDate, -1);
			// set time for last day to 23:59
			long previousTime = dataMgr.getMillis(previousDate, 2359);

			linesFD = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; linesFD != null && i < linesFD.size(); i++) {
				Integer fdId = (Integer) linesFD.get(i);
				FirstDepartures fd = dataMgr.getFirstDeparture(fdId);
				FirstDepartures.Trip ft = getLatestTrip(fd, originStop, previousTime, destinationStop);

				if (ft != null
						&& (latestPossibleTrip == null || ft.departureTime > latestPossibleTrip.departureTime)) {
					latestPossibleTrip = ft;
				}
			}
		}
		// insert in LR cache
		if (latestPossibleTrip != null)
			latestPossibleTripCache.put(lastTripIdentifier, latestPossibleTrip);
		return latestPossibleTrip;
	}

	/**
	 * For the given line and origin stop determine the next departure for the
	 * given earliest departure time. Both trips of the given day and of the
	 * following day are considered.
	 * 
	 * @param originStop
	 * @param line
	 * @param earliestDepartureTime
	 * @return An object of type FirstDeparture.Departure or null if no matching
	 *         departure was found.
	 */
	public FirstDepartures.Departure determineNextDeparture(Odv originStop, Line line, long earliestDepartureTime)
			throws MobileOfflineJPException {
		if (originStop == null) {
			throw new IllegalArgumentException("Origin may not be null");
		} else if (line == null) {
			throw new IllegalArgumentException("Line may not be null");
		}

		// determine departure date from the given time
		int earliestDepartureDate = dataMgr.getDate(earliestDepartureTime);

		FirstDepartures.Departure nextDeparture = null;

		// check trips of the given departure date
		ArrayList linesFD = getFirstDeparturesForToday(line.id);
		if (linesFD == null || linesFD.size() == 0) {
			return null;
		}
		for (int i = 0; i < linesFD.size(); i++) {
			Integer fdId = (Integer) linesFD.get(i);
			FirstDepartures fd = dataMgr.getFirstDeparture(fdId);

			if (fd == null)
				continue;

			FirstDepartures.Departure nd = getNextDepartureForLine(fd, originStop, earliestDepartureTime);

			if (nd != null && (nextDeparture == null || nd.departureTime < nextDeparture.departureTime)) {
				nextDeparture = nd;
			}
		}

		// check also trips of the following departure date
		if (nextDeparture == null) {
			// determine date for the next day
			int nextDate = dataMgr.addDaysToDate(earliestDepartureDate, 1);
			// set time to 00:00 (next day)
			long nextTime = dataMgr.getMillis(nextDate, 0);

			// Unlike determineNextPossibleTrip, the next day is searched whenever nothing was
			// found today, starting at its 00:00.
			linesFD = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; linesFD != null && i < linesFD.size(); i++) {
				Integer fdId = (Integer) linesFD.get(i);
				FirstDepartures fd = dataMgr.getFirstDeparture(fdId);

				if (fd == null)
					continue;

				FirstDepartures.Departure nd = getNextDepartureForLine(fd, originStop, nextTime);

				if (nd != null && (nextDeparture == null || nd.departureTime < nextDeparture.departureTime)) {
					nextDeparture = nd;
				}
			}
		}

		return nextDeparture;
	}

	/**
	 * For the given trip information (origin stop/platform, line and
	 * destination stop) determine the next possible trip having the right
	 * sequence of stops and departing after the earliest departure.
	 * 
	 * @param originStop
	 * @param line
	 * @param destinationStop
	 * @param earliestDepartureTime
	 * @return A FirstDeparture.Trip object or null if no matching trip departs
	 *         after the given time.
	 */
	public FirstDepartures.Trip determineNextPossibleTrip(Odv originStop, Line line, Odv destinationStop, long earliestDepartureTime)
			throws MobileOfflineJPException {
		if (originStop == null) {
			throw new IllegalArgumentException("Origin may not be null");
		} else if (line == null) {
			throw new IllegalArgumentException("Line may not be null");
		} else if (destinationStop == null) {
			throw new IllegalArgumentException("Destination may not be null");
		}

		String nextTripIdentifier = originStop.id + ":" + (int) line.id + ":" + destinationStop.id + ":" + earliestDepartureTime;

		// The cache uses the same key scheme. A hit returns the same Trip instance. A search that
		// found nothing is not cached, so it is repeated on every call.
		if (nextPossibleTripCache.containsKey(nextTripIdentifier)) {
			return (FirstDepartures.Trip) nextPossibleTripCache.get(nextTripIdentifier);
		}

		ArrayList linesFD = getFirstDeparturesForToday(line.id);
		if (linesFD == null || linesFD.size() == 0) {
			return null;
		}
		FirstDepartures.Trip nextPossibleTrip = null;
		for (int i = 0; i < linesFD.size(); i++) {
			Integer fdId = (Integer) linesFD.get(i);
			FirstDepartures fd = dataMgr.getFirstDeparture(fdId);
			FirstDepartures.Trip ft = getNextTrip(fd, originStop.id, earliestDepartureTime, destinationStop.id);

			if (ft != null && (nextPossibleTrip == null || ft.departureTime < nextPossibleTrip.departureTime)) {
				nextPossibleTrip = ft;
			}
		}

		// check also trips of the following departure date
		if (nextPossibleTrip == null && needConsiderNextDay) {
			// determine date of the next day
			int nextDate = dataMgr.addDaysToDate(date, 1);
			// set time to 00:00 (next day)
			long nextTime = dataMgr.getMillis(nextDate, 0);

			// This is reached only when setServiceRestrictionsForTime found that the overrun
			// window crosses midnight. The next day is derived from the field date, not from
			// earliestDepartureTime.
			linesFD = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; linesFD != null && i < linesFD.size(); i++) {
				Integer fdId = (Integer) linesFD.get(i);
				FirstDepartures fd = dataMgr.getFirstDeparture(fdId);
				FirstDepartures.Trip ft = getNextTrip(fd, originStop.id, nextTime, destinationStop.id);

				if (ft != null && (nextPossibleTrip == null || ft.departureTime < nextPossibleTrip.departureTime)) {
					nextPossibleTrip = ft;
				}
			}
		}

		// insert into local cache
		if (nextPossibleTrip != null)
			nextPossibleTripCache.put(nextTripIdentifier, nextPossibleTrip);
		return nextPossibleTrip;
	}

	public void DumpHashMapStat() {
		System.out.println("HashMap    firstDeparturesForLineTodayCache has " + firstDeparturesForLineTodayCache.size()
				+ " elements");
		System.out.println("HashMap firstDeparturesForLineTomorrowCache has "
				+ firstDeparturesForLineTomorrowCache.size() + " elements");
		System.out.println("HashMap             latestPossibleTripCache has " + latestPossibleTripCache.size()
				+ " elements");
		System.out.println("HashMap               nextPossibleTripCache has " + nextPossibleTripCache.size()
				+ " elements");
	}

	public ArrayList<Integer> getFirstDeparturesForToday(short lineID) {
		// The autoboxed Short matches the Short keys stored below. A null list from the data
		// manager is cached as well, so the lookup is not repeated; callers check for null.
		if (firstDeparturesForLineTodayCache.containsKey(lineID)) {
			return firstDeparturesForLineTodayCache.get(lineID);
		} else {
			ArrayList<Integer> ret = this.dataMgr.getFirstDeparturesIDs(servRestrictIdsToday, lineID);
			firstDeparturesForLineTodayCache.put(new Short(lineID), ret);

			return ret;
		}

	}

	public ArrayList getFirstDeparturesForTomorrow(short lineID) {
		Short ID = new Short(lineID);

		if (firstDeparturesForLineTomorrowCache.containsKey(ID)) {
			return (ArrayList) firstDeparturesForLineTomorrowCache.get(ID);
		} else {
			ArrayList ret = this.dataMgr.getFirstDeparturesIDs(servRestrictIdsTomorrow, lineID);
			firstDeparturesForLineTomorrowCache.put(ID, ret);

			return ret;
		}

	}

	public long getLatestDepartureTime() {
		return latestDepartureTime;
	}

	/**
	 * Determine the latest trip (= trip which arrives latest at or before the
	 * given time) between the given origin and destination stops.
	 * 
	 * @param firstDepartures
	 * @param originStop
	 * @param latestDepartureTime
	 * @param destinationStop
	 * @return the matching trip or null if none was found
	 */
	public FirstDepartures.Trip getLatestTrip(FirstDepartures firstDepartures, Odv originStop, long latestDepartureTime,
			Odv destinationStop) {
		// reference point of the day the launch times are relative to
		final long OFFSET_TIME = latestDepartureTime - latestDepartureTime / 1000L % 86400L * 1000L;

		FirstDepartures.TripLaunch[] tripLaunches = firstDepartures.launches;

		FirstDepartures.Trip trip = firstDepartures.new Trip();
		trip.arrivalTime = Long.MAX_VALUE;
		trip.departureTime = Long.MAX_VALUE;
		short departureDuration = 0;
		short arrivalDuration = 0;
		JourneyPatternTime journeyTime = null;
		boolean updateJPT = true;
		boolean found = false;
		// We search backwards from the latest to first trip
		for (int i = tripLaunches.length - 1; i >= 0; i--) {
			// Every launch is scanned, since there is no early exit here, unlike getNextTrip.
			FirstDepartures.TripLaunch tripLaunch = tripLaunches[i];
			int depTimeHours = tripLaunch.depTime / 100;
			int depTimeMinutes = tripLaunch.depTime % 100;

			// Launch times are HHMM values. For example, 1425 gives (14*60+25)*60*1000 =
			// 51,900,000 ms, which is added to OFFSET_TIME. OFFSET_TIME is the UTC midnight of the
			// given time's day plus its sub-second remainder: t = 90,061,500 gives 86,400,500.
			long depTimeEpoc = OFFSET_TIME + ((depTimeHours * 60) + depTimeMinutes) * 60 * 1000;

			if (depTimeEpoc <= latestDepartureTime) {
				// The pattern is fetched again only when the launch's pattern changes. updateJPT
				// defers the arrival lookup until a launch of that pattern passes the departure
				// test. A negative duration skips the launch.
				if (journeyTime == null || journeyTime.id != tripLaunch.journeyPatternID) {
					journeyTime = dataMgr.getJourneyPatternTime(tripLaunch.journeyPatternID);

					if (journeyTime == null) {
						continue;
					}

					departureDuration = journeyTime.getDurationTo(originStop.id, destinationStop.id, false);
					updateJPT = true;
				}

				if (departureDuration >= 0) {
					long scheduledDepartureTime = depTimeEpoc + (departureDuration * 60 * 1000);

					if (scheduledDepartureTime <= latestDepartureTime) {
						if (updateJPT) {
							arrivalDuration = journeyTime.getDurationTo(originStop.id, destinationStop.id, true);
							updateJPT = false;
						}

						if (arrivalDuration >= 0) {
							long scheduledArrivalTime = depTimeEpoc + (arrivalDuration * 60 * 1000);

							// trip.arrivalTime starts at Long.MAX_VALUE, so only the !found test
							// lets the first candidate in. After that, only a later arrival that
							// is still at or before the limit replaces it.
							if (scheduledArrivalTime <= latestDepartureTime
									&& (!found || trip.arrivalTime < scheduledArrivalTime)) {
								trip.arrivalTime = scheduledArrivalTime;
								trip.departureTime = scheduledDepartureTime;
								trip.originStopID = originStop.id;
								trip.destinationStopID = destinationStop.id;
								trip.directionID = journeyTime.getDirectionAtStop(originStop.id);
								trip.lastStopID = journeyTime.getLastStopID();
								trip.firstDepartureID = firstDepartures.id;
								trip.sequenceNumber = (short) i;
								trip.journeyPatternID = tripLaunch.journeyPatternID;

								found = true;
							}
						}
					}
				}
			}
		}

		if (!found) {
			return null;
		}

		return trip;
	}

	public int getMaxJourneyRunTime() {
		return maxJourneyRunTime;
	}

	/**
	 * Determine the next departure (= departure which departs first at or after
	 * the given time) at the given origin stop for the previously determined
	 * line.
	 * 
	 * @param firstDepartures
	 * @param originStop
	 * @param earliestDepartureTime
	 * @return the matching departure or null if none was found
	 */
	public FirstDepartures.Departure getNextDepartureForLine(FirstDepartures firstDepartures, Odv originStop,
			long earliestDepartureTime) {
		// reference point of the day the launch times are relative to
		final long OFFSET_TIME = earliestDepartureTime - earliestDepartureTime / 1000L % 86400L * 1000L;

		FirstDepartures.TripLaunch[] tripLaunches = firstDepartures.launches;

		FirstDepartures.Departure departure = null;
		long bestDepartureTime = Long.MAX_VALUE;
		// duration from the launch to the origin stop in ms, -1 if the stop is not served
		long departureDuration = -1L;
		JourneyPatternTime JPT = null;

		// there can be several trips departing at this origin stop, select the
		// earliest trip at or after earliestDepartureTime

		for (int i = 0; i < tripLaunches.length; i++) {
			FirstDepartures.TripLaunch tripLaunch = tripLaunches[i];
			int depTimeHours = tripLaunch.depTime / 100;
			int depTimeMinutes = tripLaunch.depTime % 100;

			long depTime = OFFSET_TIME + ((depTimeHours * 60) + depTimeMinutes) * 60 * 1000;

			long timeDiff = earliestDepartureTime - depTime;

			// Launches that started more than maxJourneyRunTime minutes before the requested time
			// are skipped. For example, with a limit of 90 and a request at 10:00, a launch at
			// 08:15 is 105 minutes earlier and is skipped. The long multiplier keeps the default
			// Integer.MAX_VALUE from overflowing, so by default nothing is skipped.
			if (timeDiff > (maxJourneyRunTime * 60000L)) {
				continue;
			}

			// This relies on launches being in ascending start order. Once a launch starts after
			// the best origin departure found, no later launch can leave the origin earlier, as
			// long as durations are not negative.
			if (depTime > bestDepartureTime) {
				break;
			}

			long originDepartureTime;
			if (JPT != null && JPT.id == tripLaunch.journeyPatternID) {
				if (departureDuration != -1L) {
					originDepartureTime = depTime + departureDuration;
				} else {
					originDepartureTime = Long.MAX_VALUE;
				}
			} else {
				JPT = this.dataMgr.getJourneyPatternTime(tripLaunch.journeyPatternID);

				if (JPT == null) {
					continue;
				}

				departureDuration = JPT.getDurationTo(originStop.id, -1, false);

				if (departureDuration != -1L) {
					// Minutes are converted to ms only on a fresh lookup, so the value reused for
					// following launches of the same pattern is already in ms. The -1 sentinel
					// stays unconverted.
					departureDuration *= 60000L;
					originDepartureTime = depTime + departureDuration;
				} else {
					originDepartureTime = Long.MAX_VALUE;
				}
			}

			if (originDepartureTime >= earliestDepartureTime && originDepartureTime < bestDepartureTime) {
				departure = firstDepartures.new Departure();
				departure.departureTime = originDepartureTime;
				departure.originStopID = originStop.id;
				departure.lineID = firstDepartures.lineID;
				departure.directionID = JPT.getDirectionAtStop(originStop.id);
				departure.lastStopID = JPT.getLastStopID();
				departure.firstDeparturesID = firstDepartures.id;
				departure.journeyPatternID = tripLaunch.journeyPatternID;
				departure.sequenceNumber = (short) i;
				bestDepartureTime = originDepartureTime;
			}
		}

		return departure;

	}

	/**
	 * Determine the next trip (= trip which arrives earliest and departs at or
	 * after the given time) between the given origin and destination stops.
	 * 
	 * @param firstDepartures
	 * @param originStopID
	 * @param earliestDepartureTime
	 * @param destinationStopID
	 * @return the matching trip or null if none was found
	 */
	public FirstDepartures.Trip getNextTrip(FirstDepartures firstDepartures, final int originStopID, long earliestDepartureTime, final int destinationStopID) {
		// reference point of the day the launch times are relative to
		final long OFFSET_TIME = earliestDepartureTime - earliestDepartureTime / 1000L % 86400L * 1000L;

		FirstDepartures.TripLaunch[] tripLaunches = firstDepartures.launches;

		// there can be several trips departing at this origin stop, select the
		// earliest trip at or after earliestDepartureTime
		FirstDepartures.Trip trip = firstDepartures.new Trip();
		trip.arrivalTime = Long.MAX_VALUE;
		trip.departureTime = Long.MAX_VALUE;
		short departureDuration = 0;
		short arrivalDuration = 0;
		JourneyPatternTime journeyTime = null;
		boolean updateJPT = true;
		boolean found = false;

		for (int i = 0; i < tripLaunches.length; i++) {

			FirstDepartures.TripLaunch tripLaunch = tripLaunches[i];
			int depTimeHours = tripLaunch.depTime / 100;
			int depTimeMinutes = tripLaunch.depTime % 100;

			long depTimeEpoc = OFFSET_TIME + ((depTimeHours * 60) + depTimeMinutes) * 60 * 1000;
			long timeDiff = earliestDepartureTime - depTimeEpoc;

			if (timeDiff > (maxJourneyRunTime * 60000L)) {
				System.out.println("departure time exceeds max limit: " + "[fdID] " + firstDepartures.id + " lineID: "
						+ (int) firstDepartures.lineID + " journeyPatID: " + (int) tripLaunch.journeyPatternID + " "
						+ destinationStopID);
				continue;
			}

			// This follows the same per-pattern reuse as getLatestTrip: durations are refetched
			// only when the pattern changes.
			if (journeyTime == null || journeyTime.id != tripLaunch.journeyPatternID) {
				journeyTime = dataMgr.getJourneyPatternTime(tripLaunch.journeyPatternID);

				if (journeyTime == null) {
					continue;
				}

				departureDuration = journeyTime.getDurationTo(originStopID, destinationStopID, false);
				updateJPT = true;
			}

			if (departureDuration >= 0) {
				long scheduledDepartureTime = depTimeEpoc + (departureDuration * 60 * 1000);

				if (scheduledDepartureTime >= earliestDepartureTime) {
					if (updateJPT) {
						arrivalDuration = journeyTime.getDurationTo(originStopID, destinationStopID, true);
						updateJPT = false;
					}

					if (arrivalDuration >= 0) {
						long scheduledArrivalTime = depTimeEpoc + (arrivalDuration * 60 * 1000);

						if (trip.arrivalTime > scheduledArrivalTime) {
							trip.arrivalTime = scheduledArrivalTime;
							trip.departureTime = scheduledDepartureTime;
							trip.originStopID = originStopID;
							trip.destinationStopID = destinationStopID;
							trip.directionID = journeyTime.getDirectionAtStop(originStopID);
							trip.lastStopID = journeyTime.getLastStopID();
							trip.firstDepartureID = firstDepartures.id;
							trip.sequenceNumber = (short) i;
							trip.journeyPatternID = tripLaunch.journeyPatternID;
							found = true;

						}

						// This uses the same ascending-order assumption: a launch starting after
						// the best origin departure ends the scan. It is only reached for launches
						// that serve both stops.
						if (depTimeEpoc > trip.departureTime) {
							break;
						}
					}
				}
			}

		}
		if (!found) {
			return null;
		}

		return trip;

	}

	public ArrayList getProhibitedMots() {
		return excludedMots;
	}

	public short[] getServRestrictIdsToday() {
		return servRestrictIdsToday;
	}

	public short[] getServRestrictIdsTomorrow() {
		return servRestrictIdsTomorrow;
	}

	public int getWalkTimeBySpeed(int duration) {
		if (walkSpeed == WALK_SPEED_FAST) {
			// Integer division: 180,000 ms becomes 90,000 ms when fast, or 360,000 ms when slow.
			return duration / 2;
		} else if (walkSpeed == WALK_SPEED_SLOW) {
			return duration * 2;
		} else {
			return duration;
		}
	}

	/**
	 * Insert new path in a sorted list of paths according to the arrival time
	 * and departure time respectively. It checks whether the new path is
	 * already contained in the result set.
	 * 
	 * @param result
	 * @param newPath
	 * @param maxConn
	 * @param isSearchByDep
	 */
	public boolean insertOrdered(ArrayList result, KernelRoute newPath, int maxConn, boolean isSearchByDep) {
		// don't insert it if it exists....
		if (resultContains(result, newPath)) {
			return true;
		}

		// just add path if empty resultset
		if (result.size() == 0) {
			// An empty list takes the path even when maxConn is 0, because the trim below is not
			// reached.
			result.add(newPath);

			return true;
		}

		boolean inserted = false;
		boolean andStop = false;

		// iterate through existing paths in results to find the proper position
		// to insert the new path
		for (int i = 0; i < result.size(); i++) {
			KernelRoute item = (KernelRoute) result.get(i);
			boolean arrEquals = newPath.getArrivalStamp() == item.getArrivalStamp();
			boolean depEquals = newPath.getDepartureStamp() == item.getDepartureStamp();

			// insert/replace the trip in a position where item is ordered properly relative to the list
			if (!inserted
					&& ((isSearchByDep && (newPath.compareForSearchByDeparture(item) > 0))
					|| (!isSearchByDep && (newPath.compareForSearchByArrival(item) > 0)))) {
				// Replacing instead of inserting keeps only one of two paths that share the
				// arrival (departure search) or the departure (arrival search).
				if ((isSearchByDep && arrEquals) || (!isSearchByDep && depEquals)) {
					// equal arrival (departure search) or equal departure (arrival search): replace the item
					result.set(i, newPath);
				} else
					result.add(i, newPath);

				inserted = true;
			}

			// The scan also stops at the first item sharing either stamp, even when nothing was
			// inserted. andStop then still counts as a hit for the return value.
			if (inserted || arrEquals || depEquals) {
				andStop = true;
				break;
			}
		}

		// Returns false only when the list was full and the path neither went in before any item
		// nor shared a stamp. For example, with maxConn 3 and three paths, no match leaves the
		// list unchanged and returns false.
		boolean ret = true;

		// if there are less connections than the params and the test is ok
		if (result.size() < maxConn) {
			// With room left, a path that was not placed in the loop, including one that only
			// shared a stamp, is appended at the end.
			if (!resultContains(result, newPath)) {
				result.add(newPath);
			}

			if (result.size() > maxConn) {
				ret = andStop;
			}
		} else {
			ret = andStop;
		}

		// if number of results is greater than allowed
		while (result.size() > maxConn) {
			// Trimming from the end can drop the path just inserted if it landed at index maxConn
			// or beyond.
			result.remove(maxConn);
		}

		return ret;
	}

	public boolean isAllowedLine(Line line) {
		if (excludedMots != null && excludedMots.size() > 0) {
			// excludedMots must hold Byte objects. Byte.equals is false for an Integer of the same
			// value, so such entries never exclude a line.
			Byte mot = new Byte(line.getMot());
			if (excludedMots.contains(mot)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if a FirstDepartures object has a journey pattern serving the two
	 * stops in the right sequence.
	 * 
	 * @param firstDepartures
	 * @param currentStopID
	 * @param destinationStopID
	 * @return true if one of the journey patterns has the right sequence
	 */
	public boolean isRightDirection(FirstDepartures firstDepartures, int currentStopID, int destinationStopID) {
		FirstDepartures.TripLaunch[] tripLaunches = firstDepartures.launches;

		// Used as a set of pattern IDs already checked, so each pattern is looked up once.
		HashMap journeyPatterns = new HashMap();

		for (int i = 0; i < tripLaunches.length; i++) {
			FirstDepartures.TripLaunch tripLaunch = tripLaunches[i];

			short jpID = tripLaunch.journeyPatternID;
			Short ID = new Short(jpID);

			if (journeyPatterns.containsKey(ID)) {
				continue;
			}
			JourneyPatternTime tempJt = dataMgr.getJourneyPatternTime(ID);

			if (tempJt != null && tempJt.isRightSequence(currentStopID, destinationStopID)) {
				return true;
			}

			// remember all journey pattern IDs that have already been checked
			journeyPatterns.put(ID, ID);
		}

		return false;
	}

	/**
	 * Checks whether a given result set already contains a path.
	 * 
	 * @param result
	 * @param path
	 * @return true if an equal path is contained
	 */
	protected boolean resultContains(ArrayList result, KernelRoute path) {
		if (result.size() == 0) {
			return false;
		}

		for (int i = 0; i < result.size(); i++) {
			KernelRoute compare = (KernelRoute) result.get(i);

			boolean equal = true;

			if (compare.getPartialRouteCount() != path.getPartialRouteCount()) {
				equal = false;
			} else {
				for (int j = 0; j < compare.getPartialRouteCount(); j++) {
					KernelPartialRoute cpr = compare.getPartialRoute(j);
					KernelPartialRoute npr = path.getPartialRoute(j);

					// Stops and lines are compared by reference, so equal-valued but distinct
					// objects make paths differ. Stamps must match exactly.
					if (cpr.arrivalStamp != npr.arrivalStamp || cpr.departureStamp != npr.departureStamp
							|| cpr.destination != npr.destination || cpr.origin != npr.origin || cpr.line != npr.line) {
						equal = false;
					}
				}
			}

			if (equal) {
				return true;
			}
		}

		return false;
	}

	public void setExcludedMots(ArrayList mots) {
		excludedMots = mots;
	}

	public void setMaxJourneyRunTime(int mjrt) {
		maxJourneyRunTime = mjrt;
	}

	public void setServiceRestrictionsForTime(long time) {
		calcTime = time;

		date = dataMgr.getDate(time);
		// For example, a search at 23:30 with 60 overrun minutes reaches 00:30, so the next day is
		// considered.
		latestDepartureTime = time + (Kernel.getInstance().getMaxOverrunMinutes() * 60 * 1000);

		int latestDepartureDate = dataMgr.getDate(latestDepartureTime);

		// need to consider also next day only if search reaches into it
		if (latestDepartureDate == date) {
			needConsiderNextDay = false;
		} else {
			needConsiderNextDay = true;
		}

		// Today's cache is cleared before the validity check. If either date has no restriction
		// IDs, the exception is only logged. When today fails, tomorrow's IDs and cache keep their
		// previous values.
		try {
			servRestrictIdsToday = dataMgr.getServiceRestrictionIdsForDate(date);
			firstDeparturesForLineTodayCache.clear();

			if (servRestrictIdsToday == null || servRestrictIdsToday.length == 0) {
				throw new MobileOfflineJPException("Date is not valid for the JP data: " + date);
			}

			// date of next day
			int dateTomorrow = dataMgr.addDaysToDate(date, 1);
			servRestrictIdsTomorrow = dataMgr.getServiceRestrictionIdsForDate(dateTomorrow);
			firstDeparturesForLineTomorrowCache.clear();

			// check validity of the JP model for next day
			if (servRestrictIdsTomorrow == null || servRestrictIdsTomorrow.length == 0) {
				throw new MobileOfflineJPException("Date is not valid for the JP data: " + dateTomorrow);
			}

		} catch (MobileOfflineJPException e) {
			e.printStackTrace();
		}
	}

	public void setWalkSpeed(int walkSpeed) {
		// Values other than the three constants are ignored and the previous speed stays.
		if (walkSpeed == WALK_SPEED_FAST || walkSpeed == WALK_SPEED_NORMAL || walkSpeed == WALK_SPEED_SLOW) {
			this.walkSpeed = walkSpeed;
		}
	}

	/**
	 * Sorts a resultset based on the departure time.
	 * 
	 * @param source
	 * @return a new list sorted by departure time
	 */
	public ArrayList sortByDepartureTime(ArrayList source) {
		ArrayList sortedList = new ArrayList();

		for (int i = 0; i < source.size(); i++) {
			KernelRoute path;
			long depTime;
			boolean inserted = false;
			path = (KernelRoute) source.get(i);

			depTime = path.getDepartureStamp();

			for (int j = 0; j < sortedList.size(); j++) {
				long otherTime = ((KernelRoute) sortedList.get(j)).getDepartureStamp();

				// The strict comparison keeps paths with equal departure stamps in source order.
				// The source list itself is not modified.
				if (depTime < otherTime) {
					sortedList.add(j, path);
					inserted = true;
					break;
				}
			}

			if (!inserted) {
				sortedList.add(path);
			}
		}

		return sortedList;
	}
}
