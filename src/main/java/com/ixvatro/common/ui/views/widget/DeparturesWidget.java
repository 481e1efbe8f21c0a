/*
 * Runs a home-screen widget that lists upcoming departures at the public-transport stop nearest
 * the device. A tap on the list or the hint arrives in onReceive, which checks connectivity and
 * then, on a Timer thread, takes a recent GPS or network fix (or waits up to 7 s for a new network
 * fix). It converts the fix into the map's coordinate system and sends a CoordRequest for nearby
 * stops. CoordRequestListener fills the static stop list, picks the closest stop and sends a
 * DepartureRequest, and DepartureRequestListener writes up to six sorted departure rows. The next
 * button cycles through the listed stops and requests departures for the chosen one after a delay.
 * UpdateService, enqueued from onUpdate, pushes the initial views and shows a hint on its first
 * run.
 */
package com.ixvatro.common.ui.views.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeparturesWidget extends AppWidgetProvider {
    /**
     * onReceive matches these action strings by equality against the actions that buildUpdate and
     * buildHint put on their broadcast intents, so any change here must keep both sides equal.
     */
    public static final String myAction = "com.ixvatro.common.departures_widget.user_tap";
    public static final String nextDepartureButtonAction = "com.ixvatro.common.departures_widget.next_button";
    public static final String appButtonAction = "com.ixvatro.common.departures_widget.app_button";
    public static final String hintViewAction = "com.ixvatro.common.departures_widget.hint_view";

    private static final String LOG_TAG = "DeparturesWidget";
    /**
     * Delay in milliseconds before the next button's departure request runs; each further tap
     * inside this window cancels the pending timer, so only the last stop chosen is requested.
     */
    private static final int DELAY_BETWEEN_REQUESTS = 1000;
    /**
     * Passed as the radius argument of every CoordRequest sent from fireCoordRequest.
     */
    private static final int SEARCH_RADIUS = 500;
    /**
     * The length of this array caps both the number of departure rows written and the number of
     * stops the next button cycles through.
     */
    private final int[] textViewIds = {
            R.id.widget_departures_first_row_txt,
            R.id.widget_departures_2nd_row_txt,
            R.id.widget_departures_3rd_row_txt,
            R.id.widget_departures_4th_row_txt,
            R.id.widget_departures_5th_row_txt,
            R.id.widget_departures_6th_row_txt
    };
    /**
     * Set while a next-button selection is waiting on its timer, and checked by
     * departureListClicked to ignore list taps until the timer fires or the stop list turns out
     * empty.
     */
    private static boolean nextButtonClicked = false;
    /**
     * Protected and static so that a subclass can substitute its own service and provider classes;
     * every ComponentName and broadcast intent in this class is built from these fields.
     */
    protected static Class<? extends UpdateService> updateServiceClass = UpdateService.class;
    protected static Class<? extends DeparturesWidget> widgetClass = DeparturesWidget.class;
    /**
     * Holds copies of the matches from the latest coord response, in response order; it is cleared
     * and refilled on each response.
     */
    private static List<Odv> stops = new ArrayList<>();
    /**
     * Holds the stop whose departures are requested. It is set to the original match object, while
     * stops holds copies, so nextButtonClicked can find it only through Odv's equals.
     */
    public static Odv shownStop;
    /**
     * Each timer is cancelled before it is replaced, so at most one task of each kind is pending.
     */
    private static Timer locationRequestTimer;
    private static Timer departureListTimer;
    private static Timer nextButtontimer;
    /**
     * A last-known fix is used directly only if it is younger than this: 2 * 60 * 1000 = 120000
     * ms.
     */
    private static final int LOCATION_EXPIRATION_TIME = 2 * 60 * 1000; // 2 min
    /**
     * This is an instance field, so the stop-ID conversion is loaded at most once per widget
     * instance and only after a successful load.
     */
    boolean isDepartureConversionSet = false;

    /**
     * Ignores the tap while a next-button selection is pending, or shows an error without a
     * network. Otherwise it shows a loading state and starts the location lookup on a Timer
     * thread, because that lookup may block in Looper.loop.
     */
    protected void departureListClicked(final Context context) {
        if (nextButtonClicked) {
            return;
        }
        if (!havingInternet(context)) {
            showErrorMessage(context, null, context.getResources().getString(R.string.error_no_connection_to_server_description));
            return;
        }

        RemoteViews views = UpdateService.buildUpdate(context);
        views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);

        // Clears all rows so that departures from a previous stop don't stay visible during
        // loading.
        views.setTextViewText(R.id.widget_departures_origin, I18n.get("LoadingDepartures"));
        for (int i = 0; i < textViewIds.length; i++) {
            views.setTextViewText(textViewIds[i], "");
        }
        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
        // Repeated taps within the 300 ms delay cancel the earlier task, so only one lookup
        // starts.
        if (departureListTimer != null) {
            departureListTimer.cancel();
        }

        departureListTimer = new Timer();
        departureListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancels a pending next-button request so that it can't race this fresh lookup.
                if (nextButtontimer != null) {
                    nextButtontimer.cancel();
                }
                determineCurrentPositionAndFireCoordRequest(context);
            }
        }, 300);
    }

    /**
     * Prefers a GPS fix younger than two minutes and then a network fix of the same age. Otherwise
     * it registers for network updates and blocks this thread in Looper.loop until the first
     * update or the 7 s timeout quits the looper; each path ends in fireCoordRequest or a hint
     * message.
     */
    protected void determineCurrentPositionAndFireCoordRequest(final Context context) {

        if(isLocationPermissionFailed(context)) {
            showLocationPermissionNotGrantedError(context);
            return;
        }

        // An uninitialised AppConfig throws IllegalStateException here; the overridable
        // initAppConfig hook is then called and the value is read again.
        String mapName;
        try {
            mapName = AppConfig.getInstance().Map_Name;
        } catch (IllegalStateException ex) {
            initAppConfig();
            mapName = AppConfig.getInstance().Map_Name;
        }

        // Sets up the shared context and profile manager before any request below is created.
        if (context != null) {
            ContextProvider.getInstance().setContext(context);
            ProfileManager.getInstance(context);
        }

        // Converts decimal-degree WGS84 into the map's system, with longitude passed as x and
        // latitude as y.
        final CoordinateTransformer transformer = new CoordinateTransformer("WGS84[DD.ddddd]", mapName);
        final LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Location gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Example: a GPS fix taken 90000 ms ago passes, since 90000 < 120000; one taken 150000 ms
        // ago falls through to the network check.
        if (gpsLocation != null && (System.currentTimeMillis() - gpsLocation.getTime()) < LOCATION_EXPIRATION_TIME) {
            Log.d(LOG_TAG, "Using GPS.");
            try {
                // Any exception from the transformation or the request ends in the
                // outside-the-coordinate-system hint.
                Coordinate loc = transformer.transformCoordinate(new Coordinate(gpsLocation.getLongitude(), gpsLocation.getLatitude()));
                Odv gpsOrigin = new Odv();
                gpsOrigin.setCoords(loc.getX(), loc.getY());
                fireCoordRequest(context, gpsOrigin);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception caught", ex);
                endOfWorldMessage(context);
            }
        } else if (networkLocation != null && (System.currentTimeMillis() - networkLocation.getTime()) < LOCATION_EXPIRATION_TIME) {
            Log.d(LOG_TAG, "Using network.");
            try {
                Coordinate loc = transformer.transformCoordinate(new Coordinate(networkLocation.getLongitude(), networkLocation.getLatitude()));
                Odv networkOrigin = new Odv();
                networkOrigin.setCoords(loc.getX(), loc.getY());
                fireCoordRequest(context, networkOrigin);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception caught", ex);
                endOfWorldMessage(context);
            }
        } else {
            Log.d(LOG_TAG, "Requesting new network position.");
            // Handles only the first update: it cancels the timeout, unregisters itself and quits
            // this thread's looper so that Looper.loop returns, then sends the coord request.
            final LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    Log.d(LOG_TAG, "Ok. Got a new network location update");

                    if (locationRequestTimer != null) {
                        locationRequestTimer.cancel();
                    }

                    locManager.removeUpdates(this);
                    Looper.myLooper().quit();
                    try {
                        Coordinate loc = transformer.transformCoordinate(new Coordinate(location.getLongitude(), location.getLatitude()));
                        Odv origin = new Odv();
                        origin.setCoords(loc.getX(), loc.getY());

                        fireCoordRequest(context, origin);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Exception thrown", ex);
                        // Stop any further 'location' update requests.
                        locManager.removeUpdates(this);
                        endOfWorldMessage(context);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // A Timer thread has no Looper, so one is prepared here to let requestLocationUpdates
            // deliver its callbacks to this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            final Looper looper = Looper.myLooper();
            // Without a network provider no listener is registered, and only the timeout below can
            // end the loop.
            if (locManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);
            }

            // we'll use the last known network position if we have no updates after 7s
            locationRequestTimer = new Timer();
            // After 7000 ms without an update, it unregisters the listener, quits the looper and
            // falls back to the last known network fix of any age, or shows the
            // location-unavailable hint if there is none.
            locationRequestTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Haven't received any network updates. using most recent one.");
                    locManager.removeUpdates(locationListener);
                    looper.quit();
                    if (networkLocation == null) {
                        RemoteViews views = UpdateService.buildHint(context);
                        views.setTextViewText(R.id.widget_departures_hint, context.getString(R.string.current_location_unavailable));
                        views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
                        ComponentName comp = new ComponentName(context, widgetClass);
                        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
                    } else {
                        try {
                            Coordinate loc = transformer.transformCoordinate(new Coordinate(networkLocation.getLongitude(), networkLocation.getLatitude()));
                            Odv origin = new Odv();
                            origin.setCoords(loc.getX(), loc.getY());

                            fireCoordRequest(context, origin);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Exception caught.", ex);
                            endOfWorldMessage(context);
                        }
                    }
                }
            }, 7000);

            // Blocks until the listener or the timeout calls quit on this looper.
            Looper.loop();
        }
    }

    /**
     * Only fine location is checked; the same check also guards every broadcast in onReceive.
     */
    private boolean isLocationPermissionFailed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                !=  PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the hint layout and hides the next button, so a tap on the hint starts a new lookup.
     */
    private void showLocationPermissionNotGrantedError(final Context context) {
        RemoteViews hintViews = UpdateService.buildHint(context);
        hintViews.setTextViewText(R.id.widget_departures_hint, I18n.get("LocationPermissionNotGrantedForWidget"));
        hintViews.setViewVisibility(R.id.widget_departures_next_button, View.GONE);

        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, hintViews);
    }

    private void endOfWorldMessage(final Context context) {
        RemoteViews hintViews = UpdateService.buildHint(context);
        hintViews.setTextViewText(R.id.widget_departures_hint, I18n.get("YouAreOutsideOfCoordSystem"));
        hintViews.setViewVisibility(R.id.widget_departures_next_button, View.GONE);

        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, hintViews);
    }

    /**
     * Searches for stops around origin. The listener keeps origin so that it can rank the matches
     * by distance, and any failure while creating or starting the request shows the
     * coordinate-system hint.
     */
    protected void fireCoordRequest(final Context context, final Odv origin) {
        try {
            CoordRequest coordRequest = new CoordRequest(origin, SEARCH_RADIUS, new CoordRequestListener(context, origin), null);
            // Both filters are added so that the response is limited to stop-type matches.
            coordRequest.addFilter("ANY_STOP");
            coordRequest.addFilter("STOP");
            coordRequest.start();
            Log.d(LOG_TAG, "Firing coord request...");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception caught", e);
            endOfWorldMessage(context);
        }
    }

    /**
     * A null active network counts as no connection.
     */
    protected boolean havingInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    protected void launchAppButtonClicked(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * Selects the next stop, shows the stop names with an arrow on the selected one, and requests
     * its departures after DELAY_BETWEEN_REQUESTS.
     */
    protected void nextButtonClicked(final Context context) {
        nextButtonClicked = true;
        Log.i(LOG_TAG, "Next button clicked at: " + System.currentTimeMillis());
        // If shownStop isn't in the list, indexOf returns -1 and the step below yields index 0.
        int index = stops.indexOf(shownStop);
        // An empty list clears the flag at once, or list taps would stay blocked.
        if (stops.size() == 0) {
            Log.d(LOG_TAG, "ups. size of origins is zero.");
            nextButtonClicked = false;
            return;
        }
        // Wraps within the first six stops. Example: with 8 stops and index 5, (5 + 1) % min(8, 6)
        // = 0; with 3 stops and index 1, the result is 2.
        index = ((index + 1) % Math.min(stops.size(), textViewIds.length));

        shownStop = stops.get(index);

        RemoteViews views = UpdateService.buildUpdate(context);

        views.setTextViewText(R.id.widget_departures_origin, shownStop.getName() + "...");

        for (int i = 0; i < textViewIds.length; i++) {
            if (i < stops.size()) {
                String name = stops.get(i).getName();
                // Names are compared as text, so every listed stop with the same name as the
                // selected one gets the arrow.
                if (name.equals(shownStop.getName())) {
                    name = "→ " + name;
                }
                views.setTextViewText(textViewIds[i], name);
            } else {
                // no more stops in list => everything is empty
                views.setTextViewText(textViewIds[i], "");
            }
        }
        // update widget
        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);

        if (nextButtontimer != null) {
            nextButtontimer.cancel();
        }
        // next departure request for the shown stop
        nextButtontimer = new Timer();
        // When the delay ends it hides the next button during loading, requests departures and
        // only then clears the flag that blocks list taps.
        nextButtontimer.schedule(new TimerTask() {

            @Override
            public void run() {
                updateViewsVisibility(context, R.id.widget_departures_next_button, View.INVISIBLE);
                fireDepartureRequest(context);
                nextButtonClicked = false;
            }
        }, DELAY_BETWEEN_REQUESTS);

    }

    /**
     * Uses the "Efa1" configuration. It loads the stop-ID conversion from an asset file once,
     * prefers the departure-specific base URL over the general one, and adds two fixed parameters
     * before starting.
     */
    private void fireDepartureRequest(Context context) {
        // If loading fails, the flag stays false, so the load is tried again on the next request.
        if (AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion != null && !isDepartureConversionSet) {
            try {
                String conversionFile = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion;
                DepartureRequest.initStopIDConversion("Efa1", context.getAssets().open(conversionFile));
                isDepartureConversionSet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DepartureRequest depRequest = new DepartureRequest(shownStop, new DepartureRequestListener(context));
        depRequest.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_BaseUrl != null ?
                AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_BaseUrl : AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
        Log.d(LOG_TAG, "About to fire a departure request...");
        depRequest.getAdditionalParameters().put("deleteAssignedStops", "1");
        depRequest.getAdditionalParameters().put("ptOptionsActive", "1");
        depRequest.start();
        Log.d(LOG_TAG, "Firing departure request...");
    }

    /**
     * Calls super first so that the standard widget broadcasts are dispatched, then checks the
     * location permission for every broadcast, including updates.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i(LOG_TAG, "onReceive");

        // Without the permission, the error hint replaces the widget whatever the action.
        if (isLocationPermissionFailed(context)) {
            showLocationPermissionNotGrantedError(context);
            return;
        }

        if (intent.getAction() != null && intent.getAction().equals(myAction)) {
            Log.i(LOG_TAG, myAction);
            departureListClicked(context);
        } else if (intent.getAction() != null && intent.getAction().equals(nextDepartureButtonAction)) {
            Log.i(LOG_TAG, nextDepartureButtonAction);
            nextButtonClicked(context);
        } else if (intent.getAction() != null && intent.getAction().equals(hintViewAction)) {
            Log.i(LOG_TAG, hintViewAction);
            departureListClicked(context);
        } else if (intent.getAction() != null && intent.getAction().equals(appButtonAction)) {
            launchAppButtonClicked(context);
        }
    }

    // Updates the widget by enqueueing work for the update service.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(LOG_TAG, "onUpdate");
        // One service run updates every instance of this widget, since pushViews addresses the
        // provider by ComponentName.
        UpdateService.enqueueWork(context, new Intent(context, updateServiceClass));
    }

    /**
     * Writes only the message into the hint layout; a tap on that hint starts a new lookup via
     * hintViewAction.
     */
    protected void showErrorMessage(Context context, String errorTitle, String errorMessage) {
        RemoteViews views = UpdateService.buildHint(context);
        views.setTextViewText(R.id.widget_departures_hint, errorMessage);

        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
    }

    // Rebuilds the departure views and sets the visibility of a single view.
    protected void updateViewsVisibility(Context context, int viewId, int visibility) {
        RemoteViews views = UpdateService.buildUpdate(context);
        views.setViewVisibility(viewId, visibility);

        ComponentName comp = new ComponentName(context, widgetClass);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
    }

    // Sets up the widget views with all the click events.
    public static class UpdateService extends JobIntentService {
        @Override
        public IBinder onBind(Intent intent) {
            Log.i(LOG_TAG, "onBind");
            return super.onBind(intent);
        }

        @Override
        public void onCreate() {
            Log.i(LOG_TAG, "onCreate");
            super.onCreate();
            // Views are pushed once when the service is created, and again for each handled work
            // item. The first-run hint is left to the handled work item.
            pushViews(buildUpdate(this));
        }

        /**
         * JobIntentService needs a fixed job id per service class; updateServiceClass lets a
         * subclass run its own service.
         */
        public static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, updateServiceClass, 123, work);
        }

        /**
         * Runs onStart directly on the work thread with the same id used for enqueueing.
         */
        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            onStart(intent, 123);
        }

        @Override
        public void onStart(Intent intent, int startId) {
            Log.i(LOG_TAG, "onStart");

            // The language is set before any I18n lookup below.
            I18n.setLanguage(getResources().getString(R.string.client_language));
            ProfileManager.getInstance(this);
            ContextProvider.getInstance().setContext(this);

            // On the first run, the hint layout with a visible next button is shown; afterwards
            // the plain departure layout is pushed.
            if (showHint(this)) {
                RemoteViews hintViews = buildHint(this);
                hintViews.setTextViewText(R.id.widget_departures_hint, I18n.get("WidgetDeparturesHint"));
                hintViews.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);
                pushViews(hintViews);

            } else {
                RemoteViews updateViews = buildUpdate(this);
                pushViews(updateViews);
            }
        }

        /**
         * Builds the hint layout, where a tap on the hint broadcasts hintViewAction and the app
         * button opens the app's launch activity.
         */
        public static RemoteViews buildHint(Context context) {
            Log.i(LOG_TAG, "buildHint");
            Intent active = new Intent(context, widgetClass);
            active.setAction(hintViewAction);
            // All broadcasts use request code 0; they stay distinct PendingIntents because their
            // actions differ.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);

            RemoteViews hintViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_departures_hint);
            hintViews.setOnClickPendingIntent(R.id.widget_departures_hint, actionPendingIntent);

            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent linkIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            hintViews.setOnClickPendingIntent(R.id.widget_departures_app_button, linkIntent);

            return hintViews;
        }

        /**
         * Builds the departure layout with three click targets: the list broadcasts myAction, the
         * next button broadcasts nextDepartureButtonAction and the app button launches the app. No
         * text is set here, so callers fill in the rows.
         */
        public static RemoteViews buildUpdate(Context context) {
            Log.i(LOG_TAG, "buildUpdate");
            Intent active = new Intent(context, widgetClass);
            active.setAction(myAction);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);

            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_departures_container);
            updateViews.setOnClickPendingIntent(R.id.widget_departures_list2, actionPendingIntent);

            // add the click intent for the "next" button
            Intent nextIntent = new Intent(context, widgetClass);
            nextIntent.setAction(nextDepartureButtonAction);
            PendingIntent nextButonPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget_departures_next_button, nextButonPendingIntent);

            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent linkIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget_departures_app_button, linkIntent);

            return updateViews;
        }

        public void pushViews(RemoteViews views) {
            ComponentName comp = new ComponentName(this, widgetClass);
            AppWidgetManager.getInstance(this).updateAppWidget(comp, views);
        }

        private static final String DEPARTURES_WIDGET_PREFERENCES_NAME = "DeparturesWidgetPreferences";
        private static final String PREFERENCES_KEY_START_COUNTER = "KeyStartCounter";

        /**
         * Returns true only when the flag hasn't been stored yet; commit writes the flag
         * synchronously, so every later call returns false.
         */
        private boolean showHint(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(DEPARTURES_WIDGET_PREFERENCES_NAME, Context.MODE_PRIVATE);
            boolean touched = prefs.getBoolean(PREFERENCES_KEY_START_COUNTER, false);
            prefs.edit().putBoolean(PREFERENCES_KEY_START_COUNTER, true).commit();
            return (touched) ? false : true;
        }
    }

    protected class CoordRequestListener implements IHttpListener {

        Context context;
        Odv origin;

        public CoordRequestListener(final Context context, final Odv origin) {
            this.context = context;
            this.origin = origin;
        }

        /**
         * A server failure or abort shows the connection error in the hint layout.
         */
        @Override
        public void onAborted(final HttpRequest sender) {
            // problems with the server. maybe its just down!
            showErrorMessage(context, null, context.getResources().getString(R.string.error_http0_description));
        }

        /**
         * Rebuilds the stop list from the matches and chooses the one nearest to origin, then
         * requests its departures or shows the no-departures message.
         */
        @Override
        public void onResponseReceived(final HttpRequest request) {
            if (request instanceof CoordRequest) { // receiving stops
                shownStop = null;
                // Because of the strict < below, a tie keeps the earlier match. Example: distances
                // 120, 80, 80 select the second match.
                double distance, shortestDistance = Double.MAX_VALUE;
                List<Odv> matches = ((CoordRequest) request).getFoundMatches();
                stops.clear();

                Log.d(LOG_TAG, "#found matches: " + matches.size());
                for (Odv odv : matches) {
                    stops.add(odv.copy());
                    distance = origin.distanceTo(odv);
                    Log.d(LOG_TAG, "distance to: " + distance + " " + odv.toString());
                    if (distance < shortestDistance) {
                        shortestDistance = distance;
                        shownStop = odv;
                    }
                }

                if (shownStop != null) {
                    Log.d(LOG_TAG, "next stop: " + shownStop);
                    fireDepartureRequest(context);
                } else {
                    showErrorMessage(context, I18n.get("NothingFound"), context.getResources().getString(R.string.error_no_departures_description));
                }
            }
        }

        @Override
        public void onContentUpdate(final HttpRequest request) {

        }
    }

    /**
     * Formats the departures for the chosen stop into the rows and header of the departure layout.
     */
    protected class DepartureRequestListener implements IHttpListener {
        Context context;

        public DepartureRequestListener(final Context context) {
            this.context = context;
        }

        @Override
        public void onAborted(final HttpRequest sender) {
            // problems with the server. maybe its just down!
            showErrorMessage(context, null, context.getResources().getString(R.string.error_http0_description));
        }

        @Override
        public void onResponseReceived(final HttpRequest request) {
            if (request instanceof DepartureRequest) {
                Log.i(LOG_TAG, "Received departures...");

                List<Departure> departures = ((DepartureRequest) request).getDepartures();
                // Sorts ascending by realtime departure time, using the difference cast to int as
                // the comparison result.
                Collections.sort(departures, new Comparator<Departure>() {

                    @Override
                    public int compare(Departure lhs, Departure rhs) {
                        return (int) (lhs.getRealtimeDepartureTime() - rhs.getRealtimeDepartureTime());
                    }
                });

                RemoteViews views = UpdateService.buildUpdate(context);

                for (int i = 0; i < textViewIds.length; i++) {
                    views.setTextViewText(textViewIds[i], "");
                }
                views.setTextViewText(R.id.widget_departures_origin, "");

                // At most six departures are shown; with none, the error hint replaces the layout.
                int numDepartures = Math.min(textViewIds.length, departures.size());
                if (numDepartures == 0) {
                    showErrorMessage(context, I18n.get("NothingFound"), context.getResources().getString(R.string.error_no_departures_description));
                    return;
                }

                for (int i = 0; i < numDepartures; i++) {
                    Departure dep = departures.get(i);
                    String time = DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(), context.getString(R.string.timeformat));
                    String mot = I18n.getMot(dep.getMot());
                    // A mode-of-transport text beginning with "Mot_" is replaced by an empty
                    // string, so the row shows only time, line and direction.
                    if (mot != null && mot.startsWith("Mot_")) {
                        mot = "";
                    }

                    String text = time + "  " + mot + " " + dep.getLineName() +
                            " \u2192 " + dep.getTowardsText();

                    // The header shows the stop name from the earliest departure, not the name of
                    // shownStop.
                    if (i == 0) {
                        // write stop name
                        String stopName = dep.getDeparturePoint().getName();
                        views.setTextViewText(R.id.widget_departures_origin, stopName);
                    }
                    views.setTextViewText(textViewIds[i], text);
                }

                // The next button becomes visible again only once departures are shown.
                views.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);

                ComponentName comp = new ComponentName(context, widgetClass);
                AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
            }
        }

        @Override
        public void onContentUpdate(final HttpRequest request) {
        }
    }

    /**
     * An empty hook, called when AppConfig throws IllegalStateException in
     * determineCurrentPositionAndFireCoordRequest.
     */
    public void initAppConfig() {}
}
