/*
 * Connects the app to a push notification service: it registers the device token as an account,
 * keeps the account's active flag and settings in step with the server, and subscribes or
 * unsubscribes lines, stops and trip jobs. Each request runs on AsyncTask's thread pool with an
 * Apache HttpClient. Most requests build their URL from baseUrl plus a path with the channel
 * filled in, and authenticate with the Base64 device token as a Bearer value prepared by
 * refreshGeneralDataIfNeeded. Results go to an SJPPushNotificationResponseListener together with
 * an action name; the manager is such a listener itself, and its onResponse turns the three status
 * GETs into data stored in ProfileManager. Successful subscribe and unsubscribe calls update
 * ProfileManager and then fetch the matching status list again, so stored push IDs follow the
 * server, while the push profile is cached in a field and written back to preferences as
 * serialized text.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.toolbox.HttpClientStack;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.http.HttpDeleteWithBodyRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SJPPushNotificationManager extends SJPPushNotificationResponseListener {

    /**
     * Tag for the MDVLogger.d call that logs each request URL; the android Log calls use TAG or
     * the literal class tag instead.
     */
    public static String SJPPUSH_TAG = "SJP PUSH";
    /**
     * Substituted for the <CHANNEL> placeholder in the URL_* paths each time a request URL is
     * built, so a change here affects every URL built afterwards.
     */
    public static String CHANNEL = "";
    //defines the key for the Profile-Store
    public static String PROFILE_PUSH_USER = "PROFILE_PUSH_USER";
    /**
     * Preference key of the device token; refreshGeneralDataIfNeeded reads it through
     * ProfileManager when the cached profile has no token, and checkProfile reads it from the
     * SharedPreferences it is given.
     */
    public static String PUSH_DEVICE_TOKEN = "registration_id";
    public static String PUSH_NEW_DEVICE_TOKEN_NOT_CHECKED = "PUSH_NEW_DEVICE_TOKEN_NOT_CHECKED";

    /**
     * Relative paths appended directly to baseUrl, which carries the trailing slash; the profile
     * path takes the registration POST and the PATCH updates, while the three subscription paths
     * take POST to subscribe, GET to list and DELETE with a JSON body to remove.
     */
    public static String URL_PROFILE = "Registration/<CHANNEL>/Profile";
    public static String URL_SERVICES = "Subscription/<CHANNEL>/Service";
    public static String URL_STOPS = "Subscription/<CHANNEL>/Stop";
    public static String URL_TRIPS = "Subscription/<CHANNEL>/Trip";

    /**
     * Action names passed as the first argument of onResponse so one listener can tell the
     * requests apart; only the three STATUS actions make this manager's own onResponse store
     * anything.
     */
    public static String ACTION_PROFILE_REGISTRATION = "ACTION_PROFILE_REGISTRATION";
    public static String ACTION_PROFILE_UPDATE = "ACTION_PROFILE_UPDATE";
    public static String ACTION_PROFILE_USERINFO = "ACTION_PROFILE_GETUSERINFO";
    public static String ACTION_PROFILE_DELETE = "ACTION_PROFILE_DELETE";

    public static String ACTION_SERVICE_SUBSCRIBE = "ACTION_SERVICE_SUBSCRIBE";
    public static String ACTION_SERVICE_STATUS = "ACTION_SERVICE_STATUS";
    public static String ACTION_SERVICE_UNSUBSCRIBE = "ACTION_SERVICE_UNSUBSCRIBE";

    public static String ACTION_STOP_SUBSCRIBE = "ACTION_STOP_SUBSCRIBE";
    public static String ACTION_STOP_STATUS = "ACTION_STOP_STATUS";
    public static String ACTION_STOP_UNSUBSCRIBE = "ACTION_STOP_UNSUBSCRIBE";
    /**
     * Reported by subscribeToStops with a null response and null body when filtering leaves no
     * stop to send; no request is made in that case.
     */
    public static String ACTION_STOP_SUBSCRIBE_NOTHING_TO_DO = "ACTION_STOP_SUBSCRIBE_NOTHING_TO_DO";

    public static String ACTION_TRIP_SUBSCRIBE = "ACTION_TRIP_SUBSCRIBE";
    public static String ACTION_TRIP_STATUS = "ACTION_TRIP_STATUS";
    public static String ACTION_TRIP_UNSUBSCRIBE = "ACTION_TRIP_UNSUBSCRIBE";


    /**
     * Base64 form of the device token that addDefaultHeaders sends as the Bearer credential;
     * refreshGeneralDataIfNeeded rebuilds it from the profile, and updatePushDeviceToken
     * overwrites it with the old token's encoding.
     */
    private String bearerToken = "";
    private Activity activity;
    /**
     * Cached push profile; most methods fill it lazily from getProfile, and the update methods
     * change it and write its serialized form back under PROFILE_PUSH_USER.
     */
    private SJPPushNotificationProfile profile;
    private Context context;

    /**
     * Singelton Instance of the SJPPushNotificationManager.
     */
    private static SJPPushNotificationManager instance;
    //The base url.
    private String baseUrl;

    //region Listeners
    SJPPushNotificationResponseListener onNewTokenListener;
    //endregion


    /**
     * Returns the singelton instance of the SJPPushNotificationManager.
     *
     * @return SJPPushNotificationManager instance
     */
    public static SJPPushNotificationManager getInstance() {
        // Without a stored instance this builds a manager with no activity or context and does not
        // keep it, so each such call returns a separate object until another getInstance overload
        // or resetInstance stores one.
        if (instance != null) return instance;
        return new SJPPushNotificationManager(null, null);
    }

    /**
     * Returns the singelton instance of the SJPPushNotificationManager.
     *
     * @return SJPPushNotificationManager instance
     */
    public static SJPPushNotificationManager getInstance(Activity activity, Context context) {
        // The first call that finds no instance fixes the activity and context; the arguments of
        // later calls are ignored while that instance exists.
        if (instance == null) {
            instance = new SJPPushNotificationManager(activity, context);
        }
        return instance;
    }

    /**
     * Returns the singelton instance of the SJPPushNotificationManager.
     *
     * @return SJPPushNotificationManager instance
     */
    public static SJPPushNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new SJPPushNotificationManager(null, context);
        }
        return instance;
    }

    public static void resetInstance(Activity activity, Context context) {
        // Replaces the stored instance unconditionally, which reloads baseUrl for the active key
        // and starts with no cached profile, tokens or pending trip queue.
        instance = new SJPPushNotificationManager(activity, context);
    }

    /**
     * Copy of the device token taken by refreshGeneralDataIfNeeded; bearerToken is its Base64
     * encoding.
     */
    public String regId = "";
    private final String TAG = "SJPPushNotificationMan";

    private SJPPushNotificationManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        // The base URL comes from the configuration entry of the active key, with a slash appended
        // so the URL_* paths can be concatenated; the constructor needs such an entry to exist.
        String efakey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efakey).MDVPushNotification_BaseUrl + "/";
        // Building the migration listener here makes it available before migrateTo_1_2 hands it to
        // registerForPushNotification.
        initPushListener();
    }


    /**
     * Listener for the 1.2 migration: after a successful registration it sends the stored lines,
     * stops and trip jobs to the new account, sending trip jobs one at a time and starting the
     * next after each trip subscribe answer.
     */
    SJPPushNotificationResponseListener migrationPushListener;

    private void initPushListener() {
        migrationPushListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(String action, HttpResponse response, String responseBody) {
                // A null response, which means the request threw, or a status other than 200 or
                // 204 ends the handling here, so a failed trip subscription also stops the trips
                // still queued.
                if (response != null && response.getStatusLine() != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200 || statusCode == 204) {
                        if (ACTION_PROFILE_REGISTRATION.equals(action)) {
                            try {
                                // Only lines stored with the value true are sent again; with
                                // forceSync true, subscribeToLines skips its comparison against
                                // stored lines and posts them all.
                                HashMap<Line, Boolean> linesForPush = ProfileManager.getInstance().getNotificationLines();
                                ArrayList<Line> serviceForPush = new ArrayList<>();
                                for (Map.Entry<Line, Boolean> entry : linesForPush.entrySet()) {
                                    if (entry.getValue()) {
                                        serviceForPush.add(entry.getKey());
                                    }
                                }
                                subscribeToLines(serviceForPush, null, true);
                            }
                            catch (Exception e){

                            }

                            // Each block has its own try, so a failure while reading or sending
                            // lines does not keep stops and trips from being sent.
                            try {
                                ArrayList<Odv> odvsForPush = ProfileManager.getInstance().getNotificationStops();
                                // forceSync true sends every stored stop, because the non-forced
                                // filter would drop each stop that is already stored locally.
                                subscribeToStops(odvsForPush, null, true);
                            }
                            catch (Exception e){

                            }

                            try {
                                ArrayList<TripMonitoringJob> tripsToSync = ProfileManager.getInstance().getTripMonitoringJobs();
                                // Weekday numbers 1 to 7 that the mask conversion below walks
                                // through.
                                ArrayList<Integer> weekdays = new ArrayList<>();
                                weekdays.add(1);
                                weekdays.add(2);
                                weekdays.add(3);
                                weekdays.add(4);
                                weekdays.add(5);
                                weekdays.add(6);
                                weekdays.add(7);
                                // Each journey's filter is rewritten in place before sending: the
                                // weekday selection becomes the decimal mask and the time bounds
                                // become HHmm numbers.
                                for (TripMonitoringJob job: tripsToSync) {
                                    for (TripMonitoringJourney journey: job.getJourneys()) {
                                        //calculate new weekdays setting
                                        if(journey.getFilter().getSelectedWeekdays() != null) {
                                            LinkedHashMap<Integer, Boolean> weekdaysSlelected = journey.getFilter().getSelectedWeekdays();
                                            int result = 0;
                                            int power;
                                            // Each selected weekday k sets bit (7-k)%7, as
                                            // TripMonitoringFragment encodes it: day 1 is bit 6,
                                            // day 2 bit 5, ..., day 7 bit 0. Selecting days 1, 2
                                            // and 3 gives 64 + 32 + 16 = 112, and all seven give
                                            // 127. Days missing from the map, or mapped to false,
                                            // add nothing.
                                            for (int weekday: weekdays) {
                                                if (weekdaysSlelected.containsKey(weekday)) {
                                                        if (weekdaysSlelected.get(weekday)) {
                                                            power = (7 - weekday) % 7;
                                                            result += Math.pow(2, power);
                                                        }
                                                }
                                            }
                                            // Overwrites the stored decimal mask; a journey
                                            // without a selection map keeps the mask it had.
                                            journey.getFilter().setWeekdaysDecimal(result);
                                        }
                                        // A value above 9999 cannot be an HHmm clock number, so it
                                        // is formatted with DateTimeHelper as HHmm and parsed
                                        // back; a formatted "0730" becomes 730, and 2359 is the
                                        // largest possible result.
                                        if (journey.getFilter().getFromTime() > 9999) {
                                            journey.getFilter().setFromTime(Long.parseLong(DateTimeHelper.getDateString(journey.getFilter().getFromTime(), "HHmm")));
                                        }
                                        if (journey.getFilter().getToTime() > 9999) {
                                            journey.getFilter().setToTime(Long.parseLong(DateTimeHelper.getDateString(journey.getFilter().getToTime(), "HHmm")));
                                        }
                                    }
                                }
                                // The jobs go into the shared _tripsToSync list and this listener
                                // is passed on, so each ACTION_TRIP_SUBSCRIBE answer comes back
                                // here and starts the next job.
                                if (tripsToSync.size() > 0) {
                                    _tripsToSync = tripsToSync;
                                    subscribeToATrip(_tripsToSync.get(0), this);
                                }
                            }
                            catch (Exception e){

                            }
                        }
                        else if (ACTION_TRIP_SUBSCRIBE.equals(action)) {
                            // Drops the job just answered and sends the next one; three jobs give
                            // three requests in sequence, and the chain stops once the list is
                            // empty.
                            if (_tripsToSync.size() > 0)
                                _tripsToSync.remove(0);
                            if (_tripsToSync.size() > 0) {
                                subscribeToATrip(_tripsToSync.get(0), this);
                            }
                        }
                    }

                }
            }
        };
    }

    public void refreshAllSubscriptions() {
        // Runs the three status requests only when the stored profile marks push as active; the
        // GETs run in parallel on the thread pool and each answer comes back to this manager's
        // onResponse, which stores it.
        if (this.isPushNotificationEnabled()) {
            this.refreshSubscribedLines(SJPPushNotificationManager.this);
            this.refreshSubscribedTrips(this);
            this.refreshSubscribedStops(this);
        }
    }
    //endregion

    //region register

public void migrateTo_1_2(){
    Log.i("SJPPushNotificationMan", "migrating old push to 1.2");
    // The old account is deleted by device id with a POST that carries no headers; the profile is
    // read on the calling thread before the task starts.
    String url = "https://push.transit.example/Subscribe/Notification/transit/Delete/" + getProfile().deviceId;
    Boolean isPushNotificationActive = getProfile().isPushNotificationActive;
    new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            String responseBody = "";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);

            try {
                Log.i("SJPPushNotificationMan", url);
                MDVLogger.d(SJPPUSH_TAG, url);
                HttpResponse response = client.execute(request);

                final int statusCode = response.getStatusLine().getStatusCode();
                responseBody = EntityUtils.toString(response.getEntity());

                // A new account is registered only after the old one was deleted, with push marked
                // active and migrationPushListener as listener, so the stored subscriptions are
                // sent again once registration succeeds; any other status is only logged.
                if(statusCode == 204 || statusCode == 200) {
                    Log.i("SJPPushNotificationMan", "deleting old push account: successfull");
                    if (responseBody != null) {
                        Log.i("SJPPushNotificationMan", "deleting old push account: " + responseBody);
                    }
                    //************************************************
                    //create new push account
                    //************************************************
                    registerForPushNotification(migrationPushListener, true);
                    //************************************************
                }
                else{
                    Log.i("SJPPushNotificationMan", "deleting old push account: " + statusCode);
                    if (responseBody != null) {
                        Log.i("SJPPushNotificationMan", "deleting old push account: " + responseBody);
                    }
                }
            } catch (Exception e) {
                // Network and parsing failures are only printed; no listener is told and no new
                // registration happens.
                e.printStackTrace();
            }

            return null;
        }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
    //endregion

    //region Setter
    public void setBaseUrl(String baseUrl) {
        // Replaces the prefix for URLs built afterwards; the paths are appended without a
        // separator, so the value needs its trailing slash.
        this.baseUrl = baseUrl;
    }

    public void setOnNewTokenListener(SJPPushNotificationResponseListener onNewTokenListener) {
        // This listener receives onNewToken when notifyNewToken runs; passing null turns that off.
        this.onNewTokenListener = onNewTokenListener;
    }
    //endregion

    //region heplper
    private void refreshGeneralDataIfNeeded() {
        // Prepares authentication for a request: it loads the profile if needed, takes the device
        // token from preferences when the profile has none, and derives regId and bearerToken from
        // it, so callers run it before queuing a request.
        if (this.profile == null) {
            this.profile = getProfile();
        }
        if (this.profile.deviceToken.isEmpty()) {
            this.profile.deviceToken = ProfileManager.getInstance().getAppPreference(PUSH_DEVICE_TOKEN);
        }
        this.regId = this.profile.deviceToken;
        // NO_WRAP keeps the Base64 text on one line so it fits in a header; a token "abc" becomes
        // "YWJj".
        this.bearerToken = Base64.encodeToString(regId.getBytes(), Base64.NO_WRAP);
    }

    private void addDefaultHeaders(HttpRequestBase request) {
        // Shorthand that includes the Authorization header.
        addDefaultHeaders(request, true);
    }

    private void addDefaultHeaders(HttpRequestBase request, boolean addAuthorization) {
        // Both JSON headers go on every request, GETs and body-less ones included; bearerToken is
        // read when this runs inside doInBackground, not when the task was queued.
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        if (addAuthorization) {
            request.addHeader("Authorization", "Bearer " + bearerToken);
            Log.i("SJPPushNotificationMan", "Authorization header set");
        }
    }

    //endregion

    //region register
    public boolean isPushNotificationEnabled() {
        // Loads and caches the profile on first use; the answer is the locally stored active flag,
        // not a server query.
        if (this.profile == null) {
            this.profile = getProfile();
        }
        if (this.profile != null) return this.profile.isPushNotificationActive;

        return false;
    }

    /**
     * Registers the a Device for Push-Notifications.
     *
     * @param pushListener The listener that will be called when the response has been received.
     */
    public void registerForPushNotification(final SJPPushNotificationResponseListener pushListener, final boolean isPushNotificationActive) {
        Log.i("SJPPushNotificationMan", "Registering for MDVPushNotification");

        // Must run before the JSON is built, because it may fill profile.deviceToken from
        // preferences.
        refreshGeneralDataIfNeeded();

        String url = this.baseUrl + URL_PROFILE.replace("<CHANNEL>", CHANNEL);
        final JSONObject json = new JSONObject();
        try {
            // Type and GenericMessages are sent as strings, and updateMDVPushNotificationProfile
            // later records genericMessages as true to match.
            json.put("Type", "1");
            json.put("Reference", this.profile.deviceToken);
            json.put("GenericMessages", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                BasicHttpParams httpParameters = new BasicHttpParams();
//Timeout until a connection is established
                int timeoutConnection = 4000;
                // This client waits up to 4 seconds to connect and 5 seconds for data; the other
                // requests in this class use clients with default timeouts.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
//Timeout for waiting for data
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost request = new HttpPost(url);
                HttpResponse response = null;


                try {
                    StringEntity se = null;

                    se = new StringEntity(json.toString());
                    request.setEntity(se);

                    // No Authorization header, since the account that the token would identify
                    // does not exist yet.
                    addDefaultHeaders(request, false);

                    request.setParams(httpParameters);

                    Log.i("SJPPushNotificationMan", "JSON Body" + json.toString());
                    MDVLogger.d(SJPPUSH_TAG, url);

                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    // A 200 body must be a plain number: "4711" is stored as the device id string
                    // along with the token and the requested active flag, "0" or a negative number
                    // leaves the profile unchanged, and non-numeric text throws into the catch
                    // below.
                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Long newdeviceId = Long.parseLong(responseBody);
                        if (newdeviceId > 0) {
                            updateMDVPushNotificationProfile(responseBody, profile.deviceToken);
                            updateMDVPushNotificationActive(isPushNotificationActive);
                            Log.i(TAG, "Device ID: " + responseBody);
                        }
                    } else {
                        responseBody = "";
                        Log.i(TAG, "Register request statuscode: " + statusCode);
                    }


                } catch (Exception e) {
                    // On failure the listener gets the exception message as body, and a null
                    // response when execute did not return; a non-200 status gives the real
                    // response with an empty body.
                    e.printStackTrace();
                    responseBody = e.getLocalizedMessage();
                }

                // The listener hears ACTION_PROFILE_REGISTRATION on every path, on the background
                // thread, and has to check the status itself, as migrationPushListener does.
                if (pushListener != null) {
                    pushListener.onResponse(ACTION_PROFILE_REGISTRATION, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates a Notification
     *
     * @param currentNewStatus The current Status.
     * @param pushListener     The listener that will be called when the response has been received.
     */
    public void updatePushNotificationStatus(final boolean currentNewStatus, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "Updating notification status ");
        if (this.profile == null) {
            this.profile = getProfile();
        }
        // Without a device id there is no account to patch, so the call becomes a registration
        // with the wanted status, and the listener sees ACTION_PROFILE_REGISTRATION instead of
        // ACTION_PROFILE_UPDATE.
        if (this.profile.deviceId == null || this.profile.deviceId.isEmpty()) {
            registerForPushNotification(pushListener, currentNewStatus);
            return;
        }
        refreshGeneralDataIfNeeded();
        String url = this.baseUrl + URL_PROFILE.replace("<CHANNEL>", CHANNEL);
        final JSONObject json = new JSONObject();
        try {
            json.put("Active", currentNewStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                // Volley's HttpClientStack.HttpPatch supplies a PATCH request for the Apache
                // client that can carry a body.
                HttpClientStack.HttpPatch request = new HttpClientStack.HttpPatch(url);
                HttpResponse response = null;


                try {
                    StringEntity se = null;

                    se = new StringEntity(json.toString());
                    request.setEntity(se);
                    addDefaultHeaders(request);

                    Log.i("SJPPushNotificationMan", "JSON Body" + json.toString());
                    MDVLogger.d(SJPPUSH_TAG, url);

                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    if (statusCode == 200 || statusCode == 204) {
                        // The local active flag changes only after the server accepted the update
                        // with 200 or 204; the body is read for logging only, and a 204 reply
                        // carries no content.
                        updateMDVPushNotificationActive(currentNewStatus);

                        if (response.getEntity() != null) {
                            responseBody = EntityUtils.toString(response.getEntity());
                        }

                        Boolean result = Boolean.valueOf(responseBody);
                        if (responseBody != null && !responseBody.isEmpty()) {
                            Log.i(TAG, "Update request response body: " + responseBody);
                        }

                    }
                    Log.i(TAG, "Update request statuscode: " + statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Called on every path with ACTION_PROFILE_UPDATE; response is null when the
                // request threw before an answer arrived.
                if (pushListener != null) {
                    pushListener.onResponse(ACTION_PROFILE_UPDATE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updatePushDeviceToken(final String newPushNotificationToken, final SJPPushNotificationProfile oldProfile, final SharedPreferences prefs, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "Updating devicetoken ");
        if (this.profile == null) {
            this.profile = getProfile();
        }

        // Authenticates with the old token, under which the server still knows the account, and
        // sends the new token in the body; bearerToken keeps this value until
        // refreshGeneralDataIfNeeded recomputes it from the profile.
        this.bearerToken = Base64.encodeToString(oldProfile.deviceToken.getBytes(), Base64.NO_WRAP);
        String url = this.baseUrl + URL_PROFILE.replace("<CHANNEL>", CHANNEL);
        final JSONObject json = new JSONObject();
        try {
            json.put("Reference", newPushNotificationToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpClientStack.HttpPatch request = new HttpClientStack.HttpPatch(url);
                HttpResponse response = null;


                try {
                    StringEntity se = null;

                    se = new StringEntity(json.toString());
                    request.setEntity(se);
                    addDefaultHeaders(request);

                    Log.i("SJPPushNotificationMan", "JSON Body" + json.toString());
                    MDVLogger.d(SJPPUSH_TAG, url);

                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    if (statusCode == 200 || statusCode == 204) {


                        if (response.getEntity() != null) {
                            responseBody = EntityUtils.toString(response.getEntity());
                        }

                        Boolean result = Boolean.valueOf(responseBody);
                        if (responseBody != null && !responseBody.isEmpty()) {
                            Log.i(TAG, "Update request response body: " + responseBody);
                        }
                        // Keeps the existing device id, stores the new token, sets genericMessages
                        // to true and persists the profile; on any other status the stored token
                        // stays the old one, so a later checkProfile with the same device token
                        // takes this branch again.
                        updateMDVPushNotificationProfile(profile.deviceId, newPushNotificationToken);

                    }
                    Log.i(TAG, "Update request statuscode: " + statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_PROFILE_UPDATE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the current user profile, with any changed made (.currently the generic message enabled property).
     *
     * @param pushListener The listener that will be called when the response has been received.
     */
    public void updateProfile(final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "Updating notification profile");
        if (this.profile == null) {
            this.profile = getProfile();
        }
        refreshGeneralDataIfNeeded();
        String url = this.baseUrl + URL_PROFILE.replace("<CHANNEL>", CHANNEL);
        final JSONObject json = new JSONObject();
        try {
            // Sends only the cached genericMessages value;
            // updateMDVPushNotificationProfileGenericMessagesEnabled is one way to change and
            // persist it beforehand.
            json.put("GenericMessages", this.profile.genericMessages);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpClientStack.HttpPatch request = new HttpClientStack.HttpPatch(url);
                HttpResponse response = null;


                try {
                    StringEntity se = null;

                    se = new StringEntity(json.toString());
                    request.setEntity(se);
                    addDefaultHeaders(request);

                    Log.i("SJPPushNotificationMan", "JSON Body" + json.toString());
                    MDVLogger.d(SJPPUSH_TAG, url);

                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    // Only a 200 reply has its body read; a 204 leaves the body empty, and the
                    // listener gets ACTION_PROFILE_UPDATE either way.
                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Boolean result = Boolean.valueOf(responseBody);

                    } else {
                        Log.i(TAG, "Update request statuscode: " + statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_PROFILE_UPDATE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes a Device from Push Notifications.
     *
     * @param oldNotificationAccountId The old GCM account Id.
     * @param pushListener             The listener that will be called when the response has been received.
     */
    private void deleteProfile(final String oldNotificationAccountId, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "Deleting notification profile");

        // The credential is built from the token passed in rather than from bearerToken, so this
        // request does not depend on the cached profile; the default Authorization header is
        // suppressed so only one is sent.
        String authorizationToken = Base64.encodeToString(oldNotificationAccountId.getBytes(), Base64.NO_WRAP);

        String url = this.baseUrl + URL_PROFILE.replace("<CHANNEL>", CHANNEL);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpClientStack.HttpPatch request = new HttpClientStack.HttpPatch(url);
                HttpResponse response = null;


                try {
                    addDefaultHeaders(request, false);
                    request.addHeader("Authorization", "Bearer " + authorizationToken);
                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    Log.i(TAG, "Update request statuscode: " + statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    // The body is reported as empty on every path; the caller learns the outcome
                    // from the status, or from a null response when the request threw.
                    pushListener.onResponse(ACTION_PROFILE_DELETE, response, "");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    //region profile
    public void updateMDVPushNotificationActive(boolean userActive) {
        // Changes and persists only the active flag; the profile is loaded first so the other
        // stored fields are written back unchanged.
        if (this.profile == null) {
            this.profile = getProfile();
        }
        this.profile.isPushNotificationActive = userActive;
        ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, this.profile.serialize());
    }

    public void updateMDVPushNotificationProfileGenericMessagesEnabled(boolean newGenericMessagesEnabled) {
        // Expects the profile field to be loaded already, for example by
        // isPushNotificationEnabled; unlike its neighbours it does not load it itself.
        this.profile.genericMessages = newGenericMessagesEnabled;
        ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, this.profile.serialize());
    }

    private void updateMDVPushNotificationProfile(String deviceID, String gcmAccountID) {
        // Called after a successful registration or token change; it sets genericMessages to true,
        // matching the registration payload, and persists all fields in one write.
        this.profile.deviceId = deviceID;
        this.profile.deviceToken = gcmAccountID;
        this.profile.genericMessages = true;
        ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, this.profile.serialize());
    }

    public SJPPushNotificationProfile getProfile() {
        // Returns the cached profile when there is one; otherwise it builds one from the stored
        // preference, or a new one when nothing is stored, without caching it, so the callers in
        // this class assign the result themselves.
        if (this.profile != null) {
            return this.profile;
        } else {
            String profile = ProfileManager.getInstance().getAppPreference(PROFILE_PUSH_USER);
            if (profile == null) {
                return SJPPushNotificationProfile.create();
            } else {
                return SJPPushNotificationProfile.create(profile);
            }
        }
    }

    public void checkProfile(String devicePushNotificationToken, SharedPreferences prefs) {
        Log.i("SJPPushNotificationMan", "Checking PushProfile");
        // Compares the profile and token stored in the given preferences with the token the device
        // has now; answers go to this manager's onResponse, which ignores profile actions.
        String storedProfile = prefs.getString(PROFILE_PUSH_USER, "");
        String storedPushNotificationToken = prefs.getString(PUSH_DEVICE_TOKEN, "");
        SJPPushNotificationProfile oldProfile;
        if (storedProfile.isEmpty()) {
            oldProfile = SJPPushNotificationProfile.create();
        } else {
            oldProfile = SJPPushNotificationProfile.create(storedProfile);
        }

        // No device id, not active, but a stored token: that registration is deleted, with the
        // current device token as credential.
        if (oldProfile.deviceId == null && !oldProfile.isPushNotificationActive && !storedPushNotificationToken.isEmpty()) {
            deleteProfile(devicePushNotificationToken, this);
        } //if old profile is usable
        else if (!oldProfile.deviceToken.isEmpty() && oldProfile.deviceId != null && !oldProfile.deviceToken.equals(devicePushNotificationToken)) {
            updatePushDeviceToken(devicePushNotificationToken, oldProfile, prefs, this);
        }
    }
    //endregion

    //region onAction

    public void notifyNewToken() {
        // Forwards to the registered listener's onNewToken; without one nothing happens.
        if (this.onNewTokenListener != null) {
            this.onNewTokenListener.onNewToken();
        }
    }

    //endregion
    //region trip
    private ArrayList<TripMonitoringJob> _tripsToSync = new ArrayList<>();

    /**
     * Fetches the trips subscribed for this account; with this manager as listener, a 200 answer
     * is rebuilt into TripMonitoringJob objects by handleRefreshTripsResponse.
     */
    public void refreshSubscribedTrips(final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "refreshing trips");
        refreshGeneralDataIfNeeded();
        String path = URL_TRIPS;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = null;


                try {
                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    // Only a 200 reply passes its body on; other statuses leave it empty, and
                    // onResponse ignores them anyway.
                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "get response: " + responseBody);
                    } else {
                        Log.i(TAG, "get request statuscode: " + statusCode);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_TRIP_STATUS, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void unsubscribeToTrip(final TripMonitoringJob trip, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "unsubscribing to Trip");
        refreshGeneralDataIfNeeded();
        String path = URL_TRIPS;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);
        final JSONArray jsonIds = new JSONArray();
        // All push IDs of the job are sent, since a job with several journeys has one server entry
        // per journey, gathered into the same property by handleRefreshTripsResponse or
        // HandleSubscribeTrip.
        for (String id : trip.getPushProperty().getPushIDs()) {
            jsonIds.put(id);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DefaultHttpClient client = new DefaultHttpClient();
                // HttpDeleteWithBodyRequest lets the DELETE carry the JSON array of IDs.
                HttpDeleteWithBodyRequest request = new HttpDeleteWithBodyRequest(url);
                HttpResponse response = null;


                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonIds.toString());
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonIds.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    // Both 200 and 204 count as success here, whereas unsubscribeToLines and
                    // unsubscribeToStops accept only 204; on success the job is removed from
                    // ProfileManager.
                    if (statusCode == 204 || statusCode == 200) {
                        Log.i(TAG, "unsubscribe response: " + statusCode);
                        HandleUnSubscribeTrip(trip);
                    } else {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }


                } catch (Exception e) {

                }

                // The listener gets a null response when the request threw, and the body is empty
                // on every path.
                if (pushListener != null) {
                    pushListener.onResponse(ACTION_TRIP_UNSUBSCRIBE, response, "");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void subscribeToATrip(final TripMonitoringJob trip, final SJPPushNotificationResponseListener pushListener) {
        // Builds one server trip per journey whose threshold is not -1 and posts them together, so
        // a job whose journeys are all -1 posts an empty array; an exception while building ends
        // in a listener call with ACTION_TRIP_SUBSCRIBE and null response and body, which the
        // migration chain reads as failure.
        try {
            Log.i("SJPPushNotificationMan", "subscribing to TripMonitoringJobs ");

            refreshGeneralDataIfNeeded();
            final JSONArray jsonTrips = new JSONArray();
            for (TripMonitoringJourney journey : trip.getJourneys()) {
                if (journey.getFilter().getThreshold() != -1) {
                    // The journey's own time window, weekday mask and threshold form a single
                    // interval; the job's stored intervals are used only when building that array
                    // threw.
                    JSONArray times = getTimeIntervalsAsJSONArray(journey.getFilter().getToTime(), journey.getFilter().getFromTime(), journey.getFilter().getThreshold(), journey.getFilter().getWeekdaysDecimal());

                    if (times == null) {
                        times = trip.getPushProperty().getTimeIntervalsAsJSONArray();
                    }

                    JSONObject jsonOrigin = new JSONObject();
                    jsonOrigin.put("Name", trip.getOrigin().getFullNameWithoutPlatform());
                    jsonOrigin.put("Key", getPushIdentifier(trip.getOrigin()));
                    jsonOrigin.put("Type", getOdvType(trip.getOrigin()));

                    JSONObject jsonDestination = new JSONObject();
                    jsonDestination.put("Name", trip.getDestination().getFullNameWithoutPlatform());
                    jsonDestination.put("Key", getPushIdentifier(trip.getDestination()));
                    jsonDestination.put("Type", getOdvType(trip.getDestination()));

                    JSONObject jsonTrip = new JSONObject();
                    jsonTrip.put("Origin", jsonOrigin);
                    jsonTrip.put("Destination", jsonDestination);
                    jsonTrip.put("Name", trip.getOrigin().getFullNameWithoutPlatform() + " - " + trip.getDestination().getFullNameWithoutPlatform());
                    jsonTrip.put("Key", getPushIdentifier(trip));
                    jsonTrip.put("Times", times);

                    JSONArray legs = new JSONArray();
                    JSONObject leg = new JSONObject();
                    leg.put("Service", journey.getLine().getNumber());
                    // The line identifier is cut to its first two colon fields plus "::" and the
                    // direction: "a:b" with direction "X" gives "a:b::X", while "a:b:c" or an
                    // empty direction gives "a:b::"; an identifier without a colon has no second
                    // field and throws into the outer catch.
                    String[] splittedKey = getPushIdentifier(journey.getLine()).split(":");
                    String pushKey = "";
                    if(splittedKey.length == 2 && !journey.getLine().getDirection().isEmpty()){
                        pushKey = splittedKey[0]+":"+splittedKey[1]+"::"+journey.getLine().getDirection();
                    }else {
                        pushKey = splittedKey[0] + ":" + splittedKey[1] + "::" ;
                    }
                    leg.put("ServiceKey", pushKey);
                    leg.put("Description", journey.getLine().getDestination());
                    leg.put("MeansOfTransport", journey.getLine().getMotType());

                    JSONArray stops = new JSONArray();

                    for (Odv odv : journey.getStops()) {
                        JSONObject stop = new JSONObject();
                        stop.put("Name", odv.getName());
                        // Leg stops are keyed by getID whatever their type, unlike origin and
                        // destination, which use the type-dependent identifier.
                        stop.put("Key", getPushIdentifier(odv, true));
                        if(odv.getAttribute("MonitorStop") != "") {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put("MonitorStop");
                            stop.put("Property", jsonArray);
                        }
                        stops.put(stop);
                    }
                    leg.put("Stops", stops);

                    legs.put(leg);
                    jsonTrip.put("Legs", legs);
                    jsonTrips.put(jsonTrip);
                }
            }

            if (this.profile == null) {
                this.profile = getProfile();
            }
            String path = URL_TRIPS;
            final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    String responseBody = "";
                    DefaultHttpClient client = new DefaultHttpClient();

                    HttpPost request = new HttpPost(url);
                    HttpResponse response = null;

                    try {
                        StringEntity se = null;

                        // The body is encoded as UTF-8 so names with non-ASCII letters arrive
                        // intact; the profile and unsubscribe requests use StringEntity's default
                        // charset.
                        se = new StringEntity(jsonTrips.toString(), "UTF-8");
                        request.setEntity(se);

                        Log.i(TAG, "JSON Body" + jsonTrips.toString());

                        addDefaultHeaders(request);

                        MDVLogger.d(SJPPUSH_TAG, url);

                        response = client.execute(request);

                        final int statusCode = response.getStatusLine().getStatusCode();

                        // On 200 the body lists the new server IDs, which HandleSubscribeTrip puts
                        // on the job before saving it in ProfileManager.
                        if (statusCode == 200) {
                            responseBody = EntityUtils.toString(response.getEntity());
                            Log.i(TAG, "subscribe response: " + responseBody);
                            HandleSubscribeTrip(trip, responseBody);
                        } else {
                            Log.i(TAG, "subscribe request statuscode: " + statusCode);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (pushListener != null) {
                        pushListener.onResponse(ACTION_TRIP_SUBSCRIBE, response, responseBody);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            if (pushListener != null) {
                pushListener.onResponse(ACTION_TRIP_SUBSCRIBE, null, null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Wraps one interval object in an array; the first parameter is written as To and the second
     * as From, and null is returned only if building the JSON throws.
     */
    private JSONArray getTimeIntervalsAsJSONArray(long times, long fromtime, int threshold, int weekdays) {
        try {
            JSONArray timeintervalArray = new JSONArray();
            JSONObject interval = new JSONObject();
            interval.put("From", fromtime);
            interval.put("To", times);
            interval.put("DaysOfWeek", weekdays);
            interval.put("Threshold", threshold);
            timeintervalArray.put(interval);
            return timeintervalArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getPushIdentifier(TripMonitoringJob trip) {
        return "";
    }
    //endregion


    //region line
    public void subscribeToALine(Line serviceForPush, SJPPushNotificationResponseListener pushListener) {
        // Wraps one line in a mutable list and takes the non-forced path, so the line is sent only
        // if it matches a stored line marked false.
        ArrayList<Line> serviceForPushList = new ArrayList<>(Arrays.asList(serviceForPush));
        subscribeToLines(serviceForPushList, pushListener);
    }

    public void subscribeToLines(ArrayList<Line> serviceForPush, SJPPushNotificationResponseListener pushListener) {
        subscribeToLines(serviceForPush, pushListener, false);
    }


    public void subscribeToLines(final ArrayList<Line> serviceForPush, final SJPPushNotificationResponseListener pushListener, final boolean forceSync) {
        Log.i("SJPPushNotificationMan", "subscribing to Lines ");

        refreshGeneralDataIfNeeded();
        HashMap<Line, Boolean> subscribedLines = ProfileManager.getInstance().getNotificationLines();
        ArrayList<Line> linesToSubscribe = new ArrayList<Line>();
        if (forceSync) {
            linesToSubscribe = serviceForPush;
        } else if (subscribedLines != null) {
            // Without forceSync, only lines that match a stored entry and are stored as false are
            // sent. A match compares the first two colon-separated identifier fields, so "a:b:c"
            // matches "a:b:d". A line with no stored entry at all (none stored: null) is never sent from here.
            for (Map.Entry<Line, Boolean> existingLine : subscribedLines.entrySet()) {
                for (Line lineForPush : serviceForPush) {
                    String id1 = getPushIdentifier(existingLine.getKey());
                    String id2 = getPushIdentifier(lineForPush);
                    String[] currentPushIdentifiers = id1.split(":");
                    String[] newPushIdentifiers = id2.split(":");
                    // Both identifiers need at least two colon fields; one without a colon throws
                    // here, outside any try in this method, so the exception reaches the caller.
                    if (currentPushIdentifiers[0].equals(newPushIdentifiers[0]) && currentPushIdentifiers[1].equals(newPushIdentifiers[1])) {
                        if (!existingLine.getValue()) {
                            linesToSubscribe.add(lineForPush);
                        }
                        // Each stored entry adds at most one requested line, while a requested
                        // line matching two stored entries can be added twice.
                        break;
                    }
                }
            }
        }

        // Nothing is sent and the listener is not called when the filtered list is empty;
        // subscribeToStops reports ACTION_STOP_SUBSCRIBE_NOTHING_TO_DO in the same situation.
        if (linesToSubscribe == null || linesToSubscribe.isEmpty()) return;
        String path = URL_SERVICES;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        ArrayList<JSONObject> serviceJSON = new ArrayList<>();
        try {

            for (Line lineForPush : linesToSubscribe) {
                String pushIdentifier = getPushIdentifier(lineForPush);
                // Lines without an identifier are skipped, a line without a push property gets a
                // default one first, and lines whose intervals come back null are skipped too, so
                // the posted array can be shorter than the list, or empty.
                if (!pushIdentifier.isEmpty()) {
                    if (lineForPush.getPushProperty() == null) {
                        lineForPush.initPushProperty();
                    }
                    JSONArray times = lineForPush.getPushProperty().getTimeIntervalsAsJSONArray();

                    if (times == null){
                        continue;
                    }

                    JSONObject service = new JSONObject();
                    service.put("Name", lineForPush.getName() + " " + lineForPush.getNumber());
                    service.put("Key", pushIdentifier);
                    service.put("Times", times);
                    serviceJSON.add(service);
                }

            }
        } catch (Exception e) {
            // An exception stops the loop but the objects collected so far are still posted.
            e.printStackTrace();
        }

        // Fixed before the task starts, so the background thread posts exactly what was collected
        // here.
        final JSONArray jsonServices = new JSONArray(serviceJSON);


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();

                HttpPost request = new HttpPost(url);
                HttpResponse response = null;

                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonServices.toString(), "UTF-8");
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonServices.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);

                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "subscribe response: " + responseBody);
                        // Records serviceForPush as the caller passed it, not only the filtered
                        // lines, and then reads the server list again through
                        // refreshSubscribedLines.
                        handleSubscribeLines(serviceForPush);
                    } else {
                        Log.i(TAG, "subscribe request statuscode: " + statusCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_SERVICE_SUBSCRIBE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the subscribed services; a 200 answer sent to this manager becomes the stored list
     * of push IDs and keys through handleRefreshLinesResponse.
     */
    public void refreshSubscribedLines(final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "refreshing Lines ");
        refreshGeneralDataIfNeeded();
        String path = URL_SERVICES;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = null;


                try {
                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "get response: " + responseBody);
                    } else {
                        Log.i(TAG, "get request statuscode: " + statusCode);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_SERVICE_STATUS, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void unsubscribeToALine(Line serviceForPush, SJPPushNotificationResponseListener pushListener) {
        ArrayList<Line> serviceForPushList = new ArrayList<>(Arrays.asList(serviceForPush));
        unsubscribeToLines(serviceForPushList, pushListener);
    }

    public void unsubscribeToLines(final ArrayList<Line> serviceForPush, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "unsubscribing to Lines ");
        refreshGeneralDataIfNeeded();
        String path = URL_SERVICES;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);
        ArrayList<String> ids = new ArrayList<>();
        // Server IDs come from the push properties saved by the last line refresh: the first
        // property whose key equals a line's identifier supplies its first ID, and lines without
        // such a match are left out of the request.
        ArrayList<PushProperty> pushPropertys = ProfileManager.getInstance().getSubscribedPushLinesInfos();
        for (Line lineForPush : serviceForPush) {

            String pushIdentifier = getPushIdentifier(lineForPush);
            if (!pushIdentifier.isEmpty()) {
                for (PushProperty pushProperty : pushPropertys) {
                    if (pushProperty.getKey().equals(pushIdentifier)) {
                        ids.add(pushProperty.getPushIDs().get(0));
                        break;
                    }
                }
            }
        }

        final JSONArray jsonIds = new JSONArray(ids);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DefaultHttpClient client = new DefaultHttpClient();

                HttpDeleteWithBodyRequest request = new HttpDeleteWithBodyRequest(url);
                HttpResponse response = null;

                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonIds.toString());
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonIds.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    // Only 204 counts as success; then the lines are removed locally and the
                    // server list is fetched again.
                    if (statusCode == 204) {
                        Log.i(TAG, "unsubscribe response: successfull");
                        handleUnSubscribeLines(serviceForPush);
                    } else {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_SERVICE_UNSUBSCRIBE, response, "");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void unsubscribeToLinesByIdentifier(final ArrayList<String> ids, final SJPPushNotificationResponseListener pushListener) {
        // Deletes subscriptions by server IDs the caller already holds, so no lookup in stored
        // push properties is needed.
        Log.i("SJPPushNotificationMan", "unsubscribing to Lines ");
        refreshGeneralDataIfNeeded();
        String path = URL_SERVICES;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        final JSONArray jsonIds = new JSONArray(ids);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();

                HttpDeleteWithBodyRequest request = new HttpDeleteWithBodyRequest(url);
                HttpResponse response = null;

                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonIds.toString());
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonIds.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    // Unlike unsubscribeToLines, success here is a 200 with a body rather than a
                    // 204.
                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "unsubscribe response: " + responseBody);
                        handleUnSubscribeLineIds(ids);
                    } else {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_SERVICE_UNSUBSCRIBE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getPushIdentifier(Line serviceForPush) {
        // The Line's own identifier is used both for matching stored entries and as the Key sent
        // to the server.
        return serviceForPush.getPushIdentifier();
    }

    //endregion


    //region stops
    public void refreshSubscribedStops(final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "refreshing Stops");
        refreshGeneralDataIfNeeded();
        String path = URL_STOPS;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = null;


                try {
                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();


                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "get response: " + responseBody);
                    } else {
                        Log.i(TAG, "get request statuscode: " + statusCode);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_STOP_STATUS, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void subscribeToAStop(Odv stopForPush, SJPPushNotificationResponseListener pushListener) {
        ArrayList<Odv> stopForPushList = new ArrayList<>(Arrays.asList(stopForPush));
        subscribeToStops(stopForPushList, pushListener);
    }

    public void subscribeToStops(ArrayList<Odv> stopForPush, PushProperty pushProperty, SJPPushNotificationResponseListener pushListener) {
        for (Odv stop : stopForPush) {
            // Every stop receives the same PushProperty object, so a later change to it shows on
            // all of them.
            stop.setPushProperty(pushProperty);
        }
        subscribeToStops(stopForPush, pushListener);
    }

    public void subscribeToStops(final ArrayList<Odv> stopForPush, final SJPPushNotificationResponseListener pushListener) {
        subscribeToStops(stopForPush, pushListener, false);
    }

    public void subscribeToStops(final ArrayList<Odv> stopForPush, final SJPPushNotificationResponseListener pushListener, final boolean forceSync) {
        Log.i("SJPPushNotificationMan", "subscribing to Stops ");

        refreshGeneralDataIfNeeded();
        String path = URL_STOPS;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        ArrayList<JSONObject> stopJSON = new ArrayList<>();
        ArrayList<Odv> stopToSubscribe = new ArrayList<>();
        if (forceSync) {
            stopToSubscribe = stopForPush;
        } else {
            // Without forceSync only stops whose identifier is not stored yet are sent, so
            // subscribing an already stored stop sends nothing; with no stored list, all are sent.
            ArrayList<Odv> subscribedStops = ProfileManager.getInstance().getNotificationStops();
            if (subscribedStops != null) {
                for (Odv stopNew : stopForPush) {
                    boolean found = false;
                    for (Odv stopOld : subscribedStops) {
                        if (getPushIdentifier(stopNew).equals(getPushIdentifier(stopOld))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        stopToSubscribe.add(stopNew);
                }
            }
            else{
                stopToSubscribe = stopForPush;
            }
        }

        // The listener learns that no request was needed from the NOTHING_TO_DO action with null
        // response and body.
        if(stopToSubscribe == null || stopToSubscribe.isEmpty()){
            if (pushListener != null) {
                pushListener.onResponse(ACTION_STOP_SUBSCRIBE_NOTHING_TO_DO, null, null);
            }
            return;
        }

        try {
            for (Odv stop : stopToSubscribe) {
                String pushIdentifier = getPushIdentifier(stop);
                // Stops without an identifier, or whose push property yields no intervals, are
                // skipped; each remaining one becomes an object with Name, Key and Times.
                if (pushIdentifier.isEmpty()) continue;
                if (stop.getPushProperty() == null) {
                    stop.initPushProperty();
                }
                JSONArray times = stop.getPushProperty().getTimeIntervalsAsJSONArray();

                if (times == null)
                    continue;

                JSONObject service = new JSONObject();
                service.put("Name", stop.getName());
                service.put("Key", pushIdentifier);
                service.put("Times", times);

                stopJSON.add(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JSONArray jsonStops = new JSONArray(stopJSON);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String responseBody = "";
                DefaultHttpClient client = new DefaultHttpClient();

                HttpPost request = new HttpPost(url);
                HttpResponse response = null;

                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonStops.toString(), "UTF-8");
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonStops.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode == 200) {
                        responseBody = EntityUtils.toString(response.getEntity());
                        Log.i(TAG, "subscribe response: " + responseBody);
                        // Stores stopForPush as the caller passed it, then refreshes the stop list
                        // from the server.
                        handleSubscribeStops(stopForPush);
                    } else {
                        Log.i(TAG, "subscribe request statuscode: " + statusCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushListener != null) {
                    pushListener.onResponse(ACTION_STOP_SUBSCRIBE, response, responseBody);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void unsubscribeToAStop(Odv stopForPush, SJPPushNotificationResponseListener pushListener) {
        ArrayList<Odv> stopForPushList = new ArrayList<>(Arrays.asList(stopForPush));
        unsubscribeToStops(stopForPushList, pushListener);
    }

    public void unsubscribeToStops(final ArrayList<Odv> stopForPush, final SJPPushNotificationResponseListener pushListener) {
        Log.i("SJPPushNotificationMan", "unsubscribing to Stops");
        refreshGeneralDataIfNeeded();

        String path = URL_STOPS;
        final String url = this.baseUrl + path.replace("<CHANNEL>", CHANNEL);

        ArrayList<String> ids = new ArrayList<>();
        for (Odv stopForPushList : stopForPush) {
            // A stop with no usable push ID takes the push property of the stored stop with the
            // same identifier. Missing or empty IDs are then left out of the request.
            if (stopForPushList.getPushProperty() == null || stopForPushList.getPushProperty().getPushIDs() == null || stopForPushList.getPushProperty().getPushIDs().isEmpty() || stopForPushList.getPushProperty().getPushIDs().get(0) == null)
                this.fixStopPushProperty(stopForPushList);
            if (stopForPushList.getPushProperty() != null && stopForPushList.getPushProperty().getPushIDs() != null && !stopForPushList.getPushProperty().getPushIDs().isEmpty() && stopForPushList.getPushProperty().getPushIDs().get(0) != null && !stopForPushList.getPushProperty().getPushIDs().get(0).isEmpty()) {
                ids.add(stopForPushList.getPushProperty().getPushIDs().get(0));
            }
        }

        final JSONArray jsonIds = new JSONArray(ids);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DefaultHttpClient client = new DefaultHttpClient();

                HttpDeleteWithBodyRequest request = new HttpDeleteWithBodyRequest(url);
                HttpResponse response = null;

                try {
                    StringEntity se = null;

                    se = new StringEntity(jsonIds.toString());
                    request.setEntity(se);

                    Log.i(TAG, "JSON Body" + jsonIds.toString());

                    addDefaultHeaders(request);

                    MDVLogger.d(SJPPUSH_TAG, url);
                    response = client.execute(request);

                    final int statusCode = response.getStatusLine().getStatusCode();

                    // Only 204 counts as success; the stops are then removed locally and fetched
                    // again.
                    if (statusCode == 204) {
                        Log.i(TAG, "unsubscribe response: " + statusCode);
                        handleUnSubscribeStops(stopForPush);
                    } else {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }

                } catch (Exception e) {

                }

                // Called on every path with an empty body; response is null if the request threw.
                if (pushListener != null) {
                    pushListener.onResponse(ACTION_STOP_UNSUBSCRIBE, response, "");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fixStopPushProperty(Odv stopForPush) {
        // Gives the stop a new PushProperty built from the ID list and key of the first stored
        // stop with the same identifier; with no stored stops or no match, the stop stays as it
        // was.
        ArrayList<Odv> stops = ProfileManager.getInstance().getNotificationStops();
        if (stops == null) return;
        for (Odv stop : stops) {
            if (getPushIdentifier(stop).equals(getPushIdentifier(stopForPush))) {
                stopForPush.setPushProperty(new PushProperty(stop.getPushProperty().getPushIDs(), stop.getPushProperty().getKey()));
                break;
            }
        }
    }
    //endregion

    //region Helper
    public int getOdvType(Odv odv) {
        // Maps the place type string to the numeric Type sent for trip origins and destinations:
        // stop kinds 1, address kinds 2, POI kinds 4, location and coordinate kinds 8, anything
        // else 0. getOdvfromJSON maps the numbers back, so a "bus_point" returns as "stop" and a
        // "poi_area" as "any_poi".
        switch (odv.getType()) {
            case "stop":
                return 1;
            case "any_poi":
            case "poi_point":
            case "poi_area":
            case "poi":
                return 4;
            case "loc":
            case "locator":
            case "coord":
                return 8;
            case "any_stop":
            case "bus_point":
                return 1;
            case "address":
            case "crossing":
            case "singlehouse":
            case "buildingname":
            case "street":
                return 2;
            case "current_position":
                return 8;
        }
        return 0;
    }

    private String getPushIdentifier(Odv stopForPush) {
        return getPushIdentifier(stopForPush, false);
    }

    private String getPushIdentifier(Odv stopForPush, boolean useStopId) {
        // Stops are keyed by their ID and other places by their stateless ID; useStopId forces the
        // ID, as trip leg stops need.
        if(useStopId)
            return stopForPush.getID();
        if(stopForPush.isStop()){
            return stopForPush.getID();
        }
        else {
            return stopForPush.getStatelessID();
        }
    }
    //endregion
    //region events
    @Override
    public void onResponse(String action, HttpResponse response, String responseBody) {
        // Handles answers to requests where this manager is its own listener: only a 200 status
        // with one of the three STATUS actions changes stored data, while subscribe, unsubscribe
        // and profile actions, other statuses and null responses fall through.
        if (response != null && response.getStatusLine() != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) return;
            if (action.equals(ACTION_SERVICE_STATUS)) {// GET Request Line;
                handleRefreshLinesResponse(responseBody);
            } else if (action.equals(ACTION_STOP_STATUS)) {// GET Request STOP;
                handleRefreshStopsResponse(responseBody);
            } else if (action.equals(ACTION_TRIP_STATUS)) {// GET Request TRIP;
                handleRefreshTripsResponse(responseBody);
            }
        }
    }

    //endregion
    //region handleRequests

    private void handleRefreshLinesResponse(String responseBody) {
        ArrayList<PushProperty> pushProperties = new ArrayList<>();
        // An empty or "[]" body yields an empty list that still replaces the stored line info, so
        // a refresh after the last unsubscribe clears it; each entry gives a property with its Id
        // as sole push ID and its Key, and a malformed entry ends parsing but keeps the entries
        // read before it.
        if (!responseBody.equals("") && !responseBody.equals("[]")) {
            try {
                JSONArray jsonServices = new JSONArray(responseBody);


                for (int i = 0; i < jsonServices.length(); i++) {
                    JSONObject service = jsonServices.getJSONObject(i);
                    ArrayList<String> tempids = new ArrayList<>();
                    tempids.add(service.getString("Id"));
                    PushProperty pushProperty = new PushProperty(tempids, service.getString("Key"));
                    pushProperties.add(pushProperty);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "refreshingLines: " + pushProperties.size());
        ProfileManager.getInstance().updateSubscribedPushLinesInfo(pushProperties);
    }

    private void handleSubscribeLines(ArrayList<Line> serviceForPush) {
        // Stores the lines and then refreshes from the server so the saved push IDs include the
        // new subscriptions; the other subscribe and unsubscribe handlers follow the same pattern.
        ProfileManager.getInstance().addNotificationLines(serviceForPush);
        refreshSubscribedLines(this);
    }

    private void handleUnSubscribeLines(ArrayList<Line> serviceForPush) {
        ProfileManager.getInstance().removeNotificationLines(serviceForPush);
        refreshSubscribedLines(this);
    }

    private void handleUnSubscribeLineIds(ArrayList<String> ids) {
        ProfileManager.getInstance().removeNotificationLineIds(ids);
        refreshSubscribedLines(this);
    }

    private void handleRefreshStopsResponse(String responseBody) {
        // Server entries are matched to stored stops by identifier: matched stops take the
        // server's property and form the new stored list, stored stops without an entry drop out,
        // and entries without a stored stop go to restoreSubcribedStops.
        ArrayList<Odv> subscribedStops = ProfileManager.getInstance().getNotificationStops();
        if (subscribedStops == null) {
            subscribedStops = new ArrayList<>();
        }
        ArrayList<Odv> resultStops = new ArrayList<>();
        ArrayList<PushProperty> pushProperties = new ArrayList<>();
        ArrayList<PushProperty> unmachedPushProperties = new ArrayList<>();
        if (!responseBody.equals("") && !responseBody.equals("[]")) {
            try {
                JSONArray jsonServices = new JSONArray(responseBody);


                for (int i = 0; i < jsonServices.length(); i++) {
                    JSONObject service = jsonServices.getJSONObject(i);
                    ArrayList<String> tempids = new ArrayList<>();
                    tempids.add(service.getString("Id"));
                    PushProperty pushProperty = new PushProperty(tempids, service.getString("Key"));
                    pushProperties.add(pushProperty);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With stored stops A and B and server keys A and C, the stored list becomes A with its
        // new ID and C is passed on for restore; a stored stop matched by two entries is added
        // twice.
        for (PushProperty pushProperty : pushProperties) {
            boolean found = false;
            for (Odv subscribedStop : subscribedStops) {
                if (getPushIdentifier(subscribedStop).equals(pushProperty.getKey())) {
                    found = true;
                    subscribedStop.setPushProperty(pushProperty);
                    resultStops.add(subscribedStop);
                }
            }
            if (!found) {
                unmachedPushProperties.add(pushProperty);
            }
        }
        ProfileManager.getInstance().updateNotificationStops(resultStops);
        ProfileManager.getInstance().restoreSubcribedStops(unmachedPushProperties);
    }


    private void handleSubscribeStops(ArrayList<Odv> stopForPush) {
        ProfileManager.getInstance().addNotificationStops(stopForPush);
        refreshSubscribedStops(this);
    }

    private void handleUnSubscribeStops(ArrayList<Odv> stopForPush) {
        ProfileManager.getInstance().removeNotificationStops(stopForPush);
        refreshSubscribedStops(this);
    }

    private void handleRefreshTripsResponse(String responseBody) {
        // Trips are grouped by the server's Position field, so several entries with the same
        // position merge into one job with several journeys.
        HashMap<Integer, TripMonitoringJob> trips = new HashMap<>();

        if (!responseBody.equals("") && !responseBody.equals("[]")) {
            try {
                JSONArray jsonServices = new JSONArray(responseBody);


                for (int i = 0; i < jsonServices.length(); i++) {
                    JSONObject jsonTripServer = jsonServices.getJSONObject(i);
                    TripMonitoringJob jsonTrip = new TripMonitoringJob();
                    jsonTrip.setOrigin(getOdvfromJSON(jsonTripServer.getJSONObject("Origin")));
                    jsonTrip.setDestination(getOdvfromJSON(jsonTripServer.getJSONObject("Destination")));
                    ArrayList<String> tempids = new ArrayList<>();
                    String id = jsonTripServer.getString("Id");
                    // The server Id is both the only push ID and the key of the job's property.
                    tempids.add(id);
                    jsonTrip.setPushProperty(new PushProperty(tempids, id));

                    TripMonitoringJourney lineWatcher = new TripMonitoringJourney();

                    // Only the first leg and the first time interval of each entry are read; the
                    // leg's line gets a push property with no IDs and the ServiceKey as key.
                    JSONObject leg = jsonTripServer.getJSONArray("Legs").getJSONObject(0);

                    JSONArray jsonStops = leg.getJSONArray("Stops");
                    for (int k = 0; k < jsonStops.length(); k++) {
                        JSONObject jsonStop = jsonStops.getJSONObject(k);
                        Odv stop = getOdvfromJSON(jsonStop);
                        lineWatcher.getStops().add(stop);
                    }

                    Line line = new Line();
                    line.setNumber(leg.getString("Service"));
                    line.setMotType(leg.getInt("MeansOfTransport"));
                    line.setPushProperty(new PushProperty(new ArrayList<String>(), leg.getString("ServiceKey")));
                    line.setDestination(leg.getString("Description"));

                    lineWatcher.setLine(line);

                    JSONObject Itime = jsonTripServer.getJSONArray("Times").getJSONObject(0);
                    lineWatcher.getFilter().setToTime(Itime.getLong("To"));
                    lineWatcher.getFilter().setFromTime(Itime.getLong("From"));
                    lineWatcher.getFilter().setThreshold(Itime.getInt("Threshold"));
                    lineWatcher.getFilter().setWeekdaysDecimal(Itime.getInt("DaysOfWeek"));

                    //build the weekday selection from the decimal bit mask
                    LinkedHashMap<Integer, Boolean> weekdays = new LinkedHashMap<>();
                    // The insertion order 2 to 7 then 1 is what the rotated digit string below
                    // lines up with; LinkedHashMap keeps that order during iteration.
                    weekdays.put(2,true);
                    weekdays.put(3,true);
                    weekdays.put(4,true);
                    weekdays.put(5,true);
                    weekdays.put(6,true);
                    weekdays.put(7,true);
                    weekdays.put(1,true);

                    // The mask is padded to seven binary digits, the leftmost standing for day 1
                    // as in the migration encoding; moving that digit to the end matches the map
                    // order. For 112 the digits "1110000" become "1100001", so days 2, 3 and 1
                    // stay true and days 4 to 7 become false.
                    String weekBinaryCode = Integer.toBinaryString(lineWatcher.getFilter().getWeekdaysDecimal());
                    while (weekBinaryCode.length() < 7) {
                        weekBinaryCode = "0" + weekBinaryCode;
                    }
                    weekBinaryCode = weekBinaryCode.substring(1) + weekBinaryCode.charAt(0);
                    int counter = 0;
                    for(Map.Entry<Integer,Boolean> day : weekdays.entrySet()){
                        if(weekBinaryCode.charAt(counter) == '0') {
                            day.setValue(false);
                        }
                        counter++;
                    }
                    lineWatcher.getFilter().setSelectedWeekdays(weekdays);

                    jsonTrip.getJourneys().add(lineWatcher);
                    // A later entry with the same Position adds its journey and push IDs to the
                    // first job; the origin, destination and property key of the first entry stay.
                    int position = jsonTripServer.getInt("Position");
                    if(!trips.containsKey(position)){
                        trips.put(position, jsonTrip);
                    }else {
                        TripMonitoringJob existentTrip = trips.get(position);
                        existentTrip.getJourneys().addAll(jsonTrip.getJourneys());
                        existentTrip.getPushProperty().getPushIDs().addAll(jsonTrip.getPushProperty().getPushIDs());
                        trips.put(position,existentTrip);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<TripMonitoringJob> tripArray = new ArrayList<>();
        int counter = 0;
        // Job IDs are reassigned as 0, 1, 2 in the HashMap's iteration order, and the list
        // replaces the stored subscribed trips; a parse error keeps the jobs completed before it.
        for (TripMonitoringJob trip: trips.values()) {
                trip.setId(String.valueOf(counter));
                counter++;
                tripArray.add(trip);
        }
        ProfileManager.getInstance().updateSubscribedPushTrips(tripArray);
    }

    private Odv getOdvfromJSON(JSONObject jsonTripServer) {
        // Returns null for null input or when Key or Name is missing; a missing Type is treated as
        // any, and a Type number not listed below leaves type and IDs unset.
        if (jsonTripServer == null) return null;
        try {
            Odv odv = new Odv();
            String key = jsonTripServer.getString("Key");
            odv.setName(jsonTripServer.getString("Name"));
            if (jsonTripServer.has("Type")) {
                int type = jsonTripServer.getInt("Type");
                switch (type) {
                    case 1: //Stop
                        odv.setType("stop");
                        // Only a stop gets its ID as well as its stateless ID, matching
                        // getPushIdentifier, which keys stops by ID and other places by stateless
                        // ID.
                        odv.setID(key);
                        odv.setStatelessID(key);
                        break;
                    case 2: //Adresse
                        odv.setType("address");
                        odv.setStatelessID(key);
                        break;
                    case 4: //POI
                        odv.setType("any_poi");
                        odv.setStatelessID(key);
                        break;
                    case 8: //LOC
                        odv.setType("loc");
                        odv.setStatelessID(key);
                        break;
                    case 0: //ANY
                        odv.setType("any");
                        odv.setStatelessID(key);
                        break;
                }
            } else {
                odv.setType("any");
                odv.setStatelessID(key);
            }
            if (jsonTripServer.has("Property")) {
                JSONArray properties = jsonTripServer.getJSONArray("Property");
                for (int k = 0; k < properties.length(); k++) {
                    String property = properties.getString(k);
                    // A MonitorStop property marks the place as monitored and sets the attribute
                    // that subscribeToATrip reads when it adds the Property array.
                    if (property.equals("MonitorStop")) {
                        odv.setMonitored(true);
                        odv.getAttributes().put("MonitorStop","true");
                    }
                }
            }
            return odv;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void HandleSubscribeTrip(TripMonitoringJob trip, String responseBody) {
        // Strips the first and last character of the body and splits the rest on commas: "[11,12]"
        // gives the IDs "11" and "12", with "11,12" as the property key.
        responseBody = responseBody.substring(1, responseBody.length() - 1);
        String[] IdList = responseBody.split(",");
        ArrayList<String> ids = new ArrayList<>();
        for (String temp : IdList) {
            ids.add(temp);
        }
        trip.setPushProperty(new PushProperty(ids, responseBody));
        ProfileManager.getInstance().addOrUpdateNotificationTrip(trip);
    }

    private void HandleUnSubscribeTrip(TripMonitoringJob trip) {
        // Removes the job locally only; the server entries were already deleted by the request in
        // unsubscribeToTrip.
        ProfileManager.getInstance().removeNotificationTrip(trip);
    }

    //endregion
}
