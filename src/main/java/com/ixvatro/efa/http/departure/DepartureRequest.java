package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds and sends an XML_DM_REQUEST for one Odv and fills the departures list from the response.
 * It is its own HTTP listener, so it can retry aborted calls before passing results on.
 */
public class DepartureRequest extends HttpGetRequest implements IHttpListener {
	/** Static access to default parameter values. */
	public static HashMap<String,String> defaultParameterValues = new HashMap<String,String>();
	
	private DepartureResponseHandler handler;
	protected Odv odv;
	private IHttpListener listener;
	private boolean usePermanentAdditionalParameterString = false;
	private boolean useMergeDep = true;
	private String coordOutputFormat = "WGS84[DD.ddddd]";
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	private long departureTime = 0;
	private boolean isArrivalTime;
	private int retries = 0;
	private boolean usePlatformAccuracy = false;
	private boolean useRealtime = true;
	private boolean useAllStops = true;
	private boolean useStopPoints = true;
	
	/** Some user defined tag to mark a request for the caller. */
	public String tag = "";
	
	//--------------------------------------------
	// Constructor
	//--------------------------------------------
	public DepartureRequest(Odv odv, IHttpListener listener) {
		this.odv = odv;
		this.listener = listener;
		
		setBaseUrl(BASE_URL);
	}
	
	//--------------------------------------------
	// Conversion of stop id
	//--------------------------------------------
	@SuppressWarnings("unchecked")
	private static String getConvertedStopID(String id) {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		int subnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
		HashMap<String, String> convStops = 
			(HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");
		
		// Without a conversion table for the active efa key, the id is returned unchanged and no
		// subnet is added.
		if (convStops != null) {
			//Check for a 2 step id conversion (global id -> regional subnet -> regional id)
			if (id.length() > 5 && subnet != 0 && !id.startsWith("800")) {
				// Id must be numeric here. Example: "6001234" with subnet 1000000 gives 1234. A
				// result of 100000 or more leaves the id unchanged. Ids of five characters or
				// fewer, or starting with "800", skip this step.
				int stationID = Integer.parseInt(id) % subnet;
				if (stationID < 100000) id = "" + stationID;
			}
			
			//Check for conversion
			String subnetTag = null;
			if (convStops != null && convStops.containsKey(id)) {
				// Entries are stored by initStopIDConversion as "regionalId;subnetTag". Any other
				// form leaves the id and tag untouched.
				String[] convID = convStops.get(id).split(";");
				if (convID.length == 2) {
					id = convID[0];
					subnetTag = convID[1];
				}
			}
			
			//Get subnet for studied id
			int subnetPrefix = -1;
			if (subnetTag != null) {
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(subnetTag))
					subnetPrefix = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(subnetTag);
				// A tag missing from DepartureRequest_Subnets, or mapped to zero or less, falls
				// back to the default subnet below.
				if (subnetPrefix <= 0) subnetPrefix = -1;
			}
			
			//Set default subnet if none could be found
			if (subnetPrefix == -1 && subnet > 0) subnetPrefix = subnet;
			
			//Add subnet id to station id
			if (subnetPrefix > 0 && id.length() > 0 && id.length() < 7)
				id = "" + (subnetPrefix + Integer.parseInt(id));
		}
		
		// The prefix is added only to numeric ids of 1 to 6 characters. Example: prefix 1000000
		// plus "1234" gives "1001234".
		return id;
	}
	
	//--------------------------------------------
	// Initialise the regional conversion table
	//--------------------------------------------
	/**
	 * This method sets up the stopID conversion on the basis on a list. 
	 * @param efaKey The efa key the conversion table is stored for.
	 * @param inputStream The input stream to read from.
	 */
	public static void initStopIDConversion(String efaKey, InputStream inputStream) {
		List<String> lines = TextHelper.readByLine(inputStream);
		HashMap<String, String> convStops = new HashMap<String, String>();
		
		for(String l : lines) {
			// Rows split on tab, comma or semicolon. Only rows with exactly four fields are kept:
			// net, stop id, subnet tag, regional id. A later row with the same stop id overwrites
			// an earlier one. A null net filter keeps every row.
			String[] items = l.split("\t|,|;");
			
			if (items.length == 4) {
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter == null
						|| AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter.equals(items[0].trim()))
					convStops.put(items[1].trim(), items[3].trim() + ";" + items[2].trim());
			}
		}
		
		// Replaces any table saved earlier for this efa key.
		GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest.StopIDConversion", convStops);
	}
	
	//--------------------------------------------
	// Overridden methods
	//--------------------------------------------
	@Override
	public void abort() {
		super.abort();
		// The handler exists only once a response has arrived. Aborting it also stops a parse in
		// progress.
		if (handler != null) handler.abort();
	}
	
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		// URL
		String url = getBaseUrl();
		if (!url.endsWith("/")) url += "/";
		url += "XML_DM_REQUEST?";
		
		// Language
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		
		// Mode
		url += "mode=direct";
		url += "&";
		
		// Coordinate output format
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		
		// MergeDep
		if (useMergeDep) {
			url += "mergeDep=1";
			url += "&";
		}
		
		// MaxTimeLoop
		url += "maxTimeLoop=1";
		url += "&";
		
		// CanChangeMot
		url += "canChangeMOT=0";
		url += "&";
		
		// useAllStops
		if (useAllStops) {
			url += "useAllStops=1";
			url += "&";
		}
		
		// Realtime status
		if (!ProfileManager.getInstance().getEfaPreferences().contains("useRealtime") && useRealtime) {
			url += "useRealtime=1";
			url += "&";
		}
		
		//Use stop points
		if (useStopPoints && defaultParameterValues.containsKey("useStopPts")) {
			url += "useStopPts=" + defaultParameterValues.get("useStopPts");
			url += "&";
		}
		
		//Find location server
		url += "locationServerActive=1";
		url += "&";
		
		// Departure type
		url += "depType=stopEvents";
		url += "&";
		
		// includeCompleteStopSeq
		url += "includeCompleteStopSeq=1";
		url += "&";
		
		// Request time
		if (departureTime > 0) {
			int requestTime = DateTimeHelper.getTimeAsInt(departureTime);
			
			// Times below 1000 get leading zeros
			String hourString = "" + requestTime;
			// Pads to four digits, e.g. 930 becomes "0930".
			while (hourString.length() < 4) hourString = "0" + hourString;
			
			// Add itdTime parameters
			url += "itdTime=" + hourString;
			url += "&";
			
			// Add itdDate parameters
			url += "itdDate=" + DateTimeHelper.getDateAsInt(departureTime);
			url += "&";
		}
				
		// Add parameter for arrival
		if (isArrivalTime) {
			url += "itdDateTimeDepArr=arr";
			url += "&";
		}
		
		// Odv - convert id if necessary to regional port
		Odv tOdv = odv.copy();		
		tOdv.setID(DepartureRequest.getConvertedStopID(tOdv.getID()));
		url += tOdv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME, usePlatformAccuracy);
		
		// Additional parameters
		String addParam = this.generateAdditionalParameterString();

		// The Odv parameter string ends without "&", so each following block adds its own
		// separator.
		if (addParam != null && addParam.length() > 0)
			url += "&" + addParam;
		
		// Extra parameters
		String extraParam = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
		if (extraParam != null)
			url += "&" + extraParam;

		// Permanent parameters
		if (usePermanentAdditionalParameterString)
			url += "&" + permanentAdditionalParameterString;
		
		return url;
	}
	
	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}
	
	/**
	 * Returns the list of departures filled from the response.
	 * It may be empty or contain valid departure objects
	 * depending on whether the request was successful or not.
	 * @return A reference to the list of departures.
	 */
	public ArrayList<Departure> getDepartures() {
		return departures;
	}
	
	public long getDepartureTime() {
		return departureTime;
	}
	
	public Odv getOdv() {
		return odv;
	}
	
	public boolean isUsePlatformAccuracy() {
		return usePlatformAccuracy;
	}
	
	public boolean isUseRealtime() {
		return useRealtime;
	}

	@Override
	public void onAborted(HttpRequest r) {
		// Retries while still active, at most three times. The count is never reset, so it covers
		// the whole life of this request, not each start().
		if (isActive() && retries < 3) {
			retries++;
			
			String url = generateUrl();
			setActive(true);
			request(url, false, this);
		} else {
			setReturnCode(r.getReturnCode());
			
			// Notify the listener
			if (listener != null) listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest r) {
		// Propagate update information to the listener
		if (listener != null) listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest r) {
		// Responses arriving after the request went inactive are dropped without notifying the
		// listener.
		if (!isActive()) return;

		//Initialise parser 
		handler = new DepartureResponseHandler(departures);
		handler.setLiveListener(getLiveListener());
		long time = System.currentTimeMillis();
		parseXmlResponse(r.getInputStream(), handler);		
		// If abort() stopped the handler during parsing, the listener is not notified and no
		// return code is set.
		if (!handler.isActive()) return;
		Log.v("DepartureRequest", "Parsing took " + (System.currentTimeMillis()-time) + "ms.");

		// Set map name for every stop
		for(Departure d : departures)
			d.getDeparturePoint().setMapName(coordOutputFormat);
		
		// Notify to set return code
		setReturnCode(r.getReturnCode());
		
		// Notify listener
		if (listener != null) listener.onResponseReceived(this);
	}
	
	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}
	
	public void setDepartureTime(long time) {
		this.departureTime = time;
	}
	
	/**
	 * Set the departure time and indicate whether the
	 * time is meant to be departure or arrival time. Default
	 * is departure time.
	 * @param time The departure/arrival time in [ms].
	 * @param isArrivalTime True if the time is for arrival.
	 */
	public void setDepartureTime(long time, boolean isArrivalTime) {
		this.departureTime = time;
		this.isArrivalTime = isArrivalTime;
	}
	
	public void setUsePlatformAccuracy(boolean usePlatformAccuracy) {
		this.usePlatformAccuracy = usePlatformAccuracy;
	}
	
	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}
	
	public void setUseMergeDep(boolean useMergeDep) {
		this.useMergeDep = useMergeDep;
	}
	
	public void setUseAllStops(boolean useAllStops) {
		this.useAllStops = useAllStops;
	}
	
	public void setUseStopPoints(boolean useStopPoints) {
		this.useStopPoints = useStopPoints;
	}
	
	public void setUsePermanentAdditionalParameterString(boolean useIt) {
		this.usePermanentAdditionalParameterString = useIt;
	}
	
	@Override
	public void start() {
		String url = generateUrl();
		
		//Log the origin type		
		if (ProfileManager.getInstance() != null) {
			StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
			StateManager.getInstance().trackEvent("DepartureRequest", "Origin", 
				odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]", 1);
			
			//Log departure parameters
			String departParam = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departParam, 1);
		}
		
		//Start
		setActive(true);
		request(url, false, this);
	}
}
