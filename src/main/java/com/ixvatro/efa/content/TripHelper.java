/*
 * Runs trip-planning requests for one listener and keeps the trips they return. Every public
 * requestTrips overload ends in the nine-argument requestTrips, which aborts the running request,
 * clears the results, remembers origin, destination, vias and time, then builds and starts a new
 * TripRequest with a timeout timer. The follow-up requests (earlier, later, first, last, without a
 * line, with all MOTs, longer walks, without mobility options) rebuild tripRequest from that
 * remembered state, so one of the normal requests must run first. Trips arrive through
 * onContentUpdate and are added to the shared list. onResponseReceived either retries with looser
 * settings when nothing came back, or sorts the list, reports completion and stores the raw XML
 * response in shared preferences, keyed by origin and destination. The loadLastTripResults methods
 * play a stored response or a trip list back through the same path.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as both the HTTP listener and the live listener of every TripRequest it
 * creates, so all callbacks come back here and are kept only when their sender is the current
 * tripRequest.
 */
public class TripHelper implements IHttpListener, LiveUpdateListener {

    /**
     * Preferences file that holds the stored results: each key is "<origin params>;<destination
     * params>" and each value is "<timestamp>####<response XML>", as written by
     * updateLastTripResults.
     */
    private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";

    /**
     * When null, the config of the active profile is looked up from AppConfig on each request, so
     * switching profiles takes effect without a new helper.
     */
    private EfaConfig efaConfig = null;
    /**
     * Set by the nine-argument requestTrips and by loadLastTripResults; every follow-up request
     * throws IllegalStateException while it or lastDestination is null.
     */
    private Odv lastOrigin;
    private Odv lastDestination;
    private List<ViaPoint> lastVias;
    /**
     * Calculation time of the last normal request. A passed -1 is stored as the current time, and
     * this value prefixes the stored results and is reused by the retry requests.
     */
    private long lastTimestamp;
    private boolean lastIsArrival = false;
    /**
     * Milliseconds from beginRequest (set only in startTimeoutTimer) to the abort or response
     * callback.
     */
    private long lastRequestDuration;
    /**
     * Starts at construction time, so it is never 0. It is refreshed when a request starts and on
     * each callback; the accessors are synchronized because the timer and the loader thread run
     * outside the caller's thread.
     */
    private long lastServerContact = System.currentTimeMillis();
    /**
     * True only between a start that also starts the timeout timer and the matching abort or
     * response callback; the earlier, later, first and last requests leave it unchanged.
     */
    private boolean isRequestRunning = false;

    private TripListenerListener listener = null;
    private final SharedPreferences lastTripResults;
    /**
     * One java.util.Timer per timed request; each new one cancels the old, and any callback for
     * the current request cancels it as well.
     */
    private Timer timeoutTimer;
    /**
     * When true, the profile's stored trip parameters are not merged into requests built here. The
     * retry requests copy the previous map, so they carry forward whatever it already held.
     */
    private boolean ignorePersistentParameters = false;
    /**
     * Start time used to compute lastRequestDuration.
     */
    private long beginRequest;
    /**
     * Drives the retry chain in onResponseReceived: null means no retries, and the values used are
     * "WalkDuration", "MOTs" and "MobilityRestrictions", advanced in that order.
     */
    private String settingsAlternativesMode = null;
    /**
     * The only request whose callbacks count. Replacing it makes late callbacks from the old
     * request fail the identity checks.
     */
    private TripRequest tripRequest = null;
    /**
     * Final and returned as-is by getTrips, so callers see the live list that requests clear and
     * refill.
     */
    private final ArrayList<Trip> trips = new ArrayList<>();
    private boolean doNotShowTripsBeforeCalcTime = false;
    private boolean useCompanionViaCalculationParameters = true;
    /**
     * When true, trips tagged FirstTripRequest or LastTripRequest are forwarded but not added to
     * trips, and the first and last requests keep the current list.
     */
    private boolean isFirstLastTreatedDifferently = true;
    /**
     * -1 means unset; the nine-argument requestTrips passes it on only when positive, while the
     * earlier, later and first requests always pass it on.
     */
    private int realDesc = -1;
    
    /**
     * Empty by default; the nine-argument requestTrips forwards it only when non-empty, while the
     * follow-up requests always forward it.
     */
    private String extraPolygoTicketsMessage = "";

    /**
     * Binds the helper to a fixed server config; getCurrentBaseUrl and the requestTrips overloads
     * then use it instead of the active profile's config.
     */
    public TripHelper(Context context, EfaConfig efaConfig, TripListenerListener listener) {
        super();
        this.efaConfig = efaConfig;
        this.listener = listener;
        this.lastTripResults = context.getSharedPreferences(
                LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Leaves efaConfig null, so each request resolves the active profile's config at the time it
     * is made.
     */
    public TripHelper(Context context, TripHelper.TripListenerListener listener) {
        super();
        this.listener = listener;
        this.lastTripResults = context.getSharedPreferences(
                LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setExtraPolygoTicketsMessage(String extraPolygoTicketsMessage) {
        this.extraPolygoTicketsMessage = extraPolygoTicketsMessage;
    }

    /**
     * Aborts only a request that reports itself active; with none, this does nothing and sends no
     * callback.
     */
    public void abort() {
        if (tripRequest != null && tripRequest.isActive()) {
            tripRequest.abort();
        }
    }

    /**
     * Reads the current request's parameters, so tripRequest must not be null. Only the exact
     * value "true" counts: wheelchair=true gives true, while wheelchair=false alone gives false.
     */
    public boolean areMobilityOptionsEnabled() {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        for(String key : params.keySet()) {
            String value = params.get(key);
            if(
                    (key.equals("noSolidStairs") 
                  || key.equals("noEscalators") 
                  || key.equals("noElevators") 
                  || key.equals("wheelchair"))
                  &&  value.equals("true")) {
                return true;
            }
        } 
        return false;
    }

    /**
     * Checks only that a key starts with exclMOT_, whatever its value; requestTripWithAllMOTs
     * removes exactly these keys.
     */
    public boolean areMOTsExcluded() {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        for(String key : params.keySet()) {
            if(key.startsWith("exclMOT_")) {
                return true;
            }
        } 
        return false;
    }

    /**
     * Parses the given XML as if it were a server response, then reports completion with state 0.
     * Unlike onResponseReceived it does not sort, store, or stop the timer.
     */
    public void fakeTripRequest(String xmlResponse) {
        TripResponseHandler handler = new TripResponseHandler(new ArrayList<Trip>(),
                tripRequest);
        handler.setLiveListener(this);
        String key = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(key).XMLEncoding;
        byte[] bytes;
        try {
            // Falls back to the platform default charset when the configured XML encoding is null
            // or not supported.
            bytes = xmlResponse.getBytes(encoding);
        } catch (Exception ignored) {
            bytes = xmlResponse.getBytes();
        }
        HttpRequest.parseXmlResponse(bytes, handler);
        if (listener != null) {
            listener.onTripRequestFinished(0);
        }
    }

    /**
     * Prefers the trip-specific base URL and falls back to the general BaseUrl when it is null.
     */
    protected String getCurrentBaseUrl() {
        EfaConfig config = efaConfig;
        if (config == null) {
            String key = ProfileManager.getInstance().getActiveEfaKey();
            config = AppConfig.getInstance().EfaConfigs.get(key);
        }
        String baseUrl = config.TripRequest_BaseUrl;
        if (baseUrl == null) {
            return config.BaseUrl;
        } else {
            return baseUrl;
        }
    }

    public EfaConfig getEfaConfig() {
        return efaConfig;
    }

    public long getLastRequestDuration() {
        return lastRequestDuration;
    }

    /**
     * Paired with the synchronized setter so a value written on the timer or loader thread is seen
     * by readers.
     */
    public synchronized long getLastServerContact() {
        return lastServerContact;
    }

    /**
     * Returns "unknown" before any request has been created.
     */
    public String getLastServerID() {
        if (tripRequest != null) {
            return tripRequest.getLastServerID();
        } else {
            return "unknown";
        }
    }

    /**
     * Returns the query part of the current request URL, including the '?': "base?a=1&b=2" gives
     * "?a=1&b=2". With no request it returns "".
     */
    public String getLastTripParameters() {
        String params = "";
        if (tripRequest != null) {
            String url = tripRequest.generateUrl();
            params = url.substring(url.indexOf("?"));
        }
        return params;
    }

    /**
     * Looks up the stored entry for the pair and returns its timestamp prefix, or -1 when there is
     * no entry or any exception occurs.
     */
    public long getLastTripResultStamp(Odv origin, Odv destination) {
        long ts = -1;
        String key = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(key).URLEncoding;
        try {
            String params = origin.getParameterString("origin", encoding) +
                    ";" + destination.getParameterString("destination", encoding);
            String[] results = lastTripResults.getString(
                    params, "").split("####");
            // A missing key reads as "", which splits into one part and so gives -1. An XML body
            // that itself contains "####" gives more than two parts and also returns -1.
            if (results.length == 2) {
                ts = Long.parseLong(results[0]);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return ts;
    }

    public TripHelper.TripListenerListener getListener() {
        return listener;
    }

    /**
     * Splits at '?', takes the text after the first '?', and maps each '&' token by '=':
     * "x?a=1&b=2" gives {a=1, b=2}. A URL without '?' or a token without '=' throws
     * ArrayIndexOutOfBoundsException, and text after a second '=' in a token is dropped.
     */
    public Map<String, String> getParametersFromURLString(String urlString) {
        String[] url = urlString.split("\\?");
        String[] tokens = url[1].split("\\&");
        Map<String, String> result = new HashMap<>();
        for (String s : tokens) {
            String[] parmTokens = s.split("=");
            result.put(parmTokens[0], parmTokens[1]);
        }
        return result;
    }

    public String getSettingsAlternativesMode() {
        return settingsAlternativesMode;
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public boolean isDoNotShowTripsBeforeCalcTime() {
        return doNotShowTripsBeforeCalcTime;
    }

    public boolean isFirstLastTreatedDifferently() {
        return isFirstLastTreatedDifferently;
    }

    /**
     * Uses the same key format as updateLastTripResults; a null origin or destination gives false
     * without reading the preferences.
     */
    public boolean isLastResultStored(Odv origin, Odv destination) {
        if (origin != null
                && destination != null) {
            String key = ProfileManager.getInstance().getActiveEfaKey();
            String encoding = AppConfig.getInstance().EfaConfigs.get(key).URLEncoding;
            String params = origin.getParameterString("origin", encoding) +
                    ";" + destination.getParameterString("destination", encoding);
            return lastTripResults.contains(params);
        } else {
            return false;
        }
    }

    public boolean isRequestRunning() {
        return isRequestRunning;
    }

    /**
     * Parses trITMOTvalue100 from the current request: "30" gives true, "60" gives false, and a
     * missing or non-numeric value makes parseInt throw, which gives false.
     */
    public boolean isShortWalkDurationSet() {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        try {
            int duration = Integer.parseInt(params.get("trITMOTvalue100"));
            if(duration < 60) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Replays already-parsed trips without a server call; each trip reaches the listener through
     * onNewTrip, but onTripRequestFinished is not called.
     */
    public void loadLastTripResults(ArrayList<Trip> tripResults) {
        trips.clear();
        for (Trip trip : tripResults) {
            // Passing tripRequest as sender satisfies the identity check in onContentUpdate, so
            // the usual list and listener rules apply.
            onContentUpdate(tripRequest, trip);
        }
    }

    /**
     * Runs on a new background thread, so listener callbacks arrive off the caller's thread. It
     * parses the stored XML for the pair and reports state 0, or error -4 on any failure.
     */
    public void loadLastTripResults(final Odv origin, final Odv destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = ProfileManager.getInstance().getActiveEfaKey();
                String encoding = AppConfig.getInstance().EfaConfigs.get(key).URLEncoding;
                try {
                    String params = origin.getParameterString("origin", encoding) +
                            ";" + destination.getParameterString("destination", encoding);
                    String[] results = lastTripResults.getString(
                            params, "").split("####");
                    lastOrigin = origin;
                    lastDestination = destination;
                    // With no stored entry, results[0] is "" and parseLong throws; the catch below
                    // turns this into error -4.
                    lastTimestamp = Long.parseLong(results[0]);
                    lastIsArrival = false;
                    // A fresh request with no vias becomes the current one, so the parsed trips
                    // pass the sender check and later follow-up requests have a tripRequest to
                    // build on.
                    tripRequest = new TripRequest(origin, destination, TripHelper.this);
                    TripResponseHandler handler = new TripResponseHandler(new ArrayList<Trip>(),
                            tripRequest);
                    handler.setLiveListener(TripHelper.this);
                    String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(key).XMLEncoding;
                    byte[] bytes;
                    try {
                        bytes = results[1].getBytes(xmlEncoding);
                    } catch (Exception ex) {
                        bytes = results[1].getBytes();
                    }
                    HttpRequest.parseXmlResponse(bytes, handler);
                    if (listener != null) {
                        listener.onTripRequestFinished(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onTripError(-4);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (request == tripRequest
                && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            lastRequestDuration = System.currentTimeMillis() - beginRequest;
            isRequestRunning = false;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            listener.onTripError(request.getReturnCode());
        }
    }

    @Override
    public void onContentUpdate(Object sender, Object content) {
        if (content instanceof Trip
                && sender == tripRequest) {
            setLastServerContact(System.currentTimeMillis());
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // With the app-wide store flag on, every trip is kept, including first and last trips.
            if (listener != null
                    && AppConfig.getInstance().TripRequest_StoreLastAndFirstTrips) {
                trips.add((Trip) content);
                listener.onNewTrip((Trip) content);
            } else if (listener != null) {
                String tag = sender != null ? (String) ((TripRequest) sender).getTag() : null;
                // first/last trip results should not be added to the internal list
                Trip trip = (Trip) content;
                // First and last trips stay out of the list only while
                // isFirstLastTreatedDifferently is true; the tag comparison ignores case.
                if (!isFirstLastTreatedDifferently
                        || (!"LastTripRequest".equalsIgnoreCase(tag) 
                                && !"FirstTripRequest".equalsIgnoreCase(tag))) {
                    trips.add(trip);
                }
                // The listener hears about every trip, whether or not it was added to the list.
                listener.onNewTrip(trip);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {}

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request == tripRequest
                && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            lastRequestDuration = System.currentTimeMillis() - beginRequest;
            isRequestRunning = false;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // Example chain: WalkDuration with no trips and an exclMOT_ key starts an all-MOTs
            // request; if that is also empty and wheelchair=true, it starts one without mobility
            // options. In MobilityRestrictions mode no branch matches, so an empty result finishes
            // normally.
            if (settingsAlternativesMode != null && trips.size() == 0) {
                if (settingsAlternativesMode.equals("WalkDuration")) {
                    if (areMOTsExcluded()) {
                        settingsAlternativesMode = "MOTs";
                        requestTripWithAllMOTs();
                        return;
                    } else if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestTripWithoutMobilityOptions();
                        return;
                    }
                } else if (settingsAlternativesMode.equals("MOTs")) {
                    if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestTripWithoutMobilityOptions();
                        return;
                    }
                }
            }
            // Orders by realtime departure and breaks ties by realtime arrival; the earlier and
            // later request methods read this order.
            Collections.sort(trips, new Comparator<Trip>() {
                @Override
                public int compare(Trip trip1, Trip trip2) {
                    long value;
                    if (trip1.getRealtimeDepartureStamp() - trip2.getRealtimeDepartureStamp() != 0) {
                        value = trip1.getRealtimeDepartureStamp() - trip2.getRealtimeDepartureStamp();
                    } else {
                        value = trip1.getRealtimeArrivalStamp() - trip2.getRealtimeArrivalStamp();
                    }
                    return (int) value;
                }
            }
            );
            // Completion is reported before the response is written to preferences.
            listener.onTripRequestFinished(0);
            // Stores only a non-empty result, so a stored entry always held at least one trip when
            // written.
            if (trips != null
                    && trips.size() > 0) {
                updateLastTripResults(lastOrigin,
                        lastDestination, request);
            }
        }
    }

    /**
     * Joins two trips at partial trip pt and marks the last public transport leg before the join
     * as interchange-shifted. Both branches change the passed trips, and the trip that holds the
     * merged legs is returned.
     */
    public static Trip mergeTripAtPt(Trip lastTrip, PartialTrip pt, Trip nextTrip) {
        Trip rideWithMergePoint = null;
        if (lastTrip.containsPartialTrip(pt)) {
            // pt belongs to lastTrip: its legs before pt are kept, with pt itself excluded. For
            // legs [A,B,C] and pt=B only [A] remains, then copies of all of nextTrip's legs and
            // notes are appended.
            lastTrip.setPartialTrips(lastTrip.getPartialTrips().subList(0, lastTrip.getPartialTripIndex(pt)));
            PartialTrip lastpt = lastTrip.getLastPublicTransportPartialTrip();
            lastpt.setInterchangeShifted(true);
            for (PartialTrip part : nextTrip.getPartialTrips()) {
                lastTrip.addPartialTrip(part.copy());
            }
            for (Note note : nextTrip.getTripNotes()) {
                lastTrip.addTripNote(note.copy());
            }
            rideWithMergePoint = lastTrip;
        } else {
            // Otherwise pt is expected in nextTrip: only its legs after pt are kept. For
            // [X,pt,Y,Z] that is [Y,Z], and copies of them are appended to lastTrip.
            nextTrip.setPartialTrips(nextTrip.getPartialTrips().subList(nextTrip.getPartialTripIndex(pt) + 1, nextTrip.getPartialTripCount()));
            PartialTrip lastpt = lastTrip.getLastPublicTransportPartialTrip();
            lastpt.setInterchangeShifted(true);
            for (PartialTrip part : nextTrip.getPartialTrips()) {
                lastTrip.addPartialTrip(part.copy());
            }
            // nextTrip takes over lastTrip's now-combined leg list and receives copies of
            // lastTrip's notes, so nextTrip is returned.
            nextTrip.setPartialTrips(lastTrip.getPartialTrips());
            for (Note note : lastTrip.getTripNotes()) {
                nextTrip.addTripNote(note.copy());
            }
            rideWithMergePoint = nextTrip;
        }
        return rideWithMergePoint;
    }

    /**
     * Deletes every stored result whose origin and destination pair matches no connection in the
     * profile's last trips or favourite trips, so the preferences only hold entries for those.
     */
    protected void removeUnusedLastTripResults() {
        Object[] allKeys = lastTripResults.getAll().keySet().toArray();
        String key = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(key).URLEncoding;
        for (int i = 0; i < allKeys.length; i++) {
            String combinedOdv = (String) allKeys[i];
            // Relies on the key format "<origin>;<destination>" written by updateLastTripResults.
            String[] odvs = combinedOdv.split(";");
            String origin = odvs[0];
            String destination = odvs[1];
            boolean isUsed = false;
            for (Connection conn : ProfileManager.getInstance().getLastTrips()) {
                String connOrigin =
                        conn.getOrigin().getParameterString(
                                "origin", encoding);
                String connDestination =
                        conn.getDestination().getParameterString(
                                "destination", encoding);
                if (connOrigin.equals(origin) && connDestination.equals(destination)) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed) {
                for (FavoriteConnection conn : ProfileManager.getInstance().getFavoriteTrips()) {
                    String connOrigin =
                            conn.getOrigin().getParameterString(
                                    "origin", encoding);
                    String connDestination =
                            conn.getDestination().getParameterString(
                                    "destination", encoding);
                    if (connOrigin.equals(origin) && connDestination.equals(destination)) {
                        isUsed = true;
                        break;
                    }
                }
            }
            if (!isUsed) {
                // Each unused key is removed with its own synchronous commit.
                lastTripResults.edit().remove(combinedOdv).commit();
            }
        }
    }

    /**
     * Mono-modal by default, which adds the calcMonoPTTrip, calcMonoTrip and noAlt flags.
     */
    public void requestEarlierTrips(int numberOfTrips) {
        requestEarlierTrips(numberOfTrips, true);
    }

    /**
     * Requests trips arriving just before the earliest-arriving public transport trip in the list.
     * It needs a prior normal request, returns quietly when the list is empty, and starts no
     * timeout timer.
     */
    public void requestEarlierTrips(int numberOfTrips, boolean isMonoModal) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }
        if (trips.size() == 0) { // nothing to do - if no results available
            return;
        }

        setLastServerContact(System.currentTimeMillis());

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        Trip lastPublicTrip = null;
        // Finds the first public transport trip in list order that either has no realtime
        // explanation or has an additional calculation index. If none qualifies, it throws
        // TripCalculationException.
        for (Trip trip : trips) {
            boolean hasRealtimeIcon = trip.getRealTimeExplanation() != -1;
            boolean hasRealtimeReplacement = false;
            String calcIndex = trip.getAdditionalTripCalculationIndex();
            if(calcIndex != null && !"".equals(calcIndex)) {
                hasRealtimeReplacement = true;
            }
            if (!trip.isIndividualTransportTrip() && (!hasRealtimeIcon || hasRealtimeReplacement)) {
                lastPublicTrip = trip;
                break;
            }
        }

        if (lastPublicTrip == null) {
            throw new TripCalculationException("No public transport trip !");
        } else {
            // we use the earliest arriving public transport trip !
            for (Trip trip : trips) {
                // Then takes the earliest realtime arrival among all non-individual trips, without
                // the realtime filter above.
                if (!trip.isIndividualTransportTrip() && trip.getRealtimeArrivalStamp() < lastPublicTrip.getRealtimeArrivalStamp()) {
                    lastPublicTrip = trip;
                }
            }
        }

        // One minute before that arrival: a trip arriving at 08:30 gives an arrive-by time of
        // 08:29.
        long timestamp = lastPublicTrip.getRealtimeArrivalStamp() - 60 * 1000;

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);
        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest.setRealDesc(realDesc);
        tripRequest.setPermanentAdditionalParameterString(
                config.TripRequest_AdditionalParameters);
        tripRequest.setNumberOfTrips(numberOfTrips);
        // Asks for results in one time direction only.
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        if (isMonoModal) {
            tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "1");
            tripRequest.getAdditionalParameters().put("calcMonoTrip", "1");
            tripRequest.getAdditionalParameters().put("noAlt", "1");
        } else {
            tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
        }
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        if (!ignorePersistentParameters) {
            ProfileManager.getInstance().addTripParameter(
                    tripRequest.getAdditionalParameters(), null);
        }
        tripRequest.setLiveListener(this);
        // true makes the time an arrival time.
        tripRequest.setCalcTime(timestamp, true);
        
        tripRequest.setExtraPolygoTicketsMessage(extraPolygoTicketsMessage);

        // Starts without startTimeoutTimer, so beginRequest and isRequestRunning keep their
        // earlier values.
        tripRequest.start();
    }

    /**
     * Requests the first connection of the day given by calendarDate, departing from hour:minute,
     * and tags the request FirstTripRequest so onContentUpdate can keep it out of the list. It
     * needs a prior normal request.
     */
    public void requestFirstTrip(long calendarDate, int hour, int minute, boolean isSingleTrip) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }

        setLastServerContact(System.currentTimeMillis());

        // When first and last trips are not treated differently, their results replace the list
        // and any retry chain is turned off.
        if (!isFirstLastTreatedDifferently) {
            settingsAlternativesMode = null;
            trips.clear();
        }

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        // Keeps calendarDate's day, seconds and milliseconds and replaces only the hour and
        // minute: calendarDate at 14:37:12 with hour 4 and minute 0 gives 04:00:12 on that day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendarDate);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        long timestamp = cal.getTimeInMillis();

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);
        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest.setRealDesc(realDesc);
        tripRequest.setPermanentAdditionalParameterString(
                config.TripRequest_AdditionalParameters);
        if (isSingleTrip) {
            tripRequest.setNumberOfTrips(1);
        }
        // Marks the request as one-direction and non-mono, with useProxFootSearch turned off.
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        // Profile parameters are merged, except those on the app's first/last exclusion list.
        if (!ignorePersistentParameters) {
            ProfileManager.getInstance().addTripParameter(
                    tripRequest.getAdditionalParameters(), AppConfig
                    .getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
        }
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(timestamp, false);
        tripRequest.setTag("FirstTripRequest");
        
        tripRequest.setExtraPolygoTicketsMessage(extraPolygoTicketsMessage);

        tripRequest.start();

    }

    public void requestFirstTrip(long calendarDate, int hour, int minute) {
        this.requestFirstTrip(calendarDate, hour, minute, true);
    }

    /**
     * Single-trip by default.
     */
    public void requestLastTrip(long calendarDate, int hour, int minute) {
        this.requestLastTrip(calendarDate, hour, minute, true);
    }

    /**
     * Requests the last connection of the day given by calendarDate, as an arrive-by search
     * against hour:minute on the following calendar day, and tags it LastTripRequest. Unlike the
     * first-trip request it does not pass realDesc.
     */
    public void requestLastTrip(long calendarDate, int hour, int minute, boolean isSingleTrip) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }
        setLastServerContact(System.currentTimeMillis());

        if (!isFirstLastTreatedDifferently) {
            settingsAlternativesMode = null;
            trips.clear();
        }

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendarDate);
        // Day D with hour 3 and minute 0 gives an arrival by 03:00 on day D+1, which covers late
        // connections running past midnight.
        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        long timestamp = cal.getTimeInMillis();

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);
        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(
                config.TripRequest_AdditionalParameters);
        if (isSingleTrip) {
            tripRequest.setNumberOfTrips(1);
        }
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        if (!ignorePersistentParameters) {
            ProfileManager.getInstance().addTripParameter(
                    tripRequest.getAdditionalParameters(), AppConfig
                    .getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
        }
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(timestamp, true);
        tripRequest.setTag("LastTripRequest");
        
        tripRequest.setExtraPolygoTicketsMessage(extraPolygoTicketsMessage);

        tripRequest.start();
    }

    public void requestLaterTrips(int numberOfTrips) {
        requestLaterTrips(numberOfTrips, true);
    }

    /**
     * Requests trips departing just after a reference trip near the end of the sorted list. It
     * needs a prior normal request, returns quietly when the list is empty, and starts no timeout
     * timer.
     */
    public void requestLaterTrips(int numberOfTrips, boolean singleTrip) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }
        if (trips.size() == 0) { // nothing to do - if no results available
            return;
        }

        setLastServerContact(System.currentTimeMillis());

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        Trip firstPublicTrip = null;
        // Scans from the latest departure backwards for a trip with no realtime explanation or
        // with an additional calculation index; individual transport trips are not skipped here.
        for (int i = trips.size() - 1; i >= 0; i--) {
            Trip trip = trips.get(i);
            boolean hasRealtimeIcon = trip.getRealTimeExplanation() != -1;
            boolean hasRealtimeReplacement = false;
            String calcIndex = trip.getAdditionalTripCalculationIndex();
            if(calcIndex != null && !"".equals(calcIndex)) {
                hasRealtimeReplacement = true;
            }
            if (!hasRealtimeIcon || hasRealtimeReplacement) {
                firstPublicTrip = trip;
                break;
            }
        }
        // With no such trip, the last trip in the list is the reference.
        if (firstPublicTrip == null) {
            firstPublicTrip = trips.get(trips.size() - 1);
        }

        // One minute after its departure: 17:45 gives a depart-after time of 17:46.
        long timestamp = firstPublicTrip.getRealtimeDepartureStamp() + 60 * 1000;

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest.setRealDesc(realDesc);
        tripRequest.setPermanentAdditionalParameterString(
                config.TripRequest_AdditionalParameters);
        tripRequest.setNumberOfTrips(numberOfTrips);
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
        if (singleTrip) {
            tripRequest.getAdditionalParameters().put("noAlt", "1");
        }
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        if (!ignorePersistentParameters) {
            ProfileManager.getInstance().addTripParameter(
                    tripRequest.getAdditionalParameters(), null);
        }
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(timestamp, false);
        
        tripRequest.setExtraPolygoTicketsMessage(extraPolygoTicketsMessage);

        tripRequest.start();
    }

    /**
     * Recalculates the leg from nextTrip's origin to leaveTrip's destination, arriving one minute
     * before leaveTrip arrives. Routed through the nine-argument requestTrips with null vias, it
     * replaces lastOrigin, lastDestination and lastVias and clears the list.
     */
    public void requestShiftedTripEarlier(Trip nextTrip,
            PartialTrip leaveTrip) {

        Odv origin = nextTrip.getOrigin();
        Odv destination = leaveTrip.getDestination();
        // Example: leaveTrip arrives at 12:10, so the new trip must arrive by 12:09.
        long newCalcTime = leaveTrip.getArrivalStamp() - 60 * 1000;

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        HashMap<String, String> params = new HashMap<>();
        params.put("noAlt", "1");
        params.put("calcOneDirection", "1");

        requestTrips(origin, destination, null, newCalcTime, true, 1, config, params, null);
    }

    /**
     * Recalculates from lastWalk's origin to lastTrip's destination, departing one minute after
     * lastWalk departs (12:10 gives 12:11). It asks for one trip with noAlt, and like the earlier
     * shift it replaces the remembered request state.
     */
    public void requestShiftedTripLater(Trip lastTrip,
            PartialTrip lastWalk) {
        Odv origin = lastWalk.getOrigin();
        Odv destination = lastTrip.getDestination();
        long newCalcTime = lastWalk.getDepartureStamp() + 60 * 1000;

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        HashMap<String, String> params = new HashMap<>();
        params.put("noAlt", "1");
        params.put("calcOneDirection", "1");

        requestTrips(origin, destination, null, newCalcTime, false, 1, config, params, null);
    }

    /**
     * -1 trips lets the nine-argument method use the app default count.
     */
    public void requestTrips(Odv origin,
            Odv destination, List<ViaPoint> vias, long timestamp,
            boolean isArrivalTime) {
        requestTrips(origin, destination, vias, timestamp, isArrivalTime, -1);
    }

    protected void requestTrips(Odv origin,
                                Odv destination, List<ViaPoint> vias, long timestamp,
                                boolean isArrivalTime, EfaConfig efaConfig) {
        requestTrips(origin, destination, vias, timestamp, isArrivalTime, -1, efaConfig, null, null);
    }

    /**
     * When efaConfig is set, this goes through the six-argument overload, which passes -1 as the
     * count.
     */
    public void requestTrips(Odv origin,
                             Odv destination, List<ViaPoint> vias, long timestamp,
                             boolean isArrivalTime, int numberOfTrips) {

        if (efaConfig != null) {
            requestTrips(origin, destination, vias, timestamp,
                    isArrivalTime, efaConfig);
        } else {
            String key = ProfileManager.getInstance().getActiveEfaKey();
            EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);
            requestTrips(origin, destination, vias, timestamp,
                    isArrivalTime, numberOfTrips, config, null, null);
        }
    }

    /**
     * Central request builder; the steps run in order so that later sources override earlier ones.
     * Configured defaults come first, then the profile's parameters, then the caller's parameters,
     * and last the removal of fieldsNotToInclude.
     */
    protected void requestTrips(final Odv origin,
                                final Odv destination, final List<ViaPoint> vias,
                                final long timestamp, final boolean isArrivalTime,
                                int numberOfTrips, final EfaConfig config, final HashMap<String, String> parameters,
                                final ArrayList<String> fieldsNotToInclude) {

        // Aborting the old request makes its late callbacks fail the identity checks even before
        // the field is replaced.
        if (tripRequest != null) {
            tripRequest.abort();
        }

        this.setLastServerContact(System.currentTimeMillis());
        // A new normal request ends any retry chain; requestTripsAndTryDifferentSettings sets the
        // mode again only after the follow-up request has been built.
        settingsAlternativesMode = null;
        trips.clear();

        lastOrigin = origin;
        lastDestination = destination;
        lastVias = vias;
        lastTimestamp = timestamp;
        lastIsArrival = isArrivalTime;
        // lastTimestamp becomes the current time for -1, but the request itself still receives -1
        // through setCalcTime below.
        if (timestamp == -1) {
            lastTimestamp = System.currentTimeMillis();
        }

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        // Reads the current profile preferences, falling back to the app-wide defaults when no
        // value is stored.
        tripRequest.setVisuallyImpairedRouting(ProfileManager.getInstance().getCurrentEfaPrefs().getBoolean("useVisuallyImpairedStops", AppConfig.getInstance().TripCalculation_useVisuallyImpairedStops));
        tripRequest.setDisabilityRouting(ProfileManager.getInstance().getCurrentEfaPrefs().getBoolean("useDisabilityAccess", AppConfig.getInstance().TripCalculation_useDisabilityAccess));
        
        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }

        // Same choice as getCurrentBaseUrl, but taken from the passed config.
        tripRequest.setBaseUrl(config.TripRequest_BaseUrl != null
                ? config.TripRequest_BaseUrl : config.BaseUrl);
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest
                .setPermanentAdditionalParameterString(config.TripRequest_AdditionalParameters);

        tripRequest.setLiveListener(this);

        // An explicit positive count wins; otherwise the app default is used unless it is -1, in
        // which case the request keeps its own default.
        if (numberOfTrips > 0) {
            tripRequest.setNumberOfTrips(numberOfTrips);
        } else if (AppConfig.getInstance().TripRequest_DefaultNumberOfTrips != -1) {
            tripRequest.setNumberOfTrips(AppConfig.getInstance().TripRequest_DefaultNumberOfTrips);
        }
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        if (doNotShowTripsBeforeCalcTime) {
            tripRequest.setDoNotShowTripsBeforeCalcTime(true);
        }

        // Only positive values are passed on, so the -1 default never reaches the request.
        if (realDesc > 0) {
            tripRequest.setRealDesc(realDesc);
        }

        tripRequest.setCalcTime(timestamp, isArrivalTime);

        // Merged before the caller's parameters, so a caller's value for the same key replaces the
        // profile's.
        if (!ignorePersistentParameters) {
            ProfileManager.getInstance().addTripParameter(
                    tripRequest.getAdditionalParameters(), null);
        }

        // Shifted requests use this to force noAlt and calcOneDirection.
        if (parameters != null ) {
            for(String key : parameters.keySet()) {
                String value = parameters.get(key);
                tripRequest.getAdditionalParameters().put(key, value);
            }
        }

        // Runs last, so a listed key is removed even if the profile or the caller supplied it.
        if(fieldsNotToInclude != null) {
            for(String key : fieldsNotToInclude) {
                tripRequest.getAdditionalParameters().remove(key);
            }
        }

        if (!extraPolygoTicketsMessage.isEmpty()) {
            tripRequest.setExtraPolygoTicketsMessage(extraPolygoTicketsMessage);
        }

        // Marks the request as running before starting it; the timer starts right after and aborts
        // with error -3 if no callback cancels it within the connection timeout.
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
        // Logs the full request URL only when HERMES support is enabled in the app config.
        if(AppConfig.getInstance().HERMES_Support_Enabled) {
            Log.d("TripHelper", "fire a trip request: " + tripRequest.generateUrl());
        }
    }

    public void requestTrips(Odv origin,
            Odv destination, long timestamp, boolean isArrivalTime) {
        if (efaConfig != null) {
            requestTrips(origin, destination, null, timestamp,
                    isArrivalTime, efaConfig);
        } else {
            String key = ProfileManager.getInstance().getActiveEfaKey();
            EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);
            requestTrips(origin, destination, null, timestamp,
                    isArrivalTime, config);
        }
    }

    public void requestTrips(Odv origin,
                             Odv destination, long timestamp, boolean isArrivalTime,
                             HashMap<String, String> parameters) {
        requestTrips(origin, destination, null, timestamp, isArrivalTime, parameters);
    }

    public void requestTrips(Odv origin,
                             Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrivalTime,
                             HashMap<String, String> parameters) {
        if (efaConfig != null) {
            requestTrips(origin, destination, vias, timestamp, isArrivalTime, -1, efaConfig, parameters, null);
        } else {
            String key = ProfileManager.getInstance().getActiveEfaKey();
            EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);
            requestTrips(origin, destination, vias, timestamp, isArrivalTime, -1, config, parameters, null);
        }
    }

    /**
     * Calls requestTrips once per known config name and skips unknown names. Each call aborts and
     * replaces the one before, so tripRequest ends up as the request for the last known name.
     */
    public void requestTrips(Odv origin, Odv destination, long timestamp,
            boolean isArrivalTime, String[] efaConfigs) {
        for (String configName : efaConfigs) {
            EfaConfig config = AppConfig.getInstance().EfaConfigs.get(configName);
            if (config != null) {
                requestTrips(origin, destination, null, timestamp,
                        isArrivalTime, config);
            }
        }
    }

    /**
     * Starts the retry chain with a longer-walk request; onResponseReceived moves on to the later
     * modes while results stay empty.
     */
    public void requestTripsAndTryDifferentSettings() {
        settingsAlternativesMode = "WalkDuration";
        requestTripWithLongerWalks();
    }

    public void requestTripsWalkOnly(Odv origin,
            Odv destination) {
        requestTripsWalkOnly(origin, destination, -1);
    }

    /**
     * Builds a one-trip, pedestrian-only request from the given endpoints. It does not update the
     * remembered origin, destination or list, and it takes no profile parameters or server session
     * settings.
     */
    public void requestTripsWalkOnly(Odv origin,
            Odv destination, long calcTime) {
        tripRequest = new TripRequest(origin, destination, this);
        tripRequest.setBaseUrl(getCurrentBaseUrl());

        tripRequest.setLiveListener(this);
        // -1 means depart now.
        if (calcTime != -1) {
            tripRequest.setCalcTime(calcTime, false);
        } else {
            tripRequest.setCalcTime(DateTimeHelper.now(), false);
        }
        tripRequest.setNumberOfTrips(1);
        tripRequest.getAdditionalParameters().put("itOptionsActive", "1");
        tripRequest.getAdditionalParameters().put(
                "computeMonomodalTripPedestrian", "1");
        tripRequest.getAdditionalParameters().put("onlyITPedestrian", "1");
        // Sets the walk value to 60, the limit that isShortWalkDurationSet compares against.
        tripRequest.getAdditionalParameters().put("trITMOTvalue100", "60");

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last request while excluding one line. The previous request's own parameter map
     * is changed and handed to the new request, so earlier exclusion flags are kept and
     * mustExclLine is replaced.
     */
    public void requestTripsWithoutLine(String line) {

        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }

        if (tripRequest != null) {
            tripRequest.abort();
        }

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        trips.clear();

        setLastServerContact(System.currentTimeMillis());

        // new trip request based on last parameter
        HashMap<String, String> params = tripRequest
                .getAdditionalParameters();

        // The flags are added only if missing, so values already in the map are kept.
        if (!params.containsKey("selLine")) {
            params.put("selLine", "1");
        }
        if (!params.containsKey("mustExcl")) {
            params.put("mustExcl", "1");
        }
        // Only spaces are escaped: "S 1" becomes "S%201".
        params.put("mustExclLine", line.replaceAll(" ", "%20"));

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        if (lastVias != null) {
            for (ViaPoint via : lastVias) {
                tripRequest.addViaPoint(via);
            }
        }

        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest
                .setPermanentAdditionalParameterString(config.TripRequest_AdditionalParameters);

        // Replaces the new request's parameters with the old request's map, which now holds the
        // line exclusion.
        tripRequest.setAdditionalParameters(params);

        tripRequest.setLiveListener(this);

        // Reuses the remembered time and direction of the last normal request.
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last request with the given vias and a copy of its parameters minus every
     * exclMOT_ key, so no means of transport is excluded.
     */
    public void requestTripWithAllMOTs(List<ViaPoint> currentViaPoints) {

        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }

        if (tripRequest != null) {
            tripRequest.abort();
        }

        setLastServerContact(System.currentTimeMillis());

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        trips.clear();

        // new trip request based on last parameter
        HashMap<String, String> params = tripRequest
                .getAdditionalParameters();

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        // Uses only the passed vias, not lastVias, and an empty list means no vias.
        if (currentViaPoints.size() > 0) {
            for (ViaPoint via : currentViaPoints) {
                tripRequest.addViaPoint(via);
            }
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest
                .setPermanentAdditionalParameterString(config.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);


        // remove any exclMOT_ parameters !!
        HashMap<String, String> newParams = new HashMap<>();
        for (String parm : params.keySet()) {
            if (!parm.startsWith("exclMOT_")) {
                newParams.put(parm, params.get(parm));
            }
        }
        tripRequest.setAdditionalParameters(newParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Called by the retry chain; the retried request therefore runs without vias.
     */
    public void requestTripWithAllMOTs() {
        requestTripWithAllMOTs(new ArrayList<ViaPoint>());
    }

    /**
     * Repeats the last request without vias, with trITMOTvalue100 set to 60 in a copy of its
     * parameters and all other keys kept.
     */
    public void requestTripWithLongerWalks() {
        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }

        if (tripRequest != null) {
            tripRequest.abort();
        }

        setLastServerContact(System.currentTimeMillis());

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        trips.clear();

        // new trip request based on last parameter
        HashMap<String, String> params = tripRequest
                .getAdditionalParameters();

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest
                .setPermanentAdditionalParameterString(config.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

        HashMap<String, String> newParams = new HashMap<>();
        for (String parm : params.keySet()) {
            if (!parm.equals("trITMOTvalue100")) {
                newParams.put(parm, params.get(parm));
            }
        }

        // Put after the copy loop, so the value is 60 whether or not the key was present.
        newParams.put("trITMOTvalue100", "60");

        tripRequest.setAdditionalParameters(newParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last request without vias, using a copy of its parameters minus the four
     * mobility keys that areMobilityOptionsEnabled checks.
     */
    public void requestTripWithoutMobilityOptions() {

        if (tripRequest == null || lastOrigin == null || lastDestination == null) { // means no normal trips request was calculated previously!
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");
        }

        if (tripRequest != null) {
            tripRequest.abort();
        }

        setLastServerContact(System.currentTimeMillis());

        String key = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(key);

        trips.clear();

        // new trip request based on last parameter
        HashMap<String, String> params = tripRequest
                .getAdditionalParameters();

        tripRequest = new TripRequest(lastOrigin,
                lastDestination, this);

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(config.RequiresSession);
        tripRequest.setUseRealtime(config.UseRealtime);
        tripRequest
                .setPermanentAdditionalParameterString(config.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

        HashMap<String, String> newParams = new HashMap<>();
        // The keys are dropped whatever their value, so a "false" value is removed too.
        for (String parm : params.keySet()) {
            if (!(parm.equals("noSolidStairs")
                    || parm.equals("noEscalators")
                    || parm.equals("noElevators")
                    || parm.equals("wheelchair"))) {
                newParams.put(parm, params.get(parm));
            }
        }
        tripRequest.setAdditionalParameters(newParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Hands the remembered endpoints and the current request to the offline manager and returns
     * its result.
     */
    public boolean saveConnectionTripResults(Context context) {
        return OfflineTripResultsManager.getInstance()
                .saveConnectionTripResults(context, lastOrigin,
                        lastDestination, tripRequest);
    }

    public void setDoNotShowTripsBeforeCalcTime(
            boolean doNotShowTripsBeforeCalcTime) {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    public void setEfaConfig(EfaConfig efaConfig) {
        this.efaConfig = efaConfig;
    }

    public void setFirstLastTreatedDifferently(
            boolean isFirstLastTreatedDifferently) {
        this.isFirstLastTreatedDifferently = isFirstLastTreatedDifferently;
    }

    /**
     * Affects only the requests that merge profile parameters: the nine-argument requestTrips and
     * the earlier, later, first and last requests.
     */
    public void setIgnorePersistentParameters(boolean ignorePersistentParameters) {
        this.ignorePersistentParameters = ignorePersistentParameters;
    }

    /**
     * Synchronized to match getLastServerContact, since the timer and loader threads share the
     * value.
     */
    public synchronized void setLastServerContact(long lastServerContact) {
        this.lastServerContact = lastServerContact;
    }

    public void setListener(TripHelper.TripListenerListener listener) {
        this.listener = listener;
    }

    public void setRealDesc(int realDesc) {
        this.realDesc = realDesc;
    }

    public void setUseCompanionViaCalculationParameters(
            boolean useCompanionViaCalculationParameters) {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    /**
     * Records the start time and replaces any pending timer with one that fires once after
     * HttpRequest.CONNECTION_TIMEOUT. When it fires, it aborts the current request and reports
     * error -3.
     */
    protected void startTimeoutTimer() {
        try {
            beginRequest = System.currentTimeMillis();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread and aborts whatever tripRequest holds at that
                    // moment, so the listener gets -3 from a background thread.
                    tripRequest.abort();
                    if (listener != null) {
                        listener.onTripError(-3);
                    }
                }
            }, HttpRequest.CONNECTION_TIMEOUT);
        } catch (Exception e) {
            android.util.Log.e("startTimeoutTimer()", e.getMessage());
        }
    }

    /**
     * Stores the response of a finished request for the origin and destination pair, then prunes
     * entries for unused connections. It does nothing for a null origin or for one of type
     * current_position, since a current position has no fixed key.
     */
    protected void updateLastTripResults(Odv origin,
            Odv destination, HttpRequest request) {
        if (origin != null)
        {
            if (origin.getType().equals("current_position")) {
                return;
            }

            String key = ProfileManager.getInstance().getActiveEfaKey();
            String encoding = AppConfig.getInstance().EfaConfigs.get(key).URLEncoding;

            try {
                String params = origin.getParameterString("origin", encoding) +
                        ";" + destination.getParameterString("destination", encoding);

                String resp;
                // The request must be a TripRequest; any failure while building or writing the
                // entry is logged, and the pruning below still runs.
                byte[] responseBytes = ((TripRequest) request).getResponse();
                String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(key).XMLEncoding;
                try {
                    resp = new String(responseBytes, xmlEncoding);
                } catch (Exception ex) {
                    resp = new String(responseBytes);
                }

                // Written as "<lastTimestamp>####<XML>", the format that getLastTripResultStamp
                // and loadLastTripResults split on "####".
                lastTripResults.edit().putString(params,
                        lastTimestamp + "####" + resp).commit();

                // Also stores the decoded response as the global value "TripResponse".
                GlobalDataManager.getInstance().saveGlobalValue("TripResponse", resp);
                
            } catch (Exception ex) {
                android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());

                ex.printStackTrace();
            }
            // delete all entries of not used connections
            removeUnusedLastTripResults();
        }
    }

    /**
     * Callbacks of the helper: onNewTrip for each trip, onTripError with the request's return
     * code, -3 on timeout or -4 when loading a stored result fails, and onTripRequestFinished,
     * which every call here passes state 0.
     */
    public interface TripListenerListener {
        public void onNewTrip(Trip trip);

        public void onTripError(int returnCode);

        public void onTripRequestFinished(int state);
    }
}
