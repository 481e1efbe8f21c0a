/*
 * Builds and posts a JSON request that subscribes to or unsubscribes from delay and cancellation
 * notices for given journey stops, then passes the outcome to a caller's listener. sendRequest
 * turns the journeys and filter times into a body with an Items list and a Filter object. It posts
 * that body to the URL generateUrl picks from isSubscribe, with itself as the HTTP listener. The
 * HTTP layer then calls onResponseReceived or onAborted, which log and forward to the stored
 * listener. The lists given to the constructor are read only when sendRequest runs.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDelaysAndCancellationRequest extends HttpPostRequest implements IHttpListener {
    /**
     * These are public and not final, so they can be reassigned at runtime; generateUrl reads them
     * each time it is called.
     */
    public static String NOTIFICATION_DELAY_AND_CANCELLATION_SUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Subscribe/Service";
    public static String NOTIFICATION_DELAY_AND_CANCELLATION_UNSUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Unsubscribe/Service";

    private static final String LOG_TAG = "NotificationDelaysAndCancellationRequest";

    private final IHttpListener listener;
    private boolean isSubscribe;
    private ArrayList<TripMonitoringJourney> journeys;

    private ArrayList<RequestFilterTime> filterTimes;

    public NotificationDelaysAndCancellationRequest(IHttpListener listener, boolean isSubscribe, ArrayList<TripMonitoringJourney> journeys, ArrayList<RequestFilterTime> filterTimes) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
        this.journeys = journeys;
        this.filterTimes = filterTimes;
    }

    @Override
    public String generateUrl() {
        return isSubscribe ? NOTIFICATION_DELAY_AND_CANCELLATION_SUBSCRIBE_URL : NOTIFICATION_DELAY_AND_CANCELLATION_UNSUBSCRIBE_URL;
    }

    @Override
    public void onAborted(HttpRequest request) {
        Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
        if (listener != null) {
            listener.onAborted(request);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Reads the whole body into a String with the platform default charset; here the text is
        // only logged, never parsed.
        String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));

        Log.d(LOG_TAG, "requestID " + requestID + " " + "response length: " + response.length());
        // For a body of 1000 characters or more, only its length is logged.
        if (response.length() < 1000) {
            Log.d(LOG_TAG, "server's response: " + response);
        }

        if (listener != null) {
            // Passes this object rather than the raw HTTP request, so the listener can call
            // isSubscribe() to tell which action finished.
            listener.onResponseReceived(this);
        }
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void sendRequest() {
        try {
            JSONObject jsonRequest = new JSONObject();

            JSONArray jsonItems = new JSONArray();
            // One item per journey-stop pair: a line ID "X" and a stop ID "5" give "vvs:X:H:5". A
            // journey with no stops adds nothing, and an empty journey list sends an empty Items
            // array. A null list throws NullPointerException, which the JSONException handler does
            // not catch.
            for (TripMonitoringJourney journey : journeys) {
                for (Odv stop : journey.getStops()) {
                    String line = "vvs:" + journey.getLine().getId() + ":H:" + stop.getID();
                    jsonItems.put(line);
                }
            }
            jsonRequest.put("Items", jsonItems);

            JSONObject jsonFilter = new JSONObject();
            JSONArray jsondaysOfWeek = new JSONArray();
            // Each filter time becomes an object with To, Threshold, From and DaysOfWeek, and the
            // whole list sits under Filter.DaysOfWeek; an empty list still sends Filter with an
            // empty array.
            for (RequestFilterTime time : filterTimes) {
                JSONObject jsonTime = new JSONObject();
                jsonTime.put("To", time.getTo());
                jsonTime.put("Threshold", time.getThreshold());
                jsonTime.put("From", time.getFrom());
                jsonTime.put("DaysOfWeek", time.getDaysOfWeek());
                jsondaysOfWeek.put(jsonTime);
            }
            jsonFilter.put("DaysOfWeek", jsondaysOfWeek);
            jsonRequest.put("Filter", jsonFilter);

            String jsonString = jsonRequest.toString();

            //for debugging purposes
            Log.d(LOG_TAG, "payload: " + jsonString);
            //random request ID, set under the shared lock
            synchronized (FindJourneysRequestJSON.class) {
                // nextInt(100) yields 0 to 99, so two requests can get the same ID; here it tags
                // this request's log lines and those of its response.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            // Posting with this object as listener routes the result back through
            // onResponseReceived or onAborted.
            HttpsPostRequest.request(generateUrl(), jsonString.getBytes(), "application/json", this);

        } catch (JSONException e) {
            // On a JSON error nothing is posted and the listener gets no callback.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
