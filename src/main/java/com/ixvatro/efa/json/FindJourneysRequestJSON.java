/*
 * Sends a series of logged positions as a JSON POST to a fixed journey-matching endpoint and keeps
 * the reply as a map from journey identifier to VehicleInfo. request(List) builds the payload of
 * coordinates and timestamps, and request(String) posts it with this object as callback.
 * onResponseReceived rebuilds the map under its own lock, then tells the outer listener. Aborts
 * and parse errors are both forwarded to the listener's onAborted.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindJourneysRequestJSON extends HttpPostRequest implements IHttpListener
{
    private static final String LOG_TAG = "FindJourneyRequestJSON";
    /**
     * 4 * 60 * 1000 equals 240000 milliseconds.
     */
    private static final long DISCARD_TIME = 4 * 60 * 1000; // 4 minutes

    private final IHttpListener listener;
    // Random id of the latest request, written to the log
    private int requestID = 0;

    /**
     * Map from journey identifier to match result; a later entry with the same identifier replaces
     * the earlier one.
     */
    volatile Map<String, VehicleInfo> lines = new HashMap<>();

    public FindJourneysRequestJSON(IHttpListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String generateUrl()
    {
        return "http://203.0.113.10:8088/FIND_JOURNEYS";
    }

    /**
     * Returns the live map; locking on the returned map, as onResponseReceived does, gives a
     * consistent view.
     */
    public Map<String, VehicleInfo> getLines()
    {
        synchronized (lines)
        {
            return lines;
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
        // Forwards the inner HttpRequest, whereas a parse failure forwards this object.
        if (listener != null)
            listener.onAborted(request);
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {

    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        String json = new String(HttpRequest.readStreamToArray(request.getInputStream()));

        Log.d(LOG_TAG, "requestID " + requestID + " response length: " + json.length());

        // Bodies under 1000 characters are logged in full, longer ones only by length.
        if (json.length() < 1000)
            Log.d(LOG_TAG, "server's response: " + json);

        try
        {
            synchronized (lines)
            {
                // Results of the previous response are dropped before parsing; a JSONException can
                // leave the map empty or partly filled.
                lines.clear();
                JSONArray arr = new JSONArray(json);

                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject o = arr.getJSONObject(i);

                    // get property values
                    String journeyID = o.getString("JourneyIdentifier");
                    String lineDirection = o.getString("LineDirection");
                    String lineText = o.getString("LineText");
                    int matchQuality = o.getInt("MatchQuality");

                    VehicleInfo vi = new VehicleInfo(journeyID, lineDirection, lineText, matchQuality);
                    lines.put(journeyID, vi);
                }
                Log.d(LOG_TAG, "Number of lines: " + lines.size());

                // The listener runs while the map's lock is still held.
                if (listener != null)
                    listener.onResponseReceived(this);
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();

            if (listener != null)
                listener.onAborted(this);
        }
    }

    public void request(List<Odv> loggedPositions)
    {
        try
        {
            // 1) create JSON object
            JSONObject json = new JSONObject();
            JSONArray coordinates = new JSONArray();
            json.put("Coordinates", coordinates);
            JSONArray dataTimestamps = new JSONArray();
            json.put("DataTimestamps", dataTimestamps);
            json.put("MapName", "MVTT");
            json.put("RequestTimestamp", DateTimeHelper.jsonDate(System.currentTimeMillis(), false));

            // 2) put loggedPositions into the JSON object
            for (int i = loggedPositions.size() - 1; i >= 0; i--)
            {
                Odv odv = loggedPositions.get(i);

                // 2.1) add coordinates
                JSONArray tmp = new JSONArray();
                // Each coordinate is a two-element array [x, y].
                tmp.put(odv.getCoordX());
                tmp.put(odv.getCoordY());
                coordinates.put(tmp);

                // 2.2) add realTime
                if (odv.getRealTime() == -1)
                    dataTimestamps.put(DateTimeHelper.jsonDate(System.currentTimeMillis(), false));
                else
                    dataTimestamps.put(DateTimeHelper.jsonDate(odv.getRealTime(), false));
            }

            Log.d(LOG_TAG, "payload: " + json.toString());

            // 3) send request
            request(json.toString());
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public void request(String json)
    {
        // 1) create a request ID
        synchronized (FindJourneysRequestJSON.class)
        {
            Random random = new Random();
            requestID = random.nextInt(100); // 0 <= requestID <= 99
        }

        Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

        // 2) send request to server
        HttpPostRequest.request(generateUrl(), json.getBytes(), null, this);
    }
}
