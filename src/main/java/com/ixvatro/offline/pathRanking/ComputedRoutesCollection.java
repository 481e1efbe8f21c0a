/*
 * Caches computed routes by ascending departure time, each tagged with the earliest search time
 * that found it, and looks up which cached route serves a given search time. add keeps the list
 * sorted with one item per departure; searchTimeIndex walks it in that order.
 */
package com.ixvatro.offline.pathRanking;

import com.ixvatro.offline.calculation.KernelRoute;

import java.util.ArrayList;

public class ComputedRoutesCollection {
    final ArrayList theCollection = new ArrayList();

    public void add(long searchTime, KernelRoute route) {
        CollectionItem ci = new CollectionItem();
        ci.departureTime = route.getDepartureStamp();
        ci.searchTime = searchTime;
        ci.route = route;

        // Inserts before the first later departure, or appends; e.g. departures 10, 30 plus a new
        // 20 give 10, 20, 30.
        for (int i = 0; i < theCollection.size(); i++) {
            CollectionItem tci = (CollectionItem) theCollection.get(i);

            if (tci.departureTime == ci.departureTime) {  // keep existing route for same departure time, only lower its search time
                if (ci.searchTime < tci.searchTime) {
                    tci.searchTime = ci.searchTime;
                }
                return;
            } else if (ci.departureTime < tci.departureTime) {
                theCollection.add(i, ci);
                return;
            }
        }
        theCollection.add(ci);

    }

    public KernelRoute getBySearchTime(long searchTime) {
        int idx = searchTimeIndex(searchTime);

        if (idx != -1)
            return ((CollectionItem) theCollection.get(idx)).route;
        else
            return null;
    }

    /**
     * Also yields null when that route arrives after maxArrivalTime.
     */
    public KernelRoute getBySearchTime(long searchTime, long maxArrivalTime) {
        KernelRoute bestRoute = getBySearchTime(searchTime);

        if ((bestRoute != null) && (bestRoute.getArrivalStamp() <= maxArrivalTime))
            return bestRoute;
        else
            return null;
    }

    /**
     * Returns the first item departing after searchTime, but stops with -1 once an item's search
     * time exceeds searchTime, so a route first found by a later search is not reused.
     */
    protected int searchTimeIndex(long searchTime) {

        if (theCollection.size() == 0)
            return -1;
        for (int i = 0; i < theCollection.size(); i++) {
            CollectionItem tci = (CollectionItem) theCollection.get(i);

            if (tci.searchTime > searchTime)
                return -1;
            else if (searchTime < tci.departureTime)
                return i;
        }
        return -1;
    }

    private class CollectionItem {
        long searchTime;
        long departureTime;
        KernelRoute route;
    }
}
