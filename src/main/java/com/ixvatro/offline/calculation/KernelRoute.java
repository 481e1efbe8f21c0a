/*
 * Collects the legs of one journey and derives from them its departure, arrival, duration, and the
 * minutes spent on legs with and without a line. The first leg gives the departure stamp and the
 * last gives the arrival stamp, so legs must stay in travel order; the indexed addPartialRoute
 * lets a leg be inserted at a position. Two comparators order routes for searches by arrival or by
 * departure, and both fall back to compareGeneral on ties. The ready flag is only stored and read
 * here.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;

import java.util.ArrayList;

/**
 * All indices of functions starts at 0!
 */
public class KernelRoute {
	
	public static int RATING_CRITERIA_DURATION = 100;
	public static int RATING_CRITERIA_INTERCHANGES = 1;
	
	private boolean isReadyForPresentation = false;
	private final ArrayList partialRoutes = new ArrayList();
	
	public void addPartialRoute(KernelPartialRoute partialRoute) {
		partialRoutes.add(partialRoute);
	}

	public void addPartialRoute(KernelPartialRoute partialRoute, int index) {
		partialRoutes.add(index, partialRoute);
	}

	public void addPartialRoute(Odv origin, long departureStamp, Line line, Odv destination, long arrivalStamp) {
		KernelPartialRoute pr = new KernelPartialRoute();
		pr.origin = origin;
		pr.departureStamp = departureStamp;
		pr.line = line;
		pr.destination = destination;
		pr.arrivalStamp = arrivalStamp;
		partialRoutes.add(pr);
	}
	
	/**
	 * compares depending on departure time
	 */
	public int compareForSearchByArrival(KernelRoute r) {
		// A negative result puts this route first: the earlier first departure sorts first, and on
		// a tie the route with the later last arrival comes first. Both routes need at least one
		// leg, or get throws.
		KernelPartialRoute pr1 = (KernelPartialRoute)partialRoutes.get(0);
		KernelPartialRoute pr2 = (KernelPartialRoute)r.partialRoutes.get(0);
		long diff = pr1.departureStamp - pr2.departureStamp; 
		if (diff != 0) return (int)diff;
		
		KernelPartialRoute pr3 = (KernelPartialRoute)partialRoutes.get(partialRoutes.size() - 1);
		KernelPartialRoute pr4 = (KernelPartialRoute)r.partialRoutes.get(r.partialRoutes.size() - 1);
		diff = pr4.arrivalStamp - pr3.arrivalStamp;
		if (diff != 0) return (int)diff;

		return compareGeneral(r);
	}

	public int compareForSearchByDeparture(KernelRoute r) {
		KernelPartialRoute pr1 = (KernelPartialRoute)partialRoutes.get(partialRoutes.size() - 1);
		KernelPartialRoute pr2 = (KernelPartialRoute)r.partialRoutes.get(r.partialRoutes.size() - 1);
		// The arrival sign is reversed here, giving a negative result when this route arrives
		// later. Ties then go to the earlier first departure.
		long diff = pr2.arrivalStamp - pr1.arrivalStamp; 
		if (diff != 0) return (int)diff;
		
		KernelPartialRoute pr3 = (KernelPartialRoute)partialRoutes.get(0);
		KernelPartialRoute pr4 = (KernelPartialRoute)r.partialRoutes.get(0);
		diff = pr3.departureStamp - pr4.departureStamp;
		if (diff != 0) return (int)diff;
		
		return compareGeneral(r);
	}

	protected int compareGeneral(KernelRoute r) {
		// A negative result comes when this route has more legs. After that, the route with less
		// total vehicle time comes first, then the one with more minutes from getITTime.
		int diff = r.partialRoutes.size() - partialRoutes.size();
		if (diff != 0) return diff;
		
		diff = getVehicleTime() - r.getVehicleTime();
		if (diff != 0) return diff;
		
		diff = r.getITTime() - getITTime();
		if (diff != 0) return diff;
		
		return 0;
	}
	
	public long getArrivalStamp() {
		// Returns -1 for an empty route, and since getDepartureStamp does the same, getDuration is
		// 0 then.
		if (partialRoutes.size() > 0) return ((KernelPartialRoute)partialRoutes.get(partialRoutes.size() - 1)).arrivalStamp;
		return -1;
	}
	
	public long getDepartureStamp() {
		if (partialRoutes.size() > 0) return ((KernelPartialRoute)partialRoutes.get(0)).departureStamp;
		return -1;
	}
	
	public long getDuration() {
		return getArrivalStamp() - getDepartureStamp();
	}
	
	public int getITTime() {
		int result = 0;
		for(int i=0;i<getPartialRouteCount();++i) {
			KernelPartialRoute pr = getPartialRoute(i);
			if(pr.line == null) {
				// Only legs without a line count, and each leg is cut to whole minutes separately,
				// so a 90-second leg adds 1.
				result += ((pr.arrivalStamp - pr.departureStamp) / 60000);
			}
		}
		return result;
	}
	
	public KernelPartialRoute getLastPartialRoute() {
		if (partialRoutes.size() == 0) return null;
		return getPartialRoute(getPartialRouteCount() - 1);
	}
	
	public KernelPartialRoute getPartialRoute(int index) {
		// An out-of-range index gives null instead of throwing, unlike removePartialRoute.
		if (index < 0 || index >= partialRoutes.size()) return null;
		return (KernelPartialRoute)partialRoutes.get(index);
	}
	
	public int getPartialRouteCount() {
		return partialRoutes.size();
	}
	
	public int getVehicleTime() {
		int result = 0;
		for(int i=0;i<getPartialRouteCount();++i) {
			KernelPartialRoute pr = getPartialRoute(i);
			// Every leg counts here, with or without a line. For example, a leg from 08:00 to
			// 08:20 with a line plus one from 08:20 to 08:25 without gives 25 here and 5 in
			// getITTime.
			int partialRouteDuration = (int)((pr.arrivalStamp - pr.departureStamp) / 60000);
			result += partialRouteDuration;
		}
		return result;
	}
	
	public boolean isReadyForPresentation() {
		return isReadyForPresentation;
	}

	public void removePartialRoute(int index) {
		partialRoutes.remove(index);
	}
	
	public void setReadyForPresentation(boolean isReadyForPresentation) {
		this.isReadyForPresentation = isReadyForPresentation;
	}

	public String toString() {
		DataManager dm = DataManager.getInstance();
		String ret = "" + dm.getDate(getDepartureStamp()) + " " + dm.getTime(getDepartureStamp());
		ret += " - " + dm.getDate(getArrivalStamp()) + " " + dm.getTime(getArrivalStamp());
		ret += " (" + getPartialRouteCount() + " interchanges)";
		return ret;
	}
}
