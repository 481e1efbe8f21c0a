/*
 * Builds and sends an EFA interchange request for the footpath between two stops, or into or out
 * of one stop, and hands the XML reply to InterchangeResponseHandler, which fills the shared
 * InterchangeInfo. The constructor fixes the origin and destination identifiers from the
 * interchange type. generateUrl assembles the query from those identifiers, the accessibility
 * flags, language, realtime preference and optional time. This object is its own HTTP listener:
 * aborted transfers are retried up to three times while it is active, and the outer listener is
 * called only after that or after a parsed reply.
 */
package com.ixvatro.efa.http.interchange;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.InterchangeInfo;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class InterchangeRequest extends HttpGetRequest implements IHttpListener {
    private final static String TAG = "InterchangeRequest";

    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    private boolean useRealtime = true;

    // Ergebnis der InterchangeRequest:
    private InterchangeInfo interchangeInfo = new InterchangeInfo();

    protected long calcTime = 0;
    private String originIdentifier;
    private String destinationIdentifier;
    /**
     * Raw body of the last reply, null until one arrives.
     */
    private byte[] response;
    private IHttpListener listener = null;

    /**
     * Counts resends after aborted transfers and is never reset, so the limit of three applies per
     * object.
     */
    private int retries = 0;
    /**
     * Server ID from the last handled reply, or "unknown" while no handler exists.
     */
    private String lastServerID = "unknown";
    private InterchangeResponseHandler handler;

    public enum InterchangeAccessType {
        ELEVATOR,
        ESCELATOR,
        RAMP,
        STAIRS,
        LEVEL,
        MISSINGDATA,
        INTERCHANGENOTFOUND
    }

    public enum InterchangeType {
        ENTRANCE,
        NORMAL,
        EXIT,
        NONRELEVANT
    }

    private boolean useStairs = true;
    private boolean useRamp = true;
    private boolean useElevator = true;
    private boolean useEscalator = true;
    private boolean useIlluminated = true;
    private boolean useDangerous = true;
    private boolean useLevel = true;

    /**
     * Fixed at construction, it decides which stop supplies each identifier.
     */
    private final InterchangeType interchangeType;

    public InterchangeRequest(Odv origin, Odv destination, InterchangeType type, long calcTime, IHttpListener listener) {
        interchangeInfo.setOrigin(origin);
        interchangeInfo.setDestination(destination);
        interchangeType = type;
        this.calcTime = calcTime;
        this.listener = listener;
        // Must follow the assignment of interchangeType, which the identifier calculation reads.
        calculateRequestIdentifier();
        setBaseUrl(BASE_URL);
    }

    @Override
    public void abort() {
        super.abort();
        // The handler may be in the middle of a parse, and stopping it keeps a late reply from
        // reaching the listener.
        if (handler != null)
            handler.abort();
    }

    private void calculateRequestIdentifier() {
        // ENTRANCE goes from the origin's bare global ID to its global ID with area, and EXIT does
        // the reverse at the destination. NONRELEVANT sets nothing, so both identifiers stay null
        // unless setOrigin and setDestination are called.
        if (interchangeType.equals(InterchangeType.NORMAL)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), false);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), false);
        } else if (interchangeType.equals(InterchangeType.ENTRANCE)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), true);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), false);
        } else if (interchangeType.equals(InterchangeType.EXIT)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), false);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), true);
        }
    }

    /**
     * Returns "globalId:area", or only the global ID when onlyReturnGlobalId is set; a null stop
     * gives an empty string.
     */
    public static String calculateRequestIdentifier(Odv odv, boolean onlyReturnGlobalId) {
        if (odv == null)
            return "";
        if (onlyReturnGlobalId)
            return odv.getAdditionalStopInformation().globalId;
        return odv.getAdditionalStopInformation().globalId + ":" + odv.getArea();
    }

    private String calculateScenario() {
        // Each allowed access kind sets one bit. All allowed gives 127, and without stairs and
        // dangerous paths it is 127 - 1 - 32 = 94.
        int correctWeightFactor = useStairs ? 1 : 0;
        correctWeightFactor += useRamp ? 2 : 0;
        correctWeightFactor += useEscalator ? 4 : 0;
        correctWeightFactor += useElevator ? 8 : 0;
        correctWeightFactor += useIlluminated ? 16 : 0;
        correctWeightFactor += useDangerous ? 32 : 0;
        correctWeightFactor += useLevel ? 64 : 0;
        return String.valueOf(correctWeightFactor);
    }

    @Override
    public String generateUrl() {
        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        // Takes the base URL of the active EFA profile and adds a slash if it is missing.
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;

        if (!baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";

        String url = baseUrl + "XML_INTERCHANGE_REQUEST?";

        // When the inherited requiresEFASession flag is set, the session and request IDs are sent
        // as 0.
        if (requiresEFASession) {
            url += "sessionID=" + "0";
            url += "&";
            url += "requestID=" + "0";
            url += "&";
        }

        url += "language=";
        url += I18n.usedLanguage;
        url += "&";

        // useRealtime=1 is added only when the EFA preferences do not already contain that key.
        if (!ProfileManager.getInstance().getEfaPreferences().contains("useRealtime") && useRealtime) {
            url += "useRealtime=1";
            url += "&";
        }
        url += "itIncidentDataPedestrian=1";
        url += "&";
        url += "itOptionsActive=1";
        url += "&";
        url += "ptOptionsActive=1";
        url += "&";
        url += "imparedOptionsActive=1";
        url += "&";
        // Identifiers are appended exactly as stored, without URL encoding.
        url += "name_origin=" + originIdentifier;
        url += "&";
        url += "name_destination=" + destinationIdentifier;
        url += "&";
        url += "scenario=" + calculateScenario();
        url += "&";

        // Without a positive calcTime no time or date is sent. In every case the URL ends with a
        // trailing ampersand.
        if (calcTime > 0) {
            int time = DateTimeHelper.getTimeAsInt(calcTime);

            String timeStr = "" + time;
            // Pads times to four digits: 930 becomes 0930 and 5 becomes 0005.
            while (timeStr.length() < 4) {
                timeStr = "0" + timeStr;
            }

            url += ("itdTime=" + timeStr + "&");
            url += ("itdDate=" + DateTimeHelper.getDateAsInt(calcTime) + "&");
        }

        return url;
    }

    public void setDestination(String destination) {
        this.destinationIdentifier = destination;
    }

    public void setListener(IHttpListener listener) {
        this.listener = listener;
    }

    public void setOrigin(String origin) {
        this.originIdentifier = origin;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public void setUseStairs(boolean useStairs) {
        this.useStairs = useStairs;
    }

    public void setUseRamp(boolean useRamp) {
        this.useRamp = useRamp;
    }

    public void setUseElevator(boolean useElevator) {
        this.useElevator = useElevator;
    }

    public void setUseEscalator(boolean useEscalator) {
        this.useEscalator = useEscalator;
    }

    public void setUseIlluminated(boolean useIlluminated) {
        this.useIlluminated = useIlluminated;
    }

    public void setUseDangerous(boolean useDangerous) {
        this.useDangerous = useDangerous;
    }

    public void setUseLevel(boolean useLevel) {
        this.useLevel = useLevel;
    }

    @Override
    public void start() {
        // Both identifiers are tracked before sending, and this object receives the HTTP
        // callbacks.
        String url = generateUrl();
        // Statistic informations for origin/destination identifiers:
        StateManager.getInstance().trackEvent(TAG, "Originidentifier", originIdentifier, 1);
        StateManager.getInstance().trackEvent(TAG, "Destinationidentifier", destinationIdentifier, 1);
        setActive(true);
        request(url, false, this);
    }

    /**
     * Sends the given string as the whole URL, skipping generateUrl and the event tracking.
     */
    public void start(String parameter) {
        setActive(true);
        request(parameter, false, this);
    }

    @Override
    public void onAborted(HttpRequest transmitter) {
        // While the request is still active, it is resent up to three times. onRetry gets the
        // zero-based attempt, so the first retry reports 0 of 3.
        if (isActive()) {
            if (retries < 3) {
                retries++;
                String url = generateUrl();
                setActive(true);
                request(url, false, this);
                if (listener instanceof IHttpStateListener)
                    ((IHttpStateListener) listener).onRetry(transmitter, retries - 1, 3);
                return;
            }
        }

        // Reached once the retries are used up or the request is no longer active.
        setReturnCode(transmitter.getReturnCode());
        lastServerID = (handler != null ? handler.getServerID() : "unknown");
        if (listener != null)
            listener.onAborted(this);
    }

    @Override
    public void onContentUpdate(HttpRequest transmitter) {

    }

    @Override
    public void onResponseReceived(HttpRequest transmitter) {
        // A reply for a request that is no longer active is dropped.
        if (!isActive()) return;

        // A new handler is made for each reply, and its constructor resets interchangeInfo before
        // parsing.
        handler = new InterchangeResponseHandler(interchangeInfo);

        long tss = System.currentTimeMillis();
        response = readStreamToArray(transmitter.getInputStream());
        parseXmlResponse(response, handler);

        // If abort stopped the handler during parsing, the listener is not called.
        if (!handler.isActive()) return;
        long tse = System.currentTimeMillis();
        Log.v(TAG, "Parsing took " + (tse - tss) + "ms.");

        lastServerID = handler.getServerID();
        setReturnCode(transmitter.getReturnCode());
        if (listener != null)
            listener.onResponseReceived(this);
    }

    public String getLastServerID() {
        return lastServerID;
    }

    public IHttpListener getListener() {
        return listener;
    }

    public byte[] getResponse() {
        return response;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public InterchangeInfo getInterchangeInfo() {
        return interchangeInfo;
    }

    public boolean isUseStairs() {
        return useStairs;
    }

    public boolean isUseRamp() {
        return useRamp;
    }

    public boolean isUseElevator() {
        return useElevator;
    }

    public boolean isUseEscalator() {
        return useEscalator;
    }

    public boolean isUseIlluminated() {
        return useIlluminated;
    }

    public boolean isUseDangerous() {
        return useDangerous;
    }

    public boolean isUseLevel() {
        return useLevel;
    }
}
