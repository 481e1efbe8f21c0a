/*
 * Builds and runs an EFA XML_TRIP_REQUEST2 query for trips between an origin and a destination,
 * optionally through via points. Callers set the origin, destination, time and routing flags, then
 * call start, which turns them into a URL in generateUrl, records tracking events and fires the
 * request. onResponseReceived parses the reply with a TripResponseHandler into the shared trips
 * list, stamps each trip with session id, request id and result index, and passes this object to
 * the listener. onAborted re-sends up to three times before reporting failure.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class TripRequest extends HttpGetRequest implements IHttpListener {
    /**
     * Requested time; a value of 0 or less means none, which omits itdTime and itdDate and forces
     * calcOneDirection=1.
     */
    protected long calcTime = 0;
    /**
     * Map name from the configuration, sent as coordOutputFormat.
     */
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    protected Odv destination = null;
    /**
     * When true, the time is sent as an arrival time (itdTripDateTimeDepArr=arr); otherwise the
     * parameter is left out.
     */
    protected boolean isArrivalTime = false;
    private IHttpListener listener = null;
    /**
     * A value of 0 or less leaves calcNumberOfTrips out of the URL.
     */
    protected int numberOfTrips = 4;
    protected Odv origin = null;
    /**
     * Sent as realDesc only when it is above 0, so the default of -1 omits it.
     */
    private int realDesc = -1;
    private TripResponseHandler handler;
    private int retries = 0;
    private byte[] response;
    /**
     * Filled by the TripResponseHandler, which receives this list in onResponseReceived; getTrips
     * returns this same instance.
     */
    private final ArrayList<Trip> trips = new ArrayList<Trip>();
    private boolean useRealtime = true;
    private boolean doNotShowTripsBeforeCalcTime = false;
    private boolean useCompanionViaCalculationParameters = false;
    private boolean useDisabilityRouting = false;
    private boolean useVisuallyImpairedRouting = false;

    /**
     * Appended verbatim at the very end of the URL with no separator added, so it must start with
     * its own '&'.
     */
    private String extraPolygoTicketsMessage = "";

    /**
     * Stays null until the first via is added; generateUrl skips via parameters while it is null.
     */
    protected List<ViaPoint> viaPoints = null;

    public void setExtraPolygoTicketsMessage(String extraPolygoTicketsMessage) {
        this.extraPolygoTicketsMessage = extraPolygoTicketsMessage;
    }

    /**
     * Takes the trip count from the configuration and uses the shared base URL; origin and
     * destination stay null until they are set.
     */
    public TripRequest() {
        this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }

    /**
     * Only stores the listener; the trip count keeps its field default of 4 and no base URL is set
     * here.
     */
    public TripRequest(IHttpListener listener) {
        this.listener = listener;
    }

    public TripRequest(Odv origin, Odv destination, IHttpListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.listener = listener;
        this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }

    // the via list is not used
    public TripRequest(Odv origin, Odv destination, List<Odv> viaList, IHttpListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.listener = listener;
        this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }

    @Override
    public void abort() {
        super.abort();
        if (handler != null)
            handler.abort();
    }

    /**
     * A mot of -1 leaves the mode of transport out, and an interchange duration of 0 or less adds
     * no dwell time (see generateUrl).
     */
    public void addVia(Odv odv, int mot, int interchangeDuration) {
        if (viaPoints == null)
            viaPoints = new ArrayList<ViaPoint>();
        ViaPoint viaPoint = new ViaPoint(odv, mot, interchangeDuration);
        viaPoints.add(viaPoint);
    }

    public void addViaPoint(ViaPoint viaPoint) {
        if (viaPoints == null)
            viaPoints = new ArrayList<ViaPoint>();
        viaPoints.add(viaPoint);
    }

    @Override
    public String generateUrl() {

        String url = this.getBaseUrl();

        if (!url.endsWith("/"))
            url = url + "/";

        url = url + "XML_TRIP_REQUEST2?";

        // With the inherited session flag set, session and request ids of 0 are sent.
        if (this.requiresEFASession) {
            url = url + "sessionID=0";
            url = url + "&";
            url = url + "requestID=0";
            url = url + "&";
        }

        url = url + "language=";
        url = url + I18n.usedLanguage;
        url = url + "&";

        if (this.numberOfTrips > 0) {
            url = url + "calcNumberOfTrips=";
            url = url + this.numberOfTrips;
            url = url + "&";
        }
        url = url + "coordListOutputFormat=STRING";
        url = url + "&";
        url = url + "coordOutputFormat=";
        url = url + this.coordOutputFormat;
        url = url + "&";
        url = url + "coordOutputFormatTail=0";
        url = url + "&";
        // Real-time data is requested only when the profile preferences have no "useRealtime"
        // entry, this request allows it and the configuration enables it.
        if(!ProfileManager.getInstance().getEfaPreferences().contains("useRealtime") && this.useRealtime && AppConfig.getInstance().TripCalculation_enableRealtime) {
            url = url + "useRealtime=1";
            url = url + "&";
        }

        if(useDisabilityRouting)
        {
            url += "macroStepFree=true&";
            url += "changeSpeed=slow&";
        }

        if(useVisuallyImpairedRouting)
        {
            url += "visuallyImpaired=true&";
            url += "accessProfile=1&";
            url += "needTactileGuidance=1&";
        }

        if (this.realDesc > 0) {
            url = url + "realDesc=";
            url = url + this.realDesc;
            url = url + "&";
        }
        url = url + "locationServerActive=1";
        url = url + "&";

        if (this.calcTime > 0) {
            int time = DateTimeHelper.getTimeAsInt(calcTime);
            String timeString = "" + time;
            // Pads to four digits, e.g. 930 gives "0930" and 5 gives "0005".
            while (timeString.length() < 4)
                timeString = "0" + timeString;
            url = url + "itdTime=";
            url = url + timeString;
            url = url + "&";
            url = url + "itdDate=";
            url = url + DateTimeHelper.getDateAsInt(this.calcTime);
            url = url + "&";
        }

        // One-direction calculation is forced when no time is set, or when either the
        // configuration or this request hides trips before the calc time.
        if (this.calcTime <= 0 || AppConfig.getInstance().TripCalculation_DoNotShowTripsBeforeCalcTime || doNotShowTripsBeforeCalcTime) {
            url = url + "calcOneDirection=1";
            url = url + "&";
        }
        if (this.isArrivalTime) {
            url = url + "itdTripDateTimeDepArr=arr";
            url = url + "&";
        }

        // Only the origin passes the active EFA's platform-accuracy and global-id flags to
        // getParameterString.
        url = url + this.origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME, ProfileManager.getInstance().getActiveEfa().usePlatformAccuracy, ProfileManager.getInstance().getActiveEfa().useGlobalID);
        url = url + "&";
        url = url + this.destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);

        //via
        if (viaPoints != null) {
            // Companion mode repeats the plain "via" name for every point; a point with a dwell
            // time adds dwellTimeMinutes and computationType=SEQUENCE, and a single point without
            // one still gets SEQUENCE.
            if (this.useCompanionViaCalculationParameters) { //companion set
                for (int i = 0; i < viaPoints.size(); i++) {
                    url = url + "&";
                    ViaPoint currViaPoint = viaPoints.get(i);
                    url = url + currViaPoint.getPoint().getParameterString("via", HttpRequest.URL_CHARSET_NAME);
                    if (currViaPoint.getInterchangeDuration() > 0) {
                        url = url + "&";
                        url = url + "dwellTimeMinutes=" + currViaPoint.getInterchangeDuration();
                        url = url + "&";
                        url = url + "computationType=SEQUENCE";
                    } else {
                        if (viaPoints.size() == 1) {
                            url = url + "&";
                            url = url + "computationType=SEQUENCE";
                        }
                    }
                }
            } else { //no companion set
                // Otherwise vias are numbered from 1, so two points give via1 and via2, and a
                // second point with mot 5 and a 3 minute dwell adds
                // "&mot_via2=5&dwellTime_via2=3".
                url = url + "&";
                url = url + "addViaPos=1";
                url = url + "&";
                url = url + "computationType=sequenceex";
                for (int i = 0; i < viaPoints.size(); i++) {
                    String viaName = "via" + (i + 1);
                    ViaPoint currViaPoint = viaPoints.get(i);
                    url = url + "&";
                    url = url + currViaPoint.getPoint().getParameterString(viaName, HttpRequest.URL_CHARSET_NAME);

                    if (currViaPoint.getMot() != -1) {
                        url = url + "&";
                        url = url + "mot_" + viaName + "=" + currViaPoint.getMot();
                    }
                    if (viaPoints.get(i).getInterchangeDuration() > 0) {
                        url = url + "&";
                        url = url + "dwellTime_" + viaName + "=" + currViaPoint.getInterchangeDuration();
                    }
                }
            }
        }

        // Extra parameters from the base class come next, each block prefixed with '&' only when
        // it is present.
        String paramString = this.generateAdditionalParameterString();
        if (paramString != null && paramString.length() > 0) {
            url = url + "&";
            url = url + paramString;
        }

        if (getPermanentAdditionalParameterString() != null) {
            url += "&";
            url += this.getPermanentAdditionalParameterString();
        }

        if (!extraPolygoTicketsMessage.isEmpty()) {
            url += extraPolygoTicketsMessage;
        }

        return url;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public Odv getDestination() {
        return destination;
    }

    /**
     * Server id reported by the handler after the last response or final abort; it stays "unknown"
     * before that or when no handler exists.
     */
    private String lastServerID = "unknown";

    public String getLastServerID() {
        return lastServerID;
    }

    public IHttpListener getListener() {
        return listener;
    }

    public int getNumberOfTrips() {
        return numberOfTrips;
    }

    public Odv getOrigin() {
        return origin;
    }

    public byte[] getResponse() {
        return this.response;
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public boolean isDoNotShowTripsBeforeCalcTime() {
        return doNotShowTripsBeforeCalcTime;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (this.isActive()) //only retry if the aborting was not initiated from outside
        {
            // Up to three re-sends, each with a freshly generated URL; the listener sees attempt
            // retries-1 of 3, so 0 on the first retry.
            if (retries < 3) {
                retries++;
                String url = generateUrl();
                this.setActive(true);
                HttpRequest.request(url, false, this);
                IHttpListener listener = this.listener;
                if (listener instanceof IHttpStateListener)
                    ((IHttpStateListener) listener).onRetry(request, retries - 1, 3);
                return;
            }
        }

        setReturnCode(request.getReturnCode());
        lastServerID = (handler != null) ? handler.getServerID() : "unknown";
        IHttpListener listener = this.listener;
        if (listener != null)
            listener.onAborted(this);
        return;
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (!this.isActive()) return;
        // The handler appends into this.trips and receives this request as well.
        handler = new TripResponseHandler(this.trips, this);

        handler.setLiveListener(this.getLiveListener());

        long time = System.currentTimeMillis();

        response = HttpRequest.readStreamToArray(request.getInputStream());

        HttpRequest.parseXmlResponse(response, handler);
        // An abort during parsing leaves the handler inactive; the listener then gets no callback
        // and no ids are stamped.
        if (!handler.isActive()) return;

        long timeTaken = System.currentTimeMillis() - time;
        Log.v("TripRequest", "Parsing took " + timeTaken + "ms.");

        lastServerID = handler.getServerID();
        // Each trip gets the reply's session and request ids plus its position in the list, so the
        // third trip gets result index 2.
        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            trip.setSessionId(handler.getSessionID());
            trip.setRequestId(handler.getRequestID());
            trip.setResultIndex(i);
        }

        setReturnCode(request.getReturnCode());
        IHttpListener listener = this.listener;
        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }

    /**
     * Sets the time and its direction together; see calcTime and isArrivalTime.
     */
    public void setCalcTime(long calcTime, boolean isArrivalTime) {
        this.calcTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    public void setListener(IHttpListener listener) {
        this.listener = listener;
    }

    public void setNumberOfTrips(int numberOfTrips) {
        this.numberOfTrips = numberOfTrips;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public void setRealDesc(int realDesc) {
        this.realDesc = realDesc;
    }

    /**
     * Switches generateUrl between the two via encodings described there.
     */
    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public void setDisabilityRouting(boolean useDisabilityRouting)
    {
        this.useDisabilityRouting = useDisabilityRouting;
    }

    public void setVisuallyImpairedRouting(boolean useVisuallyImpairedRouting)
    {
        this.useVisuallyImpairedRouting = useVisuallyImpairedRouting;
    }

    @Override
    public void start() {
        String url = this.generateUrl();

        // Records origin and destination as "name [type;id]", plus the trip settings string,
        // before the request is sent.
        StateManager.getInstance().trackEvent("TripRequest", "OriginType", origin.getType(), 1);
        String origTrac = origin.getFullName() + " [" + origin.getType() + ";" + origin.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Origin", origTrac, 1);
        StateManager.getInstance().trackEvent("TripRequest", "DestinationType", destination.getType(), 1);
        String destTrac = destination.getFullName() + " [" + destination.getType() + ";" + destination.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Destination", destTrac, 1);
        String settingsTrac = ProfileManager.getInstance().getTripParameterString();
        StateManager.getInstance().trackEvent("TripRequest", "Settings", settingsTrac, 1);

        this.setActive(true);
        HttpRequest.request(url, false, this);
    }

    /**
     * Sends a prebuilt URL without tracking; a retry after a failure still rebuilds the URL
     * through generateUrl.
     */
    public void start(String url) {
        this.setActive(true);
        HttpRequest.request(url, false, this);
    }

    /**
     * Reads the origin and destination, so both must be set.
     */
    public String toDescriptiveString() {
        return "CalcTime: " + DateTimeHelper.getTimeStringHHMMSS(this.calcTime)
                + " orig: " + this.getOrigin().getFullName()
                + " dest: " + this.getDestination().getFullName()
                + " parameters: " + this.getAdditionalParametersAsString();
    }
}
