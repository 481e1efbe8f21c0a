/*
 * Subscribes to or unsubscribes from timetable change notices for the lines of given journeys by
 * posting JSON, then passes the result to the caller's listener. sendRequest builds an Items list
 * of line entries and a Filter of time windows. It posts them to the URL generateUrl picks from
 * isSubscribe, with itself as the HTTP listener. The HTTP layer then calls onResponseReceived or
 * onAborted, which log and forward. The journeys and filter times are read only when sendRequest
 * runs.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTimetableChangesRequest extends HttpPostRequest implements IHttpListener {
    /**
     * These are the same strings as the delays-and-cancellation endpoints; the two requests differ
     * in their Items, which here hold one entry per line rather than per stop.
     */
    public static String NOTIFICATION_TIMETABLE_CHANGES_SUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Subscribe/Service";
    public static String NOTIFICATION_TIMETABLE_CHANGES_UNSUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Unsubscribe/Service";

    private static final String LOG_TAG = "NotificationTimetableChangesRequest";

    private final IHttpListener listener;
    private boolean isSubscribe;
    private ArrayList<TripMonitoringJourney> journeys;

    private ArrayList<RequestFilterTime> filterTimes;

    public NotificationTimetableChangesRequest(IHttpListener listener, boolean isSubscribe, ArrayList<TripMonitoringJourney> journeys, ArrayList<RequestFilterTime> filterTimes) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
        this.journeys = journeys;
        this.filterTimes = filterTimes;
    }

    @Override
    public String generateUrl() {
        return isSubscribe ? NOTIFICATION_TIMETABLE_CHANGES_SUBSCRIBE_URL : NOTIFICATION_TIMETABLE_CHANGES_UNSUBSCRIBE_URL;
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
        // Reads the whole body with the platform default charset; it is only logged, in full when
        // under 1000 characters.
        String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));

        Log.d(LOG_TAG, "requestID " + requestID + " " + "response length: " + response.length());
        if (response.length() < 1000) {
            Log.d(LOG_TAG, "server's response: " + response);
        }

        if (listener != null) {
            // Hands back this object rather than the HTTP request, so the listener can read
            // isSubscribe().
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
            // One item per journey, built from its line alone: a line ID "X" gives "vvs:X". Two
            // journeys on the same line add the same string twice, as nothing removes duplicates.
            // A null list throws NullPointerException, which is not caught below.
            for (TripMonitoringJourney journey : journeys) {
                String line = "vvs:" + journey.getLine().getId();
                jsonItems.put(line);
            }
            jsonRequest.put("Items", jsonItems);

            JSONObject jsonFilter = new JSONObject();
            JSONArray jsondaysOfWeek = new JSONArray();
            // Each time window becomes an object with To, Threshold, From and DaysOfWeek, stored
            // under Filter.DaysOfWeek; an empty list still sends Filter with an empty array.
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
                // nextInt(100) gives 0 to 99, so different requests can share an ID in the logs.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            // Posting with this object as listener brings the outcome back through
            // onResponseReceived or onAborted.
            HttpsPostRequest.request(generateUrl(), jsonString.getBytes(), "application/json", this);

        } catch (JSONException e) {
            // On a JSON error the request is never posted and the listener gets no callback.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
