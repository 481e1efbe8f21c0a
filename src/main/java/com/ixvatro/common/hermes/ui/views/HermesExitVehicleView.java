/*
 * Shows one "ride and exit" step of a public transport trip: the exit stop, a count of the stops
 * still ahead, and, when expanded, either a scrolling list of the stops passed through or a map of
 * the route. The stops passed through are the child events of the wrapped HermesTripEvent, and the
 * exit stop is the event itself. In map mode, a background thread moves a vehicle marker along the
 * route by schedule times while GPS is unusable. A good GPS fix near the route stops that thread
 * through the shared isInterpolationActive flag. refreshView, driven from outside, keeps the
 * header, the interpolation state and the manual exit confirmation current.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.Calendar;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class HermesExitVehicleView extends HermesPublicTransportView
{

	/**
	 * When true, the displayed stop count includes the exit stop as well as the stops passed
	 * through.
	 */
	boolean displayExitStopInPassingThroughView = true;

    /**
     * Written by the UI-side callbacks and read by the interpolation thread in its loop condition,
     * hence volatile; clearing it ends the loop within about one second.
     */
    protected volatile boolean isInterpolationActive = false;
    /**
     * The running loop also compares itself against this field, so assigning a new thread makes
     * any older loop exit.
     */
    private volatile Thread interpolationThread;
    protected Route route;
    /**
     * Child events of the exit event, in ride order; the same list drives the stop count, the map
     * markers and the progress list.
     */
    final private List<HermesTripEvent> passingThroughStops;
    /**
     * Created only by addPassedStopsView in text mode; null until then.
     */
    private ScrollView passedStopsScrollView;
    private LinearLayout passedStopsList;
    /**
     * Stays null when the event has no children, and every use checks for that.
     */
    TextView numberOfStopsView;

	
	/**
	 * Adds the stop counter only when there is at least one stop passed through. For example, 3
	 * children give " 4 " followed by the localized stops label, because the exit stop is counted
	 * too.
	 */
	public HermesExitVehicleView (Context context, HermesTripEvent hermesTripEvent, Route route)
	{
		super(context, hermesTripEvent);
        passingThroughStops = hermesTripEvent.getChilds();
        this.route = route;

        if (passingThroughStops.size() > 0) {
            numberOfStopsView = new TextView(getContext());
            // A fresh id lets other children of the container refer to this view in relative
            // layout rules.
            numberOfStopsView.setId(UIHelper.findUnusedId(containerLayout));
            int nb = passingThroughStops.size();
            if (displayExitStopInPassingThroughView)
                nb += 1;
            numberOfStopsView.setText (" " + String.valueOf(nb) + " " + getContext().getString(R.string.stops));
            numberOfStopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
            numberOfStopsView.setTextColor(locationColor);
            numberOfStopsView.setSingleLine(true);
            numberOfStopsView.setEllipsize(TextUtils.TruncateAt.END);
            numberOfStopsView.setGravity(Gravity.CENTER_VERTICAL);
            numberOfStopsView.setPadding(viewPadding, 0, viewPadding, 0);
            containerLayout.addView(numberOfStopsView);
        }

        // Pins the counter to the right edge of the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (numberOfStopsView != null)
            numberOfStopsView.setLayoutParams(params);

        if (numberOfStopsView != null) {
            params.addRule(RelativeLayout.LEFT_OF, numberOfStopsView.getId());
        }

        // In debug builds the counter gets a red background so its bounds are visible.
        if (HERMES_DEBUGGING_ENABLED) {
            if (numberOfStopsView != null)
                numberOfStopsView.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Decides whether the interpolation thread should run; called from refreshView and
     * gpsNoLongerAvailable. It does nothing new while the view is collapsed except clear the flag.
     */
    protected void checkToStartInterpolationMode ()
    {
        if (isExpanded()) {
            Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
            // A fix farther than 1000 * 1000 distance units from the exit stop is treated as
            // unusable.
            boolean gpsTooFarAway = currentPosition.distanceTo(hermesTripEvent.getTripEvent().getLocation()) > 1000 * 1000;

            // GPS counts as usable only with valid coordinates, within that distance, and with a
            // reported accuracy of 50 or better.
            boolean useGPS = currentPosition.hasValidCoordinates() && !gpsTooFarAway && GlobalDataManager.getInstance().getCurrentOdvAccuracy() <= 50;

            // A thread is started only when none is marked active, so repeated refreshes do not
            // start duplicates.
            if (!isInterpolationActive && getViewMode() == HermesViewMode.MAP && !useGPS) {

                isInterpolationActive = true;

                interpolationThread = new Thread(interpolateVehiclePosition);
                interpolationThread.start();

            } else if (getViewMode() != HermesViewMode.MAP || useGPS) {
                // Switching away from map mode, or regaining usable GPS, lets the running loop
                // finish on its next check.
                isInterpolationActive = false;
            }
        }
        else {
            if(isInterpolationActive)
                isInterpolationActive = false;
        }
    }

    /**
     * Runs on the interpolation thread. It places a vehicle marker, then once a second places it
     * along the route at the point that the elapsed share of the current stop-to-stop schedule
     * interval gives.
     */
    protected Runnable interpolateVehiclePosition = new Runnable() {

        Marker vehicleMarker = null;
        Odv vehicle = null;
        @Override
        public void run() {

            vehicle = new Odv();
            vehicle.setIcon(ImageHelper.getBitmap(getContext(), "blue_arrow"));

            // The old map takes the vehicle as a point in its point layer; the osmdroid map
            // returns a Marker that later updates replace.
            if (!useNewMap) {
                getMapView().setStructuralLevel(0);
                getMapLevelControls().setLevel(0);
                getPointLayer().addPoint(vehicle, false);
            }
            else {
                getOsmDroidMapView().setStructuralLevel(0);
                vehicleMarker = getOsmDroidMapView().addPoint(vehicle, 4);
            }

            double coordX = hermesTripEvent.getTripEvent().getLocation().getCoordX();
            double coordY = hermesTripEvent.getTripEvent().getLocation().getCoordY();
            int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport;

            // The first frame centers on the exit stop at the default interchange zoom.
            setMapViewport((int)coordX, (int)coordY, zoomLevel);

            // The thread-identity check ends this loop once a newer thread has been assigned.
            while (isInterpolationActive && Thread.currentThread() == interpolationThread) {

                long nowMillis = DateTimeHelper.now();

                // The default segment runs from the previous trip event to the first stop passed
                // through, or to the exit stop when there are no children.
                HermesTripEvent currentTripEvent = getPreviousTripEvent();
                HermesTripEvent nextTripEvent = getHermesTripEvent();
                if (getHermesTripEvent().getChilds().size() > 0)
                    nextTripEvent = getHermesTripEvent().getChilds().get(0);
                // A time of zero or less is treated as no schedule time, and the exit stop is used
                // as the target instead.
                if (nextTripEvent.getTripEvent().getTime() <= 0)
                    nextTripEvent = getHermesTripEvent();

                boolean searchedNext = true;

                long departureTime = 0;
                if (nextTripEvent.getTripEvent().getTime() > 0)
                    departureTime = nextTripEvent.getTripEvent().getTime();

                // Once the first target's time has passed, the loop scans the later children for
                // the first one still in the future. That child becomes the target and the child
                // before it becomes the start.
                if (departureTime > 0 && nowMillis > departureTime) {
                    int i;
                    searchedNext = false;
                    for (i = 1; i < getHermesTripEvent().getChilds().size(); i++) {
                        HermesTripEvent aHermesTripEvent = getHermesTripEvent().getChilds().get(i);
                        TripEvent currentTripEvent1 = aHermesTripEvent.getTripEvent();
                        if (currentTripEvent1.getTime() > nowMillis) {
                            searchedNext = true;
                            nextTripEvent = aHermesTripEvent;
                            currentTripEvent = getHermesTripEvent().getChilds().get(i - 1);
                            break;
                        }
                    }

                }

                //instead of waiting for next position use estimated duration between stops time
                boolean approachingExitStop = false;
                // searchedNext stays false only when every child time has passed, which selects
                // the final leg to the exit stop.
                if (!searchedNext) {
                    // all passed stops are behind: move from the last passed stop towards the exit stop
                    nextTripEvent = getHermesTripEvent();
                    currentTripEvent = null;
                    if (getHermesTripEvent().getChilds().size() > 0) {
                        currentTripEvent = getHermesTripEvent().getChilds().get(getHermesTripEvent().getChilds().size() - 1);
                    }

                    searchedNext = true;
                    approachingExitStop = true;
                }

                if (searchedNext) {

                    // A null start occurs when there is no previous event and no children.
                    long progressTimeFrom = (currentTripEvent != null) ? currentTripEvent.getTripEvent().getTime() : nowMillis - 60 * 1000; //minus one minute
                    long progressTimeTo = (nextTripEvent != null) ? nextTripEvent.getTripEvent().getTime() : nowMillis;

                    //calculate 0..1 percentage depending on current t_now;
                    float factor = (float) (nowMillis - progressTimeFrom) * 1.0f / (float) (progressTimeTo - progressTimeFrom);

                    if (factor > 1)
                        factor = 1;

                    // Stop coordinates are snapped to their closest route points, so the
                    // interpolation follows the route line and not a straight line between stops.
                    RoutePoint routePointFrom = (currentTripEvent != null) ? route.getClosestPointTo((float)currentTripEvent.getTripEvent().getLocation().getCoordX(), (float)currentTripEvent.getTripEvent().getLocation().getCoordY()) : route.getPoint(0);
                    RoutePoint routePointTo = (nextTripEvent != null) ? route.getClosestPointTo((float)nextTripEvent.getTripEvent().getLocation().getCoordX(), (float)nextTripEvent.getTripEvent().getLocation().getCoordY()) : route.getPoint(route.getNumRoutePoints() - 1);

                    TwoReturnValues tv;

                    tv = route.getRoutePointBetween(routePointFrom, routePointTo, factor);

                    // A negative factor or a null result from the route skips the marker update
                    // and falls through to the branches below.
                    if (factor >= 0 && tv != null) {
                        Odv location = (Odv) tv.firstValue;
                        float direction = (Float) tv.secondValue;
                        if (location != null && location.hasValidCoordinates())
                            vehicle.setCoords(location.getCoordX(), location.getCoordY());

                        if (useNewMap) {
                            int posX = (int)vehicle.getCoordX();
                            int posY = (int)vehicle.getCoordY();

                            final float facingAngle = direction;
                            final int x = posX;
                            final int y = posY;

                            // Follows the vehicle three zoom levels out from the current osmdroid
                            // zoom.
                            int defaultZoom = useNewMap ? getOsmDroidMapView().getZoomLevel() - 3 : getMapView().getZoomlevel();

                            // Marker changes go through post so they run on the view's UI thread
                            // and not on this background thread; the marker is replaced and
                            // rotated by the negated direction.
                            post ( new Runnable () {
                                @Override
                                public void run () {
                                    getOsmDroidMapView().removePoint(vehicleMarker);
                                    vehicleMarker = getOsmDroidMapView().addPoint(vehicle, 4);
                                    vehicleMarker.setRotation(-facingAngle);
                                    vehicleMarker.setPosition(new GeoPoint(y, x));
                                }
                            });

                            setMapViewport(posX, posY, defaultZoom);

                        }
                        else
                            getMapView().setViewport((int)vehicle.getCoordX(), (int)vehicle.getCoordY());

                    }
                    else if (factor >= 1) {

                        // Reached only when the route gave no point and the factor was clamped to
                        // 1; centers on the exit stop.
                        coordX = getHermesTripEvent().getTripEvent().getLocation().getCoordX();
                        coordY = getHermesTripEvent().getTripEvent().getLocation().getCoordY();

                        zoomLevel = useNewMap ? getOsmDroidMapView().getZoomLevel() - 3 : getMapView().getZoomlevel();

                        if (useNewMap)
                            setMapViewport(coordX, coordY, zoomLevel);
                        else
                            getMapView().setViewport(coordX, coordY, zoomLevel);


                    }
                    else { // no interpolated position: center on the previous stop
                        // Falls back to the exit stop when there is no previous event.
                        coordX = getPreviousTripEvent() != null ? getPreviousTripEvent().getTripEvent().getLocation().getCoordX() : getHermesTripEvent().getTripEvent().getLocation().getCoordX();
                        coordY = getPreviousTripEvent() != null ? getPreviousTripEvent().getTripEvent().getLocation().getCoordY() : getHermesTripEvent().getTripEvent().getLocation().getCoordY();
                        zoomLevel = useNewMap ? getOsmDroidMapView().getZoomLevel() - 3 : getMapView().getZoomlevel();

                        if (useNewMap)
                            setMapViewport(coordX, coordY, zoomLevel);
                        else
                            getMapView().setViewport(coordX, coordY, zoomLevel);
                    }

                    // On the final leg, reaching factor 1 stops the loop, and the marker is then
                    // removed below.
                    if (approachingExitStop) {

                        if (factor >= 1)
                            isInterpolationActive = false;

                    }

                }

                try {
                    // The interrupt is swallowed, so only the loop condition ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

            }

            //after it's been stopped
            if (useNewMap && vehicleMarker != null && getOsmDroidMapView() != null)
                getOsmDroidMapView().removePoint(vehicleMarker);
        }
    };

    /**
     * Fills the exit prompt by replacing the "<location>" placeholder with the exit stop's text.
     * Runs on every expanded refresh, so the button listeners are set again each time.
     */
    protected void addManualConfirmation()
    {
        if (isExpanded()) {

            String confirmationText = I18n.get("HERMES.ManualConfirmation.Exit.Label");
            confirmationText = confirmationText.replace("<location>", hermesTripEvent.getTripEvent().getLocationText());

            getManualConfirmationView().setLabel(confirmationText);
            getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), new OnClickListener() {
                public void onClick(View v) {
                    // "No" does not advance; it opens the menu of other choices below.
                    showManualControlMoreDialog();
                }
            });

            getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), new OnClickListener() {
                public void onClick(View v) {
                    // "Yes" asks the observer to move on to the next trip event; nothing happens
                    // if no observer is set.
                    if (getHermesControllerObserver() != null)
                        getHermesControllerObserver().onJumpToNextTripEvent(true);
                }
            });
        }
    }

    /**
     * Offers three recovery choices, and the item index picks the action: 0 recalculates from the
     * vehicle for this partial trip, 1 goes back one trip event, and 2 ends navigation.
     */
    protected void showManualControlMoreDialog ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));

        CharSequence [] items = new CharSequence[3];
        items[0] = I18n.get("HERMES.ManualConfirmation.More.ForgotToExit");
        items[1] = I18n.get("HERMES.ManualConfirmation.More.GoBack");
        items[2] = I18n.get("HERMES.ManualConfirmation.More.Quit");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    if (getHermesControllerObserver() != null)
                        getHermesControllerObserver().onRecalculateFromVehicle(getHermesTripEvent().getTripEvent().getPartialTripIndex());
                } else if (which == 1) {
                    if (getHermesControllerObserver() != null)
                        getHermesControllerObserver().onJumpToPreviousTripEvent(true);
                } else if (which == 2) {
                    if (getHermesControllerObserver() != null)
                        getHermesControllerObserver().onUserAbortsNavigation(false);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the map for the expanded map mode. It needs getPreviousTripEvent to be non-null,
     * because its location is the initial center.
     */
    private int addMapView()
    {
        HermesTripEvent nextTripEvent = getPreviousTripEvent();

        final int x = (int) nextTripEvent.getTripEvent().getLocation().getCoordX();
        final int y = (int) nextTripEvent.getTripEvent().getLocation().getCoordY();
        // The map setup runnables read these captured final values, since they run later.
        final int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport;

        if (!useNewMap) {
            createMap(new Runnable() {
                public void run() {
                    getMapView().setMapConfiguration(getMapConfig());
                    getMapView().setViewport(x, y, z);
                }
            }, 0);
        }
        else
            createOsmdroidMap(new Runnable() {
                public void run() {

                    Odv currentPosition = null;
                    if (getPositionOverlay() != null)
                        currentPosition = getPositionOverlay().getCurrentPosition();

                    // The osmdroid map centers on the overlay's current position when it has valid
                    // coordinates, and otherwise on the previous event.
                    if (currentPosition != null && currentPosition.hasValidCoordinates())
                        setMapViewport(currentPosition.getCoordX(), currentPosition.getCoordY(), z);
                    else
                        setMapViewport(x, y, z);
                }
            }, 0, false);

        //here the line should be drawn
        addCurrentTripToMap();

        // Each stop passed through gets a marker with its title below it, using the "stop" icon
        // only when that bitmap loads.
        for (HermesTripEvent currentStop : passingThroughStops) {
            Odv stopLocation = currentStop.getTripEvent().getLocation();
            stopLocation.addTag("SHOW_TITLE_UNDER");

            Bitmap stopIcon = ImageHelper.getBitmap(getContext(), "stop");
            if (stopIcon != null)
                stopLocation.setIcon(stopIcon);

            if (!useNewMap)
                getPointLayer().addPoint(stopLocation, false);
            else
                getOsmDroidMapView().addPoint(stopLocation, 1);

        }

        // Returns the id of whichever map view was created.
        return !useNewMap ? getMapView().getId() : getOsmDroidMapView().getId();

    }

    /**
     * Builds the text-mode list: one progress row per child, then one row for the exit stop, so
     * the rows follow ride order.
     */
    private int addPassedStopsView()
    {
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        passedStopsScrollView = new ScrollView(getContext());
        passedStopsScrollView.setLayoutParams(scrollViewParams);
        passedStopsScrollView.setId(UIHelper.findUnusedId(containerLayout));

        passedStopsList = new LinearLayout(getContext());
        passedStopsList.setLayoutParams(scrollViewParams);
        passedStopsList.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < hermesTripEvent.getChilds().size(); i++) {
            HermesTripEvent aHermesTripEvent = hermesTripEvent.getChilds().get(i);
            HermesTripEventProgressView tripEventProgressView = new HermesTripEventProgressView(getContext());
            tripEventProgressView.setTripEvent(aHermesTripEvent.getTripEvent());

            passedStopsList.addView(tripEventProgressView);
        }

        HermesTripEventProgressView tripEventProgressView = new HermesTripEventProgressView(getContext());
        tripEventProgressView.setTripEvent(hermesTripEvent.getTripEvent());

        passedStopsList.addView(tripEventProgressView);

        passedStopsScrollView.addView(passedStopsList);
        containerLayout.addView(passedStopsScrollView);

        // Scrolls to the child stored as current, which may have been set earlier by
        // currentTripEvent.
        if (hermesTripEvent.getChilds().size() > 0) {
            HermesTripEvent current = hermesTripEvent.getChilds().get(getCurrentChildEventIndex());
            scrollListToTripEvent(current.getTripEvent());
        }

        return passedStopsScrollView.getId();

    }

    /**
     * Finds the reported event among the children by reference, records its index and updates the
     * counter. An event that is not a child changes only what the superclass does.
     */
    @Override
    public void currentTripEvent (HermesTripEvent currentTripEvent) {

        super.currentTripEvent(currentTripEvent);

        //update number of stops to destination
        for (int i = 0; i < hermesTripEvent.getChilds().size(); i++) {
            HermesTripEvent aTripEvent = hermesTripEvent.getChilds().get(i);
            if (currentTripEvent == aTripEvent) {
                setCurrentChildEventIndex(i);
                if (numberOfStopsView != null) {
                    // Example: 3 children with the current child at index 1 give 3 + 1 - 1 = 3
                    // stops left, the exit stop included.
                    int nb = getHermesTripEvent().getChilds().size() + 1 - getCurrentChildEventIndex();
                    numberOfStopsView.setText (" " + String.valueOf(nb) + " " + getContext().getString(R.string.stops));
                }

                if (isExpanded()) {
                    if (getViewMode() == HermesViewMode.TEXT) {
                        scrollListToTripEvent(currentTripEvent.getTripEvent());
                        // In expanded text mode the list scrolls to the event and the method stops
                        // there, since a child appears only once.
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void gpsNoLongerAvailable() {
        super.gpsNoLongerAvailable();

        // Losing GPS may be the moment to start interpolating.
        checkToStartInterpolationMode();
    }

    @Override
    public void newCurrentPosition (Odv currentPosition) {
        if (!isExpanded() || getViewMode() != HermesViewMode.MAP)
            return;

        TwoReturnValues result = MathHelper.closestPointOnRoute(currentPosition, route);

        RoutePoint closestPoint = (RoutePoint)result.firstValue;
        float direction = (Float)result.secondValue;

        // The route direction arrives in radians and is converted to degrees for the position
        // layers.
        direction = (float)(direction * 180 / Math.PI);

        double distance = currentPosition.distanceTo((float)closestPoint.x, (float)closestPoint.y);

        // A fix within 200 distance units of the route stops interpolation and shows the snapped
        // point in its place, so the map follows real GPS.
        if (distance < 200) {
            isInterpolationActive = false;

            if (!useNewMap)
                getPositionLayer().forceSetCurrentPosition(new Odv(closestPoint.x, closestPoint.y), direction);
            else
                getPositionOverlay().forceSetCurrentPosition(new Odv(closestPoint.x, closestPoint.y), direction);

            //align to route vector
            setMapViewport(closestPoint.x, closestPoint.y, AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);
        }


    }

    /**
     * Sensor accuracy changes are ignored by this view.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void refreshView(long nowMillis)
	{
        if (getPreviousTripEvent() != null)
            getHermesControllerObserver().getEstimatedPreviousEventFinishTime();

        // Time left until the exit stop's scheduled time; the localized "Now" result is shown as
        // "<1" minutes.
        String durationString = DateTimeHelper.getDurationString(nowMillis, hermesTripEvent.getTripEvent().getTime(), false);

        if (durationString.equals(I18n.get("Now"))) {
            durationString = "<1 " + getContext().getResources().getString(R.string.duration_minutes);
        }

        if (isExpanded()) {

            String label = I18n.get("HERMES.DurationNor");
            String labelFormat = label + " " + durationString;

            eventHeader.setDetailText(labelFormat);
            updateEventHeader();

            // Both run on every expanded refresh, so interpolation state and the prompt follow the
            // latest mode and GPS quality.
            checkToStartInterpolationMode();
            addManualConfirmation ();
        }

        // Progress rows update even when collapsed, once the list exists.
        if (passedStopsList != null)
            TripEventView.updateTripProgress(passedStopsList);

	}

    /**
     * Marks list rows relative to the given event: rows up to and including it are no longer in
     * the future, later rows are in the future, and the matching row is highlighted and scrolled
     * to. Rows match by reference; if none matches, every row is marked as in the future.
     */
    private void scrollListToTripEvent (TripEvent tripEventToShow)
    {

        if (getViewMode() == HermesViewMode.TEXT) {

            // The list is the scroll view's only child.
            final LinearLayout currentContainerLayout = (LinearLayout)passedStopsScrollView.getChildAt(0);
            final TripEvent tripEvent = tripEventToShow;

            // deferred until the list has been laid out, so child positions are known
            post(new Runnable() {
                @Override
                public void run() {

                    for (int i = 0; i < currentContainerLayout.getChildCount(); i++) {

                        HermesTripEventProgressView childView = (HermesTripEventProgressView) currentContainerLayout.getChildAt(i);
                        TripEvent tripEventAtListIndex = childView.getTripEvent();

                        if (tripEventAtListIndex == tripEvent) {

                            int top = childView.getTop();
                            // Rows before the match were set to future earlier in the same pass,
                            // so this backward loop resets them to past.
                            for (int j = i; j >= 0; j--) {
                                HermesTripEventProgressView aChildView = (HermesTripEventProgressView) currentContainerLayout.getChildAt(j);
                                aChildView.setInFuture(false);
                            }

                            passedStopsScrollView.smoothScrollTo(0, top);

                            childView.setBackgroundResource(R.drawable.current_turn_instruction_background);
                        } else {

                            childView.setInFuture(true);
                            childView.setBackgroundDrawable(null);
                        }

                        childView.requestLayout();
                    }

                }

            });
        }

    }

    /**
     * Expanding builds the text list or the map according to the current view mode. Both expanding
     * and collapsing end with a refresh at the current time.
     */
    @Override
    public void setExpanded (boolean doExpandNow) {
    	super.setExpanded(doExpandNow);
    	
    	if (doExpandNow) {
            if (getViewMode() == HermesViewMode.TEXT)
                addPassedStopsView();
            else
                addMapView();
        	
            additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.EXIT_VEHICLE.AdditionalMenuName"));
    	}

        refreshView(System.currentTimeMillis());
    }

    /**
     * Scrolls the list to any stop whose time matches the current minute exactly.
     */
    public void updateHighlighting() {
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        cal.setTimeInMillis(now);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Truncates now to the minute, so 10:05:37.250 becomes 10:05:00.000; only event times
        // stored with zero seconds and milliseconds can match.
        now = cal.getTimeInMillis();

        for (int i = 0; i < getHermesTripEvent().getChilds().size(); i++) {
            HermesTripEvent event = getHermesTripEvent().getChilds().get(i);
            TripEvent tripEvent = event.getTripEvent();

            if (tripEvent.getTime() == now) {
                scrollListToTripEvent(tripEvent);
            }
        }

        // The exit stop is checked last, so its highlight is the final one posted when several
        // match.
        if (getHermesTripEvent().getTripEvent().getTime() == now)
            scrollListToTripEvent(getHermesTripEvent().getTripEvent());

    }

}
