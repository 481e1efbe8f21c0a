/*
 * Builds and sends an XML_STOPFINDER_REQUEST GET and collects the matching Odv locations. Each
 * constructor fixes one query mode: free text, coordinates, assigned stops for an odv or a
 * coordinate, or a POI hierarchy. generateUrl chooses the branch in the order text,
 * onlyAssignedStops, requestPoiOdvs, then coordinate or odv. start sends the URL with this object
 * as listener, and onResponseReceived parses into possibleMatches through
 * StopFinderResponseHandler, stamps each result with the map name, and forwards. onAborted resends
 * up to three times while the request is active before reporting the abort.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements
		IHttpListener, LiveUpdateListener {

	private final String text;
	private final IHttpListener listener;
	/**
	 * Also stamped onto every parsed match as its map name.
	 */
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	/**
	 * Integer.MAX_VALUE means no maxSizeHitList parameter is sent.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;
	private StopFinderResponseHandler handler;
	/**
	 * Filled by the handler and never cleared here, so every parsed response appends to it.
	 */
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private String coordInputFormat;
	private double x;
	private double y;
	private int level;
	/**
	 * Counts resends in onAborted and is never reset, so the limit covers the object's whole life.
	 */
	private int  retries= 0;
	private boolean snapToObject;
	/**
	 * Used only in the coordinate branch of generateUrl.
	 */
	private String typeSf = "coord";
	private String purpose;
	private boolean onlyAssignedStops;
	private Odv odv;
	private boolean requestOnlyStops;
	private PoiHierarchy poiHierarchy;
private   boolean requestPoiOdvs;

	public StopFinderRequest(String text, IHttpListener listener) {
		super(null);
		this.text = text;
		this.listener = listener;
	}

	/**
	 * x and y are in coordInputFormat. A non-zero level is sent as niveau_sf.
	 */
	public StopFinderRequest(double x, double y, int level,
			String coordInputFormat, boolean snapToObject,
			IHttpListener listener) {
		super(null);
		text = null;
		this.x = x;
		this.y = y;
		this.level = level;
		this.coordInputFormat = coordInputFormat;
		this.snapToObject = snapToObject;
		this.listener = listener;
	}

	/**
	 * snapToObject stays false, so the coordinate gets the "Point" suffix.
	 */
	public StopFinderRequest(double x, double y, int level,
			String coordInputFormat, IHttpListener listener) {
		super(null);
		text = null;
		this.x = x;
		this.y = y;
		this.level = level;
		this.coordInputFormat = coordInputFormat;
		this.listener = listener;
	}

	/**
	 * Constructor for a request to query the next line stops for the given odv
	 * (can be a stop or another type but only equal to the name of a stop will
	 * return stops
	 * 
	 * @param odv
	 * @param coordInputFormat
	 * @param onlyAssignedStops
	 * @param listener
	 */
	public StopFinderRequest(Odv odv, String coordInputFormat,
			boolean onlyAssignedStops, IHttpListener listener) {
		super(null);
		text = null;
		this.odv = odv;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;
		this.listener = listener;
	}

	/**
	 * Constructor for a request to query assigned stops for the given
	 * coordinates (snapToObject will not be available in this case)
	 * 
	 * @param x
	 * @param y
	 * @param coordInputFormat
	 * @param onlyAssignedStops
	 * @param listener
	 */
	public StopFinderRequest(boolean onlyAssignedStops, double x, double y,
			String coordInputFormat, IHttpListener listener) {
		super(null);
		text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;
		this.listener = listener;
	}


	/**
	 * The only constructor that sets requestPoiOdvs. Text is null and onlyAssignedStops is false,
	 * so generateUrl reaches the POI branch.
	 */
	public StopFinderRequest(PoiHierarchy poiHierarchy, IHttpListener listener) {
		super(null);
		text = null;
		this.poiHierarchy = poiHierarchy;
		this.listener = listener;
		this.requestPoiOdvs = true;
	}

	@Override
	public void abort() {
		// Also stops the handler when a response is already being parsed.
		super.abort();
		if (handler != null)
			handler.abort();
	}

	@Override
	public String generateUrl() {
		String baseUrl = "";
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;

		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		// With neither base URL configured, the request URL is the empty string.
		if (baseUrl == null)
			return "";
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";

		String query = baseUrl + "XML_STOPFINDER_REQUEST?";
		query += "language=" + I18n.usedLanguage;
		query += "&coordOutputFormat=" + coordOutputFormat;
		query += "&locationServerActive=1"; 
		query += "&stateless=1"; 
		if (maxNumberOfResults != Integer.MAX_VALUE) {
			query += "&maxSizeHitList=" + maxNumberOfResults;
		}
		if (text != null) {
			try {
				// A null or unsupported configured encoding makes encode throw. The catch then
				// uses the platform-default encode.
				String urlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				query += "&name_sf=" + URLEncoder.encode(text, urlEncoding);
			}
			catch (Exception ex) {
				query += "&name_sf=" + URLEncoder.encode(text);
			}
			query += "&type_sf=any";
		} else if (onlyAssignedStops) {
			if (odv != null) {
				// The odv ID is sent without URL encoding.
				query += "&name_sf=" + odv.getID();
				query += "&type_sf=any";
			} else {
				// For example, x=10.5, y=48.1 and format F give "10.5:48.1:F:".
				query += "&name_sf=" + x + ":" + y + ":" + coordInputFormat
						+ ":";
				query += "&type_sf=coord";
				query += "&convertCoord2LocationServer=1";
			}
			query += "&itdLPxx_getAssignedStops=1";
		} else if(requestPoiOdvs){
			// The hierarchy string goes in unencoded and serves as both name and info.
			query += "&nameHierarchy_sf=" + poiHierarchy.getHierarchy();
			query += "&nameInfo_sf=" + poiHierarchy.getHierarchy();
			query += "&type_sf=" + "poi";
			query += "&placeInfo_sf=" + "-1:-1";
			query += "&convertPOIsITKernel2LocationServer=1";
		}else {
			// The odv ID is used only when x and y are both 0 and an odv is set. With no odv, 0:0
			// is still sent as a coordinate.
			if (x != 0 || y != 0 || odv == null) {
				query += "&name_sf=" + x + ":" + y + ":" + coordInputFormat
						+ ":";
				// Without snapping, the example becomes "10.5:48.1:F:Point".
				if (!snapToObject)
					query += "Point";
				query += "&type_sf=" + typeSf;
			} else {
				query += "&name_sf=" + odv.getID();
				query += "&type_sf=any";
			}
			
			if (level != 0)
				query += "&niveau_sf=" + level;

			query += "&convertCoord2LocationServer=1&";

			if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter)
			{
				query += "&doNotSearchForStops_sf=1";
			}
			
		}

		if (requestOnlyStops) {
			// Added whatever mode was chosen above.
			query += "&anyObjFilter_sf=2";
		}
		String additionalParameters = generateAdditionalParameterString();
		if (additionalParameters != null && additionalParameters.length() > 0) {
			query += "&";
			query += additionalParameters;
		}
		String staticAdditionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;
		// A purpose-specific entry replaces the general static parameters rather than adding to
		// them.
		if (purpose != null && AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_Purpose_AdditionalParameters.containsKey(purpose))
			staticAdditionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_Purpose_AdditionalParameters.get(purpose);
		if (staticAdditionalParameters != null)
			query += "&" + staticAdditionalParameters;
		return query;
	}

	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}

	public Odv getOdv() {
		return odv;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Each abort while active resends with a freshly built URL. After the third resend fails,
		// the next abort copies the failed request's return code and notifies the listener, giving
		// at most four attempts in total.
		if (isActive() && retries <3) {
			retries ++; 
			String url = generateUrl();
			setActive(true);
			request(url, false, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {		
	}

	@Override
	public void onContentUpdate(Object sender, Object data) {
		// Only updates coming from the response handler are forwarded.
		if (sender instanceof StopFinderResponseHandler) {
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A new handler is created for each response. Parse exceptions are swallowed, so the
		// listener still gets onResponseReceived with whatever matches were parsed, possibly none.
		handler = new StopFinderResponseHandler(possibleMatches, this, this);
		handler.setListener(getLiveListener());
		try {
			parseXmlResponse(request.getInputStream(), handler);
		} catch (Exception ex) {
		}
		for (Odv placemark : possibleMatches)
			placemark.setMapName(coordOutputFormat);
		if (listener != null)
			listener.onResponseReceived(this);
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}
	
	public void setRequestOnlyStops(boolean requestOnlyStops) {
		this.requestOnlyStops = requestOnlyStops;
	}
	
	public void setTypeSf(String typeSf) {
		this.typeSf = typeSf;
	}

	@Override
	public void start() {
		// Retries after an abort go through onAborted, which calls request again with this object.
		request(generateUrl(), false, this);
	}
}
