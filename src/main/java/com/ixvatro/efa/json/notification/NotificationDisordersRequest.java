/*
 * Registers a device token with the push service by posting a small JSON record, then passes the
 * result to the caller's listener. sendRequest builds the body from the token and the isSubscribe
 * flag and posts it to the single register URL, with itself as the HTTP listener. The
 * onResponseReceived and onAborted callbacks then log and forward the outcome.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDisordersRequest extends HttpsPostRequest implements IHttpListener {
    public static String NOTIFICATION_DISORDERS_REGISTER_URL = "https://push-dev.transit.example/Subscribe/Service/network/Register";

    private static final String LOG_TAG = "NotificationDisordersRequest";

    private final IHttpListener listener;
    private boolean isSubscribe;

    public NotificationDisordersRequest(IHttpListener listener, boolean isSubscribe) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
    }

    @Override
    public String generateUrl() {
        // The same URL is used whether or not isSubscribe is set; the flag only changes the
        // GenericMessages value in the body.
        return NOTIFICATION_DISORDERS_REGISTER_URL;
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
        // Reads the whole body with the platform default charset, only to log it.
        String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));

        Log.d(LOG_TAG, "requestID " + requestID + " " + "response length: " + response.length());
        if (response.length() < 1000) {
            Log.d(LOG_TAG, "server's response: " + response);
        }

        if (listener != null) {
            // Hands back this object so the listener can read isSubscribe().
            listener.onResponseReceived(this);
        }
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void sendRequest(String token) {
        try {
            JSONObject jsonRequest = new JSONObject();

            // Type is always 1 and Active always true. A null token drops the Reference key,
            // because JSONObject.put removes a key whose value is null.
            jsonRequest.put("Type", 1);
            jsonRequest.put("Reference", token);
            jsonRequest.put("Active", true);
            jsonRequest.put("GenericMessages", isSubscribe);

            String jsonString = jsonRequest.toString();

            //for debugging purposes
            Log.d(LOG_TAG, "payload: " + jsonString);
            //random request ID, set under the shared lock
            synchronized (FindJourneysRequestJSON.class) {
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            HttpsPostRequest.request(generateUrl(), jsonString.getBytes(), "application/json", this);

        } catch (JSONException e) {
            // On a JSON error nothing is posted and the listener is never called.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
