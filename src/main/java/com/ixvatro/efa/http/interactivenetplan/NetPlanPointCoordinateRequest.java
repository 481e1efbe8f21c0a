/*
 * Fetches the interactive net plan's station list over HTTP on a background thread and turns each
 * station's flat coordinate array into a polygon. It then publishes the collected list under a
 * global key. startNetPlanPointCoordinateRequest is the entry point, and the inner task fills the
 * outer netPlanPoints field before storing a copy of it. A Volley request class for JSON is also
 * declared here.
 */
package com.ixvatro.efa.http.interactivenetplan;

import android.os.AsyncTask;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

/**
 * Downloads the station polygons of the interactive net plan from the configured JSON file
 * and stores them as a global value. The file is expected to match the following structure:
 * <p>
 * {"stations":[["odvId","odvName",[x1,y1,x2,y2,...]], ...]}
 */
public class NetPlanPointCoordinateRequest {

    /**
     * Written by the background task and still null until a 200 response is parsed, so a failed
     * first download returns null.
     */
    ArrayList<InteractiveNetplanPoint> netPlanPoints;

    public void startNetPlanPointCoordinateRequest() {
        // The thread-pool executor lets this download run in parallel with other AsyncTasks
        // instead of waiting behind them.
        new DownloadNetPlanPoints()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class NetPlanPointRequest extends JsonObjectRequest {
        public NetPlanPointRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        "ISO-8859-1");
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return super.parseNetworkResponse(response);
            }
        }
    }

    private class DownloadNetPlanPoints extends AsyncTask<Void, Void, ArrayList<InteractiveNetplanPoint>> {

        @Override
        protected ArrayList<InteractiveNetplanPoint> doInBackground(Void... params) {
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            try {
                String requestString = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Points_ConfigFile;

                HttpGet httpGet = new HttpGet(requestString);

                HttpResponse httpResponse = defaultHttpClient.execute(httpGet);

                // Any other status skips parsing and leaves netPlanPoints as it was.
                if (200 == httpResponse.getStatusLine().getStatusCode()) {
                    String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                    JSONObject rootJson = new JSONObject(json);

                    JSONArray stationsJsonArray = null;
                    try {
                        // A fresh list is made on each download, so a repeated download does not
                        // append to earlier results.
                        netPlanPoints = new ArrayList<>();
                        stationsJsonArray = rootJson.getJSONArray("stations");
                        for (int i = 0; i < stationsJsonArray.length(); i++) {
                            JSONArray stationJsonArray = stationsJsonArray.getJSONArray(i);
                            InteractiveNetplanPoint netplanPoint = new InteractiveNetplanPoint();
                            netplanPoint.setOdvId(stationJsonArray.getString(0));
                            netplanPoint.setOdvName(stationJsonArray.getString(1));
                            ArrayList<Double> pointsX = new ArrayList<>();
                            ArrayList<Double> pointsY = new ArrayList<>();
                            JSONArray coordinatesJsonArray = stationJsonArray.getJSONArray(2);
                            int coordinatesJsonArraySize = coordinatesJsonArray.length();
                            for (int j = 0; j < coordinatesJsonArraySize; j++) {
                                // Values are read as integers and then widened to double.
                                Integer coordinateValue = coordinatesJsonArray.getInt(j);
                                // Even positions are x and odd positions are y: [3,4,7,8] gives x
                                // 3, 7 and y 4, 8.
                                if (j % 2 == 0) {
                                    pointsX.add((double) coordinateValue);
                                } else {
                                    pointsY.add((double) coordinateValue);
                                }
                            }
                            // A station without coordinates is still added, only without a
                            // polygon. With an odd count the last x has no y, and taking the
                            // smaller size drops it.
                            if (pointsX.size() > 0 && pointsY.size() > 0) {
                                netplanPoint.setPolygon(new MdvPolygon(pointsX, pointsY, Math.min(pointsX.size(), pointsY.size())));
                            }
                            netPlanPoints.add(netplanPoint);
                        }
                        // A copy is stored, so the published list does not change with
                        // netPlanPoints afterwards.
                        GlobalDataManager.getInstance().saveGlobalValue("INTERACTIVE_NETPLAN_POINTS", new ArrayList<>(netPlanPoints));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (DOMException e) {
                e.printStackTrace();
            } catch (Exception e) {
                if (netPlanPoints != null) {
                    netPlanPoints.clear();
                }
                e.printStackTrace();
            } finally {
                // Runs on every path so the client's connections are released.
                defaultHttpClient.getConnectionManager().shutdown();
            }
            return netPlanPoints;
        }
    }
}
