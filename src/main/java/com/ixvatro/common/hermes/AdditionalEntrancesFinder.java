/*
 * Looks up entrance and bus-point locations around a trip event and attaches the nearby ones to
 * that event. findEntrancesForTripEvent starts a CoordRequest around an origin. Its
 * CoordRequestListener collects the matches and passes them to setFoundEntrances.
 * setFoundEntrances compares each match with the event's route point and up to two route points
 * before it, taken from the list given to the constructor. Entrances are added from the listener
 * callback, not by findEntrancesForTripEvent itself.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.List;

public class AdditionalEntrancesFinder {
    private static final String LOG_TAG = "AdditionalEntranceFinder";
    private final List<RoutePoint> routePoints;

    public AdditionalEntrancesFinder(List<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }

    /**
     * Receives the coordinate search result for one trip event, which it keeps so the response can
     * be applied to that event.
     */
    class CoordRequestListener implements IHttpListener {
        private final List<RoutePoint> routePoints;
        private final TripEvent tripEvent;

        CoordRequestListener(final List<RoutePoint> routePoints, final TripEvent tripEvent) {
            this.routePoints = routePoints;
            this.tripEvent = tripEvent;
        }

        @Override
        public void onResponseReceived(HttpRequest request) {
            List<Odv> results = new ArrayList<Odv>();
            // A response that is not a CoordRequest still reaches setFoundEntrances with an empty
            // list, so nothing is added.
            if (request instanceof CoordRequest) {
                CoordRequest coordRequest = (CoordRequest) request;
                for (Odv odv : coordRequest.getFoundMatches()) {
                    results.add(odv.copy());
                }
            }
            setFoundEntrances(results, tripEvent);
        }

        @Override
        public void onAborted(HttpRequest request) {

        }

        @Override
        public void onContentUpdate(HttpRequest request) {

        }
    }

    public void findEntrancesForTripEvent(Odv origin, TripEvent tripEvent) {
        int search_radius = 300;
        // The search uses radius 300 around the origin, and the listener ties this trip event to
        // the response.
        CoordRequest coordRequest = new CoordRequest(origin, search_radius, new CoordRequestListener(routePoints, tripEvent), null);
        // These filters limit the search to ENTRANCE and BUS_POINT matches.
        coordRequest.addFilter("ENTRANCE");
        coordRequest.addFilter("BUS_POINT");
        coordRequest.setLiveListener(new LiveUpdateListener() {
            @Override
            public void onContentUpdate(Object result, Object cmdType) {
            }
        });
        coordRequest.start();
    }

    protected void setFoundEntrances(List<Odv> foundEntrances, TripEvent tripEvent) {
        // Routes through the class-level routePoints, so the event's route point index must be
        // valid for the list passed to the constructor.
        Log.d(LOG_TAG, "tripEvent: " + tripEvent.toLongerString());
        for (Odv res : foundEntrances) {
            Log.d(LOG_TAG, "result: " + res.toString());
        }
        // start at current Station and go backwards
        int index = tripEvent.getRoutePointIndex();
        int maxIndexDiff = 3;
        // Checks the event's own route point and at most two before it; with route point index 1
        // it checks indexes 1 and 0, then stops at -1.
        for (int curIndex = 0; curIndex < maxIndexDiff; curIndex++) {
            index = tripEvent.getRoutePointIndex() - curIndex;
            if (index < 0)
                break;
            RoutePoint routePoint = routePoints.get(index);
            for (Odv odv : foundEntrances) {
                double distance = odv.distanceTo((float) routePoint.getX(), (float) routePoint.getY());
                // todo remove hard coded constant
                if (distance < 20) {
                    // An entrance is added only when the event location's X and Y both differ from
                    // this route point's coordinates.
                    if (tripEvent.getLocation().getCoordX() != routePoint.getX() && tripEvent.getLocation().getCoordY() != routePoint.getY()) {
                        tripEvent.addEntrance(odv.copy());
                        Log.d(LOG_TAG, "Added, index,distance " + index + " " + distance + " " + odv.toString());
                    }
                } else {
                    Log.d(LOG_TAG, "index,distance " + index + " " + distance + " " + odv.toString());
                }
            }
        }
    }
}
