/*
 * Subscribes to or unsubscribes from reports about a list of stops by posting their IDs as JSON,
 * then passes the answer to the caller's listener. startRequest builds the Items array from the
 * stops and takes the endpoint that generateUrl picks from isSubscribe. It posts with itself as
 * the HTTP listener, and onResponseReceived and onAborted then log and forward. The stop list is
 * read only when startRequest runs.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStopReportsRequest extends HttpPostRequest implements IHttpListener {
    /**
     * These are public and not final; generateUrl reads them on each call, so reassigning them
     * changes later requests.
     */
    public static String NOTIFICATION_STOP_REPORTS_SUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Subscribe/Stop";
    public static String NOTIFICATION_STOP_REPORTS_UNSUBSCRIBE_URL = "https://push-dev.transit.example/Subscribe/Service/network/Unsubscribe/Stop";

    private static final String LOG_TAG = "NotificationStopReportsRequest";

    private final IHttpListener listener;
    private boolean isSubscribe;
    private ArrayList<Odv> stops;

    public NotificationStopReportsRequest(IHttpListener listener, boolean isSubscribe, ArrayList<Odv> stops) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
        this.stops = stops;
    }

    @Override
    public String generateUrl() {
        return isSubscribe ? NOTIFICATION_STOP_REPORTS_SUBSCRIBE_URL : NOTIFICATION_STOP_REPORTS_UNSUBSCRIBE_URL;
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
        // Reads the whole body with the platform default charset; bodies under 1000 characters are
        // logged in full, longer ones only by length.
        String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));

        Log.d(LOG_TAG, "requestID " + requestID + " " + "response length: " + response.length());
        if (response.length() < 1000) {
            Log.d(LOG_TAG, "server's response: " + response);
        }

        if (listener != null) {
            // Passes this object so the listener can tell subscribe from unsubscribe through
            // isSubscribe().
            listener.onResponseReceived(this);
        }
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void startRequest() {
        try {
            JSONObject jsonRequest = new JSONObject();

            JSONArray jsonItems = new JSONArray();
            // A monitored stop with ID "123" becomes "stopInfo:escalator_elevator:123"; any other
            // stop is sent as the bare "123". No filter is sent, and an empty list gives an empty
            // Items array.
            for (Odv stop : stops) {
                if (stop.isMonitored()) {
                    jsonItems.put("stopInfo:escalator_elevator:" + stop.getID());
                }
                else {
                    jsonItems.put(stop.getID());
                }
            }
            jsonRequest.put("Items", jsonItems);

            String jsonString = jsonRequest.toString();

            //for debugging purposes
            Log.d(LOG_TAG, "payload: " + jsonString);
            //random request ID, set under the shared lock
            synchronized (FindJourneysRequestJSON.class) {
                // nextInt(100) gives 0 to 99, so IDs can repeat between requests.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            // This object is the HTTP listener, so the result arrives in onResponseReceived or
            // onAborted.
            HttpsPostRequest.request(generateUrl(), jsonString.getBytes(), "application/json", this);

        } catch (JSONException e) {
            // A JSON error is only logged: nothing is posted and the listener hears nothing.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
