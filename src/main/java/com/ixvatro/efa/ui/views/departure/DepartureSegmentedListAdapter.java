/*
 * Groups departures into segments keyed by departure point and flattens them into one ListView row
 * sequence: each segment gives a header row, then, unless collapsed, its departures in time order,
 * and each expanded departure is followed by one row per next stop. add inserts into the segment
 * map and re-sorts segments by distance from the origin. getCount, getItem and getView all walk
 * the same shared state (segment map, segment order, collapsed segments, expanded departures), so
 * a change to one row rule must be made in all three. Header clicks toggle collapse, and
 * showNextDepartures and hideNextDepartures toggle expansion, each calling notifyDataSetChanged.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;

public class DepartureSegmentedListAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Maps each segment point to its departures, kept sorted by add; the keys are also how getView
     * tells a header Odv from a next-stop Odv.
     */
    private final HashMap<Odv, ArrayList<Departure>> segements = new HashMap<Odv, ArrayList<Departure>>();
    /**
     * Display order of segments, rebuilt by refreshSegmentOrder after every add and walked by
     * getItem to map positions to rows.
     */
    private ArrayList<Odv> orderedDeparturePoints = new ArrayList<Odv>();
    private final Context context;
    private final TextView dummyView; // to be returned when the internal list gets corrupted for any reason.
    private Odv origin = null;
    private OnClickListener departureClickListener = null;

    /**
     * Collapsed segments: their header row stays, but their departures and next stops are neither
     * counted nor returned.
     */
    private final ArrayList<Odv> hiddenSegments = new ArrayList<Odv>();
    /**
     * Expanded departures: each adds one row per entry of getNextStops() directly after its own
     * row.
     */
    private final ArrayList<Departure> maximizedDepartures = new ArrayList<Departure>();

    /**
     * Used only by updateBearing to reach the header views currently on screen.
     */
    private final ListView list;

    public DepartureSegmentedListAdapter(Context context, ListView list) {

        this.context = context;
        this.list = list;
        this.dummyView = new TextView(context);
        this.dummyView.setText("");
        // The "NA" tag matches none of the tags getView checks, so if the dummy is recycled as
        // convertView a fresh view is built.
        this.dummyView.setTag("NA");
    }

    public synchronized void add(Departure departure) {

        Odv segmentPoint = null;
        // Reuses an existing segment point with the same name and ID; the loop does not break, so
        // the last match wins. With no match, the departure's own point becomes the segment.
        for (int c = 0; c < orderedDeparturePoints.size(); c++) {
            Odv point = orderedDeparturePoints.get(c);
            if (point.getName().equals(departure.getDeparturePoint().getName()) && point.getID().equals(departure.getDeparturePoint().getID()))
                segmentPoint = point;
        }
        if (segmentPoint == null) segmentPoint = departure.getDeparturePoint();

        ArrayList<Departure> segmentList;
        if (this.segements.containsKey(segmentPoint)) {
            segmentList = this.segements.get(segmentPoint);
        } else {
            segmentList = new ArrayList<Departure>();
            // A new segment is appended here; its final place is set by refreshSegmentOrder below.
            this.segements.put(departure.getDeparturePoint(), segmentList);
            orderedDeparturePoints.add(departure.getDeparturePoint());
        }

        // Sorts by realtime unless the display type starts with "DelayOnly" and forced realtime
        // sorting is off; a null display type also means realtime.
        boolean orderByRealDepartureTime = (AppConfig.getInstance().Departures_DisplayType == null || (AppConfig.getInstance().Departures_DisplayType != null && (!AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")) || AppConfig.getInstance().Departures_ForceSortingAfterRealTime));
        long departureTime = (orderByRealDepartureTime) ? departure.getRealtimeDepartureTime() : departure.getPlannedDepartureTime();
        // Inserts before the first entry with a strictly later time, so equal times keep arrival
        // order: inserting 20 into 10, 20, 30 gives 10, 20, 20, 30. Setting departure to null
        // marks it inserted, so the append below runs only when no later entry exists.
        for (int c = 0; c < segmentList.size(); c++) {
            long insertedDepartureTime = (orderByRealDepartureTime) ? segmentList.get(c).getRealtimeDepartureTime() : segmentList.get(c).getPlannedDepartureTime();
            if (departureTime < insertedDepartureTime) {
                segmentList.add(c, departure);
                departure = null;
                break;
            }
        }
        if (departure != null) segmentList.add(departure);
        // Also calls notifyDataSetChanged, so every single add refreshes the list.
        refreshSegmentOrder();
    }

    public synchronized boolean areNextStopsShown(Departure departure) {
        return maximizedDepartures.contains(departure);
    }

    private synchronized void checkForInvalidDepartures() {
        if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes == true) {
            ArrayList<Departure> departuresToDelete = new ArrayList<Departure>();
            for (ArrayList<Departure> segmentList : this.segements.values()) {
                for (Departure departure : segmentList) {
                    // The cast applies to the millisecond difference before the divisions, and
                    // integer division truncates toward zero: -30000 ms gives 0 and is kept,
                    // -60000 ms gives -1 and is removed.
                    int currentCountdown = (int) (departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 1000 / 60;
                    if (currentCountdown < 0) {
                        // delete
                        departuresToDelete.add(departure);
                    }
                }
                // Removal happens after the loop because removing from segmentList while iterating
                // it would throw ConcurrentModificationException.
                for (Departure departure : departuresToDelete) {
                    segmentList.remove(departure);
                }
                // The buffer is reused for the next segment's list.
                departuresToDelete.clear();
            }
        }
    }

    /**
     * Does not call notifyDataSetChanged; origin and click listener are kept.
     */
    public synchronized void clear() {
        orderedDeparturePoints.clear();
        maximizedDepartures.clear();
        segements.clear();
        hiddenSegments.clear();
    }

    private DepartureHeaderView createDepartureHeaderView(Odv segmentPoint) {
        DepartureHeaderView view = new DepartureHeaderView(context);
        fillDepartureHeaderView(segmentPoint, view);
        return view;
    }

    private DepartureView createDepartureView(Departure departure) {
        DepartureView view = new DepartureView(context);
        view.setDeparture(departure);
        view.setOnClickListener(departureClickListener);
        return view;
    }

    private View createNextStopsView(Odv nextStop) {
        DepartureView view = new DepartureView(context, R.layout.departure_view_plain);
        fillNextStopView(view, nextStop);
        return view;
    }

    /**
     * Matches by reference, so only the exact Odv instances held in an expanded departure's next
     * stops (as getItem returns them) are found; otherwise null.
     */
    protected Departure determineDepartureFromNextStop(Odv odv) {
        for (Departure departure : maximizedDepartures) {
            for (Odv nextStop : departure.getNextStops()) {
                if (nextStop == odv) return departure;
            }
        }
        return null;
    }

    private void fillDepartureHeaderView(Odv segmentPoint, DepartureHeaderView view) {
        view.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setHeader(segmentPoint.getName());
        // With the direction arrow enabled the arrow starts at the adapter origin; otherwise
        // origin and target are both the segment point.
        if (AppConfig.getInstance().DepartureHeaderView_ShowDirectionArrow)
            view.setOrigin(getOrigin());
        else
            view.setOrigin(segmentPoint);
        view.setTarget(segmentPoint);
        view.setDistance(getDistance(segmentPoint));
        // Routes header clicks to onClick, which toggles collapse.
        view.setListener(this);
        // State true shows the segment as collapsed.
        if (this.hiddenSegments.contains(segmentPoint)) {
            view.setState(true);
        } else {
            view.setState(false);
        }

        Bitmap mapPin = ImageHelper.getBitmap(this.context, "compass");
        view.getMapButton().initImages(mapPin, null);
    }

    private void fillNextStopView(DepartureView view, Odv nextStop) {

        Departure departure = determineDepartureFromNextStop(nextStop);
        // With no owning departure the recycled view keeps its previous content.
        if (departure == null) return;
        long realDelta = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();

        // Finds the stop's position in the trip by equalsIgnoreName; if none matches it stays 0
        // and the row is drawn as the first stop.
        int tripIndex = 0;
        for (int i = 0; i < departure.getNextStops().size(); i++) {
            if (departure.getNextStops().get(i).equalsIgnoreName(nextStop)) {
                tripIndex = i;
                break;
            }
        }

        // A stop without realtime (-1) on a monitored trip gets its planned time shifted by the
        // departure's delay, e.g. planned 12:10 with a 3-minute delay becomes 12:13. This writes
        // into the shared Odv, so the estimate persists.
        if (nextStop.getRealTime() == -1 && departure.isRealtimeMonitored()) {
            nextStop.setRealTime(nextStop.getPlannedTime() + realDelta);
        }

        boolean realtimeMonitored = departure.isRealtimeMonitored();

        // Builds a synthetic departure at the stop, linked to its parent, so DepartureView can
        // draw the stop like a departure.
        Departure tripDeparture = new Departure();
        tripDeparture.setParentDeparture(departure);
        tripDeparture.setRealtimeMonitored(realtimeMonitored);
        tripDeparture.setLine(departure.getLine());
        tripDeparture.getDeparturePoint().setCoords(nextStop.getCoordX(), nextStop.getCoordY());
        tripDeparture.getDeparturePoint().setName(nextStop.getName());
        tripDeparture.getDeparturePoint().setPlannedTime(nextStop.getPlannedTime());
        tripDeparture.getDeparturePoint().setRealTime(realtimeMonitored ? nextStop.getRealTime() : nextStop.getPlannedTime());

        view.setFirstTripEvent(tripIndex == 0);
        view.setLastTripEvent(tripIndex == departure.getNextStops().size() - 1);
        // The separator is drawn only after the last stop, closing the expanded block.
        view.setShowSeparator(tripIndex == departure.getNextStops().size() - 1);
        view.setOnClickListener(departureClickListener);
        view.setDeparture(tripDeparture);
        view.setChildEventsShown(true);
        // Progress is reset for recycled views and set to 100 only once the stop's realtime has
        // passed.
        view.setProgressOfTripEvent(-1);

        long now = DateTimeHelper.now();
        if (view.getDeparture().getRealtimeDepartureTime() > 0 && now > view.getDeparture().getRealtimeDepartureTime()) {
            view.setProgressOfTripEvent(100);
        }
    }

    /**
     * Returns a new list in map iteration order, including departures of collapsed segments.
     */
    public synchronized ArrayList<Departure> getAllDepartures() {
        ArrayList<Departure> departures = new ArrayList<Departure>();
        for (Odv odv : this.segements.keySet()) {
            ArrayList<Departure> list = this.segements.get(odv);
            departures.addAll(list);
        }
        return departures;
    }

    @Override
    public synchronized int getCount() {
        int c = 0;
        for (Odv odv : this.segements.keySet()) {
            c++; // segment
            if (!this.hiddenSegments.contains(odv)) {
                ArrayList<Departure> list = this.segements.get(odv);
                c += list.size(); // departures in segment
                for (Departure departure : list) {
                    if (this.maximizedDepartures.contains(departure)) {
                        c += departure.getNextStops().size();
                    }
                }
            }
        }
        return c;
    }

    public OnClickListener getDepartureClickListener() {
        return departureClickListener;
    }

    /**
     * Returns -1 when there is no origin, the origin lacks coordinates or its map name is
     * "NETWORK"; returns 0 when the origin is a stop with the segment's ID.
     */
    protected int getDistance(Odv segmentPoint) {
        int distance = -1;
        if (this.origin != null && this.origin.getCoordX() != -1 && this.origin.getCoordY() != -1 && !origin.getMapName().equals("NETWORK")) {
            distance = this.origin.distanceTo(segmentPoint);

            if (this.origin.getType().equals("stop") && segmentPoint.getID().equals(this.origin.getID())) {
                distance = 0;
            }
        }
        return distance;
    }

    @Override
    public synchronized Object getItem(int position) {
        int currentIndex = 0;
        boolean skip;

        // Counts rows in display order: the header sits at the current index, each departure and
        // each next stop of an expanded departure take the next index; positions past the end give
        // null.
        for (int s = 0; s < this.orderedDeparturePoints.size(); s++) {
            Odv segmentOdv = this.orderedDeparturePoints.get(s);
            if (currentIndex == position) return segmentOdv; // segment header

            skip = false;
            if (this.hiddenSegments.contains(segmentOdv)) skip = true;

            if (!skip) {
                ArrayList<Departure> departureList = this.segements.get(segmentOdv);
                for (int i = 0; i < departureList.size(); i++) {
                    currentIndex++;
                    Departure departure = departureList.get(i);
                    if (currentIndex == position) return departure;

                    if (this.maximizedDepartures.contains(departure)) {
                        if (departure.getNextStops().size() > 0) {
                            for (Odv nextStopOdv : departure.getNextStops()) {
                                currentIndex++;
                                if (currentIndex == position) return nextStopOdv;
                            }
                        }
                    }
                }
            }
            // Advances past the last row of this segment, or past the header alone if it is
            // collapsed, so the next header gets the following index.
            currentIndex++;
        }
        return null; // index not found?
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    public Odv getOrigin() {
        return origin;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        // check if segment or departure
        Object object = getItem(position);
        // Headers and next stops are both Odv; only headers are keys of the segment map.
        if (object instanceof Odv && this.segements.containsKey(object)) {

            Odv segmentOdv = (Odv) object;

            // Recycling is by tag, set when each kind of view is created, so a recycled view of
            // another kind is ignored and a new one built.
            if (convertView != null && convertView.getTag().equals("DepartureHeader")) {
                DepartureHeaderView headerView = (DepartureHeaderView) convertView;
                fillDepartureHeaderView(segmentOdv, headerView);
                return headerView;
            } else {
                DepartureHeaderView headerView = createDepartureHeaderView(segmentOdv);
                headerView.setTag("DepartureHeader");
                return headerView;
            }
        } else if (object instanceof Odv) { // next stop
            Odv nextStopOdv = (Odv) object;
            if (convertView != null && convertView.getTag().equals("NextStop")) {
                DepartureView nextStopView = (DepartureView) convertView;
                fillNextStopView(nextStopView, nextStopOdv);
                return nextStopView;
            } else {
                View nextStopView = createNextStopsView((Odv) object);
                nextStopView.setTag("NextStop");
                return nextStopView;
            }
        } else if (object instanceof Departure) {
            Departure departure = (Departure) object;
            if (convertView != null && convertView.getTag().equals("Departure")) {
                DepartureView departureView = (DepartureView) convertView;
                // The click listener was set at creation, so a listener set later reaches only
                // newly created departure views.
                departureView.setDeparture(departure);
                return departureView;
            } else {
                View departureView = createDepartureView(departure);
                departureView.setTag("Departure");
                return departureView;
            }
        }

        // default = return a dummy view.
        return this.dummyView;
    }

    public synchronized void hideNextDepartures(Departure departure) {
        this.maximizedDepartures.remove(departure);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Toggles the segment's collapsed state and redraws; the header's target is the segment
        // point set in fillDepartureHeaderView.
        if (view instanceof DepartureHeaderView) {
            DepartureHeaderView headerView = (DepartureHeaderView) view;
            if (headerView.getTarget() != null) {
                Odv odv = headerView.getTarget();
                if (!this.hiddenSegments.contains(odv)) {
                    this.hiddenSegments.add(odv);
                    ((DepartureHeaderView) view).setState(true);
                } else {
                    this.hiddenSegments.remove(odv);
                    ((DepartureHeaderView) view).setState(false);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Insertion sort of segments by ascending distanceTo(origin), ties keeping their earlier
     * order: distances 300, 100, 200 become 100, 200, 300. The sorted list replaces the old
     * reference.
     */
    private void refreshSegmentOrder() {
        ArrayList<Odv> departurePoints = new ArrayList<Odv>();
        int i;
        for (Odv newPoint : this.orderedDeparturePoints) {
            if (departurePoints.size() == 0) {
                departurePoints.add(newPoint);
                continue;
            }

            for (i = 0; i < departurePoints.size(); i++) {
                if (departurePoints.get(i).distanceTo(this.origin) > newPoint.distanceTo(this.origin)) {
                    departurePoints.add(i, newPoint);
                    newPoint = null;
                    break;
                }
            }
            if (newPoint != null) {
                departurePoints.add(newPoint);
            }
        }
        this.orderedDeparturePoints = departurePoints;
        notifyDataSetChanged();
    }

    public void setDepartureClickListener(OnClickListener departureClickListener) {
        this.departureClickListener = departureClickListener;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
        // A null origin falls back to the global current Odv. Segments are not re-sorted here; the
        // new origin takes effect on the next add.
        if (origin == null) this.origin = GlobalDataManager.getInstance().getCurrentOdv();
    }

    public synchronized void showNextDepartures(Departure departure) {
        this.maximizedDepartures.add(departure);
        notifyDataSetChanged();
    }

    public void updateBearing(float bearingDegree) {
        if (this.list != null) {
            for (int c = 0; c < this.list.getCount(); c++) {
                // getChildAt returns null past the views on screen, which the instanceof check
                // skips.
                View view = this.list.getChildAt(c);
                if (view instanceof DepartureHeaderView) {
                    DepartureHeaderView departureHeaderView = (DepartureHeaderView) view;
                    departureHeaderView.setBearing(bearingDegree);
                }
            }
        }
    }

    public void updateDepartureProgress() {
        // Prunes expired departures first so the redraw shows up-to-date countdowns.
        checkForInvalidDepartures();
        notifyDataSetChanged();
    }

}
