/*
 * Builds a GET URL for a line geo-object request, sends it, and turns the JSON reply into line
 * stop sequences with routes and stops, then reports back to an IHttpListener. A constructor
 * stores the requested line and options, start() sends the URL from generateUrl() with this object
 * as the HTTP listener, and onAborted() resends it up to three more times. onResponseReceived()
 * makes one Line per reply mode, reusing the requested line at index 0 of linesArray when
 * identifiers match. It then fills servingLinesMap per stop ID and hands paths and points to those
 * lines by position.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LineStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    /**
     * Read once from AppConfig's Map_Name at construction and sent unchanged as the
     * coordOutputFormat query parameter.
     */
    protected final String coordOutputFormat;

    /**
     * Every constructor sets the same defaults and puts the requested line first in linesArray,
     * which onResponseReceived relies on when a reply mode matches it.
     */
    public LineStopsRequest(Line line, boolean oneDirection, IHttpListener listener) {
        super(null);
        this.line = null;
        // A date of -1 keeps filterDate out of the URL, since generateUrl only adds it when the
        // date is above zero.
        this.date = -1;
        this.vSLValue = 1;
        this.linesArray = new ArrayList<>();
        this.possibleMatches = new ArrayList<>();
        this.servingLinesMap = new HashMap<>();
        this.coordOutputFormat = AppConfig.getInstance().Map_Name;
        this.retries = 0;
        this.line = line;
        linesArray.add(line);
        this.listener = listener;
        this.isOneDirection = oneDirection;
    }

    /**
     * The selected stops are later sent as one tPS parameter each, using their globalId.
     */
    public LineStopsRequest(Line line, boolean oneDirection, ArrayList<Odv> slectedStops, IHttpListener listener) {
        super(null);
        this.line = null;
        this.date = -1;
        this.vSLValue = 1;
        this.linesArray = new ArrayList<>();
        this.possibleMatches = new ArrayList<>();
        this.servingLinesMap = new HashMap<>();
        this.coordOutputFormat = AppConfig.getInstance().Map_Name;
        this.retries = 0;
        this.line = line;
        linesArray.add(line);
        this.listener = listener;
        this.passedStops = slectedStops;
        this.isOneDirection = oneDirection;
    }

    /**
     * The event time is formatted as yyyyMMdd into filterDate, so only its calendar day reaches
     * the URL.
     */
    public LineStopsRequest(Line line, long eventTime, boolean oneDirection, IHttpListener listener) {
        super(null);
        this.line = null;
        this.date = -1;
        this.vSLValue = 1;
        this.linesArray = new ArrayList<>();
        this.possibleMatches = new ArrayList<>();
        this.servingLinesMap = new HashMap<>();
        this.coordOutputFormat = AppConfig.getInstance().Map_Name;
        this.retries = 0;
        this.line = line;
        this.date = eventTime;
        linesArray.add(line);
        this.listener = listener;
        this.isOneDirection = oneDirection;
    }

    /**
     * Tariff zones are sent as repeated tTZ parameters, in list order, after the line parameter.
     */
    public LineStopsRequest(Line line, long eventTime, boolean oneDirection, ArrayList<Odv> slectedStops,
                            List<String> tariffZones, IHttpListener listener) {
        super(null);
        this.line = null;
        this.date = -1;
        this.vSLValue = 1;
        this.linesArray = new ArrayList<>();
        this.possibleMatches = new ArrayList<>();
        this.servingLinesMap = new HashMap<>();
        this.coordOutputFormat = AppConfig.getInstance().Map_Name;
        this.retries = 0;
        this.line = line;
        this.date = eventTime;
        linesArray.add(line);
        this.listener = listener;
        this.passedStops = slectedStops;
        this.tariffZones = tariffZones;
        this.isOneDirection = oneDirection;
    }

    /**
     * The URL is rebuilt from scratch on each call, so a retry picks up the current active profile
     * and vSL value.
     */
    public String generateUrl() {
        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        // Config is looked up by the active profile key; a missing request-specific base URL falls
        // back to the profile's general BaseUrl.
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).LineStopsRequest_BaseUrl;
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
        }
        // Adds a slash only when missing, so "base" and "base/" both give
        // "base/XSLT_GEOOBJECT_REQUEST?".
        String url = (!baseUrl.endsWith("/"))?baseUrl+"/":baseUrl;
        url += ("XSLT_GEOOBJECT_REQUEST?");

        // language
        url += "language=";
        url += I18n.usedLanguage;
        url += "&";

        //coordListOutputFormat
        url += "coordListOutputFormat=STRING";
        url += "&";

        //outputFormat
        url += "outputFormat=JSON";
        url += "&";

        //returnSinglePath
        url += "returnSinglePath=1";
        url += "&";

        //lineReqType
        url += "lineReqType=ROP";
        url += "&";

        //coordOutputFormat
        url += "coordOutputFormat=" + coordOutputFormat;
        url += "&";

        // vSL
        url += "vSL=" + this.vSLValue;
        url += "&";

        // Without this parameter the request is limited to one direction; it is added only when
        // oneDirection was false.
        if (!isOneDirection) {
            url += "command=bothdirections";
            url += "&";
        }

        if(this.date > 0)
        {
            url += "filterDate=" + DateTimeHelper.getTimeString(this.date, "yyyyMMdd");
            url += "&";
        }

        // line
        if (this.line != null) {
            // Spaces are encoded as %20, and a version is added after a colon, so ID "A 1" with
            // version "3" gives "line=A%201:3".
            String efaLineID = this.line.getEfaLineID().replace(" ", "%20");
            url += "line=" + (this.line.getLineVersion()!=null?efaLineID+":"+this.line.getLineVersion():efaLineID);
            url += "&";
        }

        // tariff zones
        if (this.tariffZones != null && this.tariffZones.size() > 0) {
            for (String tariffZone : this.tariffZones) {
                url += "tTZ=" + tariffZone;
                url += "&";
            }
        }

        // PassedStops
        if (this.passedStops != null && this.passedStops.size() > 0) {
            // Each stop must have additional stop information, since its globalId is read without
            // a null check.
            for (Odv tmpStop : this.passedStops) {
                url += "tPS=" + tmpStop.getAdditionalStopInformation().globalId;
                url += "&";
            }
        }
        // Every earlier parameter ends with '&', so the extra parameters are appended directly;
        // without them the URL ends in '&'.
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).LineStopsRequest_AdditionalParameters;
        if(additionalParameters != null){
            url += additionalParameters;
        }

        return url;
    }

    /**
     * The line that was asked for; onResponseReceived compares each reply mode against it.
     */
    private Line line;
    private long date;
    /**
     * Index 0 is always the requested line; lines for reply modes that don't match it are appended
     * after it.
     */
    private ArrayList<Line> linesArray;
    private final IHttpListener listener;
    private ArrayList<Odv> passedStops;
    private List<String> tariffZones;
    private boolean isOneDirection;
    private final ArrayList<Odv> possibleMatches;
    /**
     * Maps an assigned stop ID to the serving lines parsed for it, filled before the points are
     * read so each stop can pick up its list.
     */
    private HashMap<String, ArrayList<Line>> servingLinesMap;
    /**
     * Defaults to 1 and is only read by generateUrl, so setVSLValue must be called before start to
     * take effect.
     */
    private int vSLValue;
    /**
     * Counts resends made by onAborted; it is never reset, so the limit covers the object's
     * lifetime.
     */
    private int retries;

    /**
     * Reads the field under the line object's monitor and returns the same reference.
     */
    public Line getLine() {
        Line localLine;
        synchronized (this.line) {
            localLine = this.line;
        }
        return localLine;
    }

    /**
     * Returns the live list itself, which onResponseReceived appends to.
     */
    public ArrayList<Line> getLines() {
        ArrayList<Line> localLines;
        synchronized (this.linesArray) {
            localLines = this.linesArray;
        }
        return localLines;
    }

    public ArrayList<Odv> getPossibleMatches() {
        return this.possibleMatches;
    }

    /**
     * While the request is still active, it is resent until retries reaches 3, so there are at
     * most four attempts; an inactive request or the final failure passes the failing request's
     * return code on to the listener.
     */
    @Override
    public void onAborted(HttpRequest request) {
        if (this.isActive() && this.retries < 3) {
            ++this.retries;
            String url = this.generateUrl();
            this.setActive(true);
            HttpRequest.request(url, false, this);
        } else {
            this.setReturnCode(request.getReturnCode());
            if (this.listener != null) {
                this.listener.onAborted(this);
            }
        }
    }

    /**
     * Forwards any live content update to the listener, passing this request rather than the
     * original source.
     */
    public void onContentUpdate(Object source, Object content) {
        if (this.listener != null) {
            this.listener.onContentUpdate(this);
        }
    }

    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Any Gson or parse exception from a malformed reply propagates; nothing is caught, and the
     * listener is only told on full success.
     */
    public void onResponseReceived(HttpRequest request) {
        String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
        JsonObject rootJSONObject = (new JsonParser()).parse(response).getAsJsonObject();
        JsonObject geoObjects = rootJSONObject.getAsJsonObject("geoObjects");

        JsonObject obj = geoObjects.getAsJsonObject("params");
        JsonArray modes = obj.getAsJsonArray("modes");
        ArrayList<Line> modeLines = new ArrayList<>();

        // Each mode yields one LineStopSequence filled from whichever of name, number, product,
        // destination and desc are present.
        for (JsonElement element : modes) {
            JsonObject modeObject = element.getAsJsonObject().getAsJsonObject("mode");

            LineStopSequence lineStopSequence = new LineStopSequence();

            if (modeObject.get("name") != null) {
                lineStopSequence.setLineName(modeObject.get("name").getAsString());
            }
            if (modeObject.get("number") != null) {
                lineStopSequence.setLineNumber(modeObject.get("number").getAsString());
            }
            if (modeObject.get("product") != null) {
                lineStopSequence.setProduct(modeObject.get("product").getAsString());
            }
            if (modeObject.get("destination") != null) {
                lineStopSequence.setDestination(modeObject.get("destination").getAsString());
            }
            if (modeObject.get("desc") != null) {
                lineStopSequence.setDescription(modeObject.get("desc").getAsString());
            }
            Line line = new Line();

            // The colon-separated diva ID sets the new line's net, branch, ID, extension,
            // direction and project for the comparison below.
            setIDFromEFA(modeObject.getAsJsonObject("diva").get("stateless").getAsString(), line);

            // A mode that equals the requested line except for project gives its sequence to
            // linesArray[0]; either way modeLines gets exactly one line per mode, in mode order.
            if (!sameLinesWithoutProject(line, this.line)) {
                line.setLineStopSequence(lineStopSequence);
                linesArray.add(line);
                modeLines.add(line);
            } else {
                linesArray.get(0).setLineStopSequence(lineStopSequence);
                modeLines.add(linesArray.get(0));
            }
        }

        // Serving lines whose branch is on this configured list are left out of servingLinesMap.
        ArrayList<String> labelsToRemoved = AppConfig.getInstance().LineStopsRequest_ServingLinesFilterList;

        JsonObject servingLinesObject = null;
        servingLinesObject = geoObjects.getAsJsonObject("servingLines");
        if (servingLinesObject != null && !servingLinesObject.isJsonNull())
        {
            JsonElement linesElement = servingLinesObject.get("lines");
            if( linesElement != null && !linesElement.isJsonNull() && linesElement.isJsonArray())
            {
                JsonArray lineObjects = servingLinesObject.getAsJsonArray("lines");
                for(JsonElement lineObject : lineObjects)
                {
                    String stopId = "";
                    JsonObject lObj = lineObject.getAsJsonObject();
                    if (lObj.get("assignedStopID") != null) {
                        stopId = lObj.get("assignedStopID").getAsString();
                    }
                    JsonObject mode = lObj.getAsJsonObject("mode");
                    Line line = new Line();

                    if (mode.get("number") != null) {
                        line.setNumber(mode.get("number").getAsString());
                    }
                    // The config flag decides whether the mode's "code" or "type" sets the
                    // transport type; a non-numeric value makes parseInt throw.
                    if(AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT ) {
                        if (mode.get("code") != null) {
                            line.setMotType(Integer.parseInt(mode.get("code").getAsString()));
                        }
                    }else {
                        if (mode.get("type") != null) {
                            line.setMotType(Integer.parseInt(mode.get("type").getAsString()));
                        }
                    }

                    if (mode.get("destination") != null) {
                        line.setDestination(mode.get("destination").getAsString());
                    }

                    line.setFromEfaID(mode.getAsJsonObject("diva").get("stateless").getAsString());

                    // getBranch is read only after setFromEfaID has run, so the filter sees
                    // whatever branch that call sets.
                    if (labelsToRemoved != null && labelsToRemoved.contains(line.getBranch())) {
                        continue;
                    }

                    this.addToServingLinesMap(stopId, line);
                }
            }
        }

        // Paths and points are gathered per item and later assigned by position. The n-th
        // collected array goes to the line of the n-th mode, so the order of items must follow the
        // order of modes.
        ArrayList<JsonArray> arraysOfPaths = new ArrayList<>();
        ArrayList<JsonArray> arraysOfPoints = new ArrayList<>();
        JsonArray items = geoObjects.getAsJsonArray("items");

        for (JsonElement element : items) {
            JsonObject itemObject = element.getAsJsonObject().getAsJsonObject("item");

            // A missing paths or points array is replaced by an empty one so positions stay
            // aligned with modeLines.
            JsonArray pathsArray = itemObject.getAsJsonArray("paths");
            if (pathsArray != null) {
                arraysOfPaths.add(pathsArray);
            } else {
                arraysOfPaths.add(new JsonArray());
            }

            JsonArray pointsArray = itemObject.getAsJsonArray("points");
            if (pointsArray != null) {
                arraysOfPoints.add(pointsArray);
            } else {
                arraysOfPoints.add(new JsonArray());
            }
        }
        // Each item advances the index once, so an item count above the mode count makes
        // modeLines.get throw.
        int index = 0;
        for (JsonArray arrayOfPaths : arraysOfPaths) {
            for (JsonElement pathElement : arrayOfPaths) {
                JsonObject path = pathElement.getAsJsonObject();
                Route route = new Route();
                Route.parseRoute(route, path.get("path").getAsString(), 0);

                // Routes and stops for a line without a main stop sequence are dropped.
                if (modeLines.get(index).getMainLineStopSequence() != null) {
                    modeLines.get(index).getMainLineStopSequence().addRoute(route);
                }
            }
            index++;
        }
        index = 0;
        for (JsonArray arrayOfPoints : arraysOfPoints) {
            for (JsonElement pointElement : arrayOfPoints) {
                Odv stop = new Odv();
                stop.setType("stop");
                JsonObject point = pointElement.getAsJsonObject();
                stop.setName(point.get("name").getAsString());
                // A non-empty nameWO replaces name; a later PUBLIC_STOP_POINT_NAME attribute
                // replaces both, since attributes are read afterwards.
                if (point.get("nameWO").getAsString().length() > 0) {
                    stop.setName(point.get("nameWO").getAsString());
                }
                stop.setPlaceName(point.get("place").getAsString());
                stop.setPlaceID(point.get("placeID").getAsInt());
                stop.setOmc(point.get("omc").getAsInt());

                JsonObject ref = point.getAsJsonObject("ref");
                stop.setID(ref.get("id").getAsString());
                stop.setPlatformString(ref.get("platform").getAsString());
                if (ref.getAsJsonArray("attrs").size() > 0) {
                    for (JsonElement element : ref.getAsJsonArray("attrs")) {
                        // STOP_MEANS is only used when the config flag is on; its bitmask becomes
                        // transport types via convertStopMeansToMots.
                        if(AppConfig.getInstance().LineStopSequence_UseSTOPMEANS && "STOP_MEANS".equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())){
                            for(Integer mot : convertStopMeansToMots(element.getAsJsonObject().get("value").getAsInt())){
                                stop.addAvailableMot(mot);
                            }
                        }
                        if ("STOP_MAJOR_MEANS".equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())) {
                            stop.setMajorMot(element.getAsJsonObject().get("value").getAsInt());
                        }
                        if ("ASSIGNED_STOP_MEANS".equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())) {
                            for(Integer mot : convertStopMeansToMots(element.getAsJsonObject().get("value").getAsInt())){
                                stop.addAvailableMotOfAssignedStop(mot);
                            }
                        }
                        if ("STOP_SURROUNDING_MAP".equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())) {
                            Link link = new Link();
                            link.setType("SM");
                            // Takes the raw JSON text of the value, strips its quotes and turns
                            // each pair of backslashes into a slash.
                            link.setUrl(element.getAsJsonObject().get("value").toString().replace("\"", "").replace("\\\\", "/"));
                            stop.getLinks().add(link);
                        }
                        if ("PUBLIC_STOP_POINT_NAME".equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())) {
                            stop.setName(element.getAsJsonObject().get("value").getAsString());
                        }
                    }
                }
                if (ref.get("zone") != null) {
                    // Zones are semicolon-separated, so "a;b" adds two tariff zones.
                    String[] zones = ref.get("zone").getAsString().split(";");
                    if (zones != null) {
                        for (int i = 0; i < zones.length; i++) {
                            stop.addTariffZone(zones[i]);
                        }

                    }
                }

                // Only the first two comma-separated parts are used, parsed as doubles and passed
                // to setCoords in that order.
                String[] coords = ref.get("coords").getAsString().split(",");
                if (coords != null) {
                    stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                }

                // Stops are matched to serving lines by exact ID; the map persists on the object,
                // so entries from an earlier reply stay.
                if (servingLinesMap.containsKey(stop.getID())) {
                    stop.setServingLines(servingLinesMap.get(stop.getID()));
                }
                if (modeLines.get(index).getMainLineStopSequence() != null) {
                    modeLines.get(index).getMainLineStopSequence().addStop(stop);
                }

            }

            index++;

        }
        // The listener is told only after all modes, serving lines, routes and stops are attached.
        if (this.listener != null) {
            this.listener.onResponseReceived(this);

        }
    }

    /**
     * Two lines count as equal when both are non-null and each of ID, branch, net and direction is
     * either equal or null on both; extension and project are not compared.
     */
    private boolean sameLinesWithoutProject(Line lhs, Line rhs){
        if((lhs == null) ||(rhs == null)){
            return false;
        }else if((lhs.getId()!=null)&&(rhs.getId()!=null)&&(!lhs.getId().equals(rhs.getId()))){
            return false;
        }else if((lhs.getId()!=null)&&(rhs.getId()==null)){
            return false;
        }else if((lhs.getId()==null)&&(rhs.getId()!=null)){
            return false;
        }else if((lhs.getBranch()!=null)&&(rhs.getBranch()!=null)&&(!lhs.getBranch().equals(rhs.getBranch()))){
            return false;
        }else if((lhs.getBranch()!=null)&&(rhs.getBranch()==null)){
            return false;
        }else if((lhs.getBranch()==null)&&(rhs.getBranch()!=null)){
            return false;
        }else if((lhs.getNet()!=null)&&(rhs.getNet()!=null)&&(!lhs.getNet().equals(rhs.getNet()))){
            return false;
        }else if((lhs.getNet()!=null)&&(rhs.getNet()==null)){
            return false;
        }else if((lhs.getNet()==null)&&(rhs.getNet()!=null)){
            return false;
        }else if((lhs.getDirection()!=null)&&(rhs.getDirection()!=null)&&(!lhs.getDirection().equals(rhs.getDirection()))){
            return false;
        }else if((lhs.getDirection()!=null)&&(rhs.getDirection()==null)){
            return false;
        }else if((lhs.getDirection()==null)&&(rhs.getDirection()!=null)){
            return false;
        }else{
            return true;
        }

    }

    /**
     * Each set bit position of the mask is one code; mask 5 (binary 101) gives bits 0 and 2, so
     * [0, 2] with an empty translation table.
     */
    private List<Integer> convertStopMeansToMots(int stopMeans){
        List<Integer> mots = new ArrayList<>();
        // A mask of zero or below gives no iterations and an empty list.
        for (int i = 0; (1 << i) <= stopMeans; i++) {
            if ((stopMeans & (1 << i)) != 0){
                // A non-empty table maps bit positions to types; positions missing from it or
                // mapped to -1 are dropped instead of passed through.
                if(AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.size() != 0) {
                    if (AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.containsKey(i)) {
                        if (AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.get(i).intValue() != -1) {
                            mots.add(AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.get(i));
                        }
                    }
                }else{
                    mots.add(i);
                }
            }
        }

        return mots;
    }

    /**
     * Sends the first attempt; the response and abort callbacks come back to this object, which
     * then notifies the stored listener.
     */
    public void start() {
        HttpRequest.request(this.generateUrl(), false, this);
    }

    /**
     * Appends to the stop's existing list or starts a new one; the same line can be added twice
     * for a stop.
     */
    private void addToServingLinesMap(String stopId, Line line) {
        ArrayList lines = (ArrayList) this.servingLinesMap.get(stopId);
        if(lines == null) {
            lines = new ArrayList<>();
        }

        lines.add(line);
        this.servingLinesMap.put(stopId, lines);
    }

    /**
     * Splitting with limit -1 keeps empty fields, so "n:ab123:e:d:p" gives net "n", branch "ab",
     * ID "123", extension "e", direction "d" and project "p".
     */
    private void setIDFromEFA(String efaID, Line line) {
        String[] tmpIDParts = efaID.split(":", -1);
        // With fewer than five fields the line is left untouched, and a line ID of two characters
        // or fewer leaves branch and ID unset.
        if (tmpIDParts.length >= 5) {
            String tmpLineID = tmpIDParts[1];
            if (tmpLineID.length() > 2) {
                line.setBranch(tmpLineID.substring(0, 2));
                line.setId(tmpLineID.substring(2, tmpLineID.length()));
            }
            line.setDirection(tmpIDParts[3]);
            line.setExtension(tmpIDParts[2]);
            line.setNet(tmpIDParts[0]);
            line.setProject(tmpIDParts[4]);
        }

    }

    /**
     * Changes only later URLs, from start or a retry in onAborted.
     */
    public void setVSLValue(int vSLValue) {
        this.vSLValue = vSLValue;
    }

}
