/*
 * Builds a GET request for live vehicle positions and turns the JSON reply into a list of Veloc
 * objects. A request asks either for one line (the Line and PartialTrip constructors) or for all
 * vehicles matching a minimum delay, a set of transport mode codes and a coordinate box. start()
 * sends the first attempt with this object as the callback, so the reply comes back to onAborted
 * or onResponseReceived. An aborted attempt is re-sent up to three times while the request is
 * active. Parsed vehicles go into the shared vehicles list, and only then is the outer listener
 * told, with this request as argument.
 */
package com.ixvatro.efa.http.veloc;

import android.graphics.Point;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class VelocRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	/**
	 * Outer listener; every callback it gets passes this VelocRequest, not the inner HttpRequest.
	 */
	private final IHttpListener listener;
	private ArrayList<Veloc> vehicles = new ArrayList<Veloc>();
    /**
     * Number of re-sends already made; onAborted stops retrying once it reaches 3.
     */
    private int retries = 0;
    /**
     * Transport mode codes for the ModCode parameter; null or empty leaves the parameter out.
     */
    private HashSet<Integer> filteringMotCodes;
    /**
     * Minimum delay filter; 0 leaves MinDelaySeconds out of the URL.
     */
    private int delaySeconds;
    private Line line;
    private PartialTrip pt;
    /**
     * Corners of the search box; the four Min/Max parameters are sent only when both points are
     * set.
     */
    private Point minPoint;
    private Point maxPoint;

    public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, Point minPoint, Point maxPoint, IHttpListener listener)
    {
    	super(null);
    	this.delaySeconds=delaySeconds;
        this.filteringMotCodes = filteringMotCodes;
        this.listener = listener;
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
    }
    
    /**
     * Area query without a coordinate box.
     */
    public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, IHttpListener listener)
    {
        super(null);
        this.delaySeconds = delaySeconds;
        this.filteringMotCodes = filteringMotCodes;
        this.listener = listener;
    }

    /**
     * Single-line query; delay is 0 and no mode filter is set, though generateUrl ignores both
     * whenever a line is present.
     */
    public VelocRequest(Line line, IHttpListener listener)
    {
        super(null);
        this.delaySeconds = 0;

        this.line = line;
        this.listener = listener;
    }

    /**
     * pt must not be null, because its line is read here; that line drives the URL, and pt is only
     * kept for getPartialTrip.
     */
    public VelocRequest(PartialTrip pt, IHttpListener listener)
    {
        super(null);
        this.delaySeconds = 0;

        this.pt = pt;
        this.line = pt.getLine();
        this.listener = listener;
    }

    @Override
    public String generateUrl()
    {
        String key = ProfileManager.getInstance().getActiveEfaKey();
        // Uses the Veloc-specific base URL of the active profile's config if one is set, otherwise
        // the general BaseUrl.
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(key).VelocRequest_BaseUrl != null ?
                AppConfig.getInstance().EfaConfigs.get(key).VelocRequest_BaseUrl :
                AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;

        String url = baseUrl;

        // A base ending in "?" is taken as a complete query prefix; otherwise "/" is added if
        // missing, then "VELOC?", so "a/b" becomes "a/b/VELOC?".
        if (!url.endsWith("?"))
        {
            if (!url.endsWith("/"))
                url += "/";

            url += "VELOC?";
        }

        // A line takes precedence: delay, mode filter and box are then never added.
        if (line != null)
        {
            // projekt, netz, zweig + linie, richtung
            String A = line.getNet();
            String B = line.getId();
            String C = line.getDirection();

            // Branch and id are joined with no separator. Project P, net N, branch 1, id 23 and
            // direction H give "LineID=P-N-123-H-".
            url += "LineID=" + line.getProject() + "-" + A + "-" + line.getBranch() + B + "-" + C + "-";
            // Replaces every space in the URL built so far, the base URL included.
            url = url.replace(" ", "%20");
            url += "&";
        }
        else
        {
            if (delaySeconds != 0)
            {
                url += "MinDelaySeconds=" + delaySeconds;
                url += "&";
            }

            // Every parameter ends with "&", so the next one, or the additional parameters, can
            // simply be appended.
            if (filteringMotCodes != null && filteringMotCodes.size() > 0)
            {
                String motFilteringStr = "";
                Iterator<Integer> it = filteringMotCodes.iterator();
                while(it.hasNext())
                {
                    Integer i = it.next();
                    motFilteringStr += i;
                    motFilteringStr += ",";
                }

                // Drops the trailing comma, so codes {1, 5} give "ModCode=1,5"; the order follows
                // HashSet iteration.
                url += "ModCode=" + motFilteringStr.substring(0, motFilteringStr.length() - 1); // remove last sign (",")

                url += "&";
            }

            if(minPoint != null && maxPoint != null)
            {
                url += "MinX=" + minPoint.x;

                url += "&";

                url += "MinY=" + minPoint.y;

                url += "&";

                url += "MaxX=" + maxPoint.x;

                url += "&";

                url += "MaxY=" + maxPoint.y;

                url += "&";
            }
        }

        // Extra parameters from the profile config go last, after the trailing "&" of the earlier
        // ones.
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(key).VelocRequest_AdditionalParameters;

        if (additionalParameters != null)
            url += additionalParameters;

        return url;
    }

    public Line getLine()
    {
        return this.line;
    }

    public PartialTrip getPartialTrip()
    {
        return this.pt;
    }


    /**
     * Returns the same list object that onResponseReceived appends to; the lock is held only while
     * the reference is returned.
     */
    public ArrayList<Veloc> getVehicles()
    {
        synchronized (vehicles)
        {
            return vehicles;
        }
    }

    /**
     * Builds a new list under the lock, holding only vehicles whose realtime flag is set.
     */
    public ArrayList<Veloc> getVehiclesWithRealtime()
    {
        synchronized (vehicles)
        {
            ArrayList<Veloc> result = new ArrayList<Veloc>();
            for (Veloc v : vehicles)
                if (v.isRealtimeAvailable())
                    result.add(v);
            return result;
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        // Retries only while the request is still active, at most three times. The URL is rebuilt,
        // and this object is passed again as callback so the retry's outcome returns here.
        if (isActive() && this.retries < 3)
        {
            // wiederholen
            this.retries++;

            String url = generateUrl();

            setActive(true);
            HttpRequest.request(url, false, this);
        }
        else
        {
            // After the last retry, the failed inner request's return code is copied onto this
            // request before the listener is told.
            setReturnCode(request.getReturnCode());
            if (listener != null)
                listener.onAborted(this);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
            try
            {
            // Reads the whole body and decodes it with the platform default charset.
            String html = new String(HttpRequest.readStreamToArray(request.getInputStream()));

            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(html);

            // The top-level JSON must be an array; anything else throws, and the catch below
            // reports the request as aborted.
            for (JsonElement e : element.getAsJsonArray())
            {
                Veloc tmp = new Veloc();
                JsonObject o = e.getAsJsonObject();

                if (o.has("CurrentStop"))
                {
                    // Only the text before the first "#" is kept as the stop ID, so "123#x" gives
                    // "123".
                    String[] currentStopParts = o.get("CurrentStop").getAsString().split("#");
                    Odv currentStop = new Odv();
                    currentStop.setID(currentStopParts[0]);
                    tmp.setCurrentStop(currentStop);
                }

                if (o.has("NextStop"))
                {
                    String[] nextStopParts = o.get("NextStop").getAsString().split("#");
                    Odv nextStop = new Odv();
                    nextStop.setID(nextStopParts[0]);
                    tmp.setNextStop(nextStop);
                }

                Odv currentLocation = new Odv();
                // X and Y are required and may use a decimal comma: "8,5" becomes 8.5.
                currentLocation.setCoordY(Double.parseDouble(o.get("Y").getAsString().replace(",", ".")));
                currentLocation.setCoordX(Double.parseDouble(o.get("X").getAsString().replace(",", ".")));
                tmp.setCurrentLocation(currentLocation);

                // set previous location, if row available
                if (o.has("YPrevious") && o.has("XPrevious") && !o.get("XPrevious").isJsonNull() && !o.get("YPrevious").isJsonNull())
                {
                    Odv previousLocation = new Odv();
                    previousLocation.setCoordY(Double.parseDouble(o.get("YPrevious").getAsString().replace(",", ".")));
                    previousLocation.setCoordX(Double.parseDouble(o.get("XPrevious").getAsString().replace(",", ".")));
                    tmp.setPreviousLocation(previousLocation);
                }

                // JsonObject.get returns null for a missing key, so an absent flag leaves the
                // Veloc default.
                if (o.get("IsAtStop") != null)
                    tmp.setAtStop(o.get("IsAtStop").getAsBoolean());

                // Only the value 1 means realtime is available; any other integer gives false.
                if (o.get("RealtimeAvailable") != null)
                    tmp.setRealtimeAvailable(o.get("RealtimeAvailable").getAsInt() == 1 ? true : false);

                if (o.has("ProductIdentifier"))
                {
                    tmp.setProductIdentifier(o.get("ProductIdentifier").getAsString());
                }

                // ID and JourneyIdentifier are required for every element.
                tmp.setId(o.get("ID").getAsString());
                tmp.setTripCode(o.get("JourneyIdentifier").getAsString());
                if (o.get("DirectionText") != null)
                {
                    tmp.setDirectionText(o.get("DirectionText").getAsString());
                }

                if (!o.get("LineText").isJsonNull())
                    tmp.setLineText(o.get("LineText").getAsString());

                // MOTCode takes precedence over ModCode; with neither key present the mode is 0.
                if (o.has("MOTCode"))
                    tmp.setMot(o.get("MOTCode").getAsInt());
                else if (o.has("ModCode"))
                    tmp.setMot(o.get("ModCode").getAsInt());
                else
                    // kein Transporttyp vorhanden, Default auf 0 gesetzt
                    tmp.setMot(0);

                if (o.has("Delay"))
                        tmp.setDelay(o.get("Delay").getAsInt());

                // Each parsed vehicle is appended to the list that getVehicles and
                // getVehiclesWithRealtime read.
                vehicles.add(tmp);
            }
            }
            catch (RuntimeException ex)
            {
                // Any runtime failure while parsing, such as a bad number or a wrong JSON type, is
                // passed on as an abort of the whole response.
                if (listener != null)
                    listener.onAborted(this);
                return;
            }


        // Reached only after every array element has been parsed.
        if (listener != null)
            listener.onResponseReceived(this);
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {

    }

    @Override
    public void start()
    {
        // Sends the first attempt; retries are started from onAborted, not from here.
        HttpRequest.request(generateUrl(), false, this);
    }

    @Override
    public void onContentUpdate(Object caller, Object source)
    {
        // Forwards live updates to the outer listener with this request as the source.
        if (listener != null)
            listener.onContentUpdate(this);
    }
}
