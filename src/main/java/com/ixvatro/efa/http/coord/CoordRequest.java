package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * sends coord requests and returns result entries
 */
public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	public static final String TYPE_STREET = "STREET";
	public static final String TYPE_STREETNAME = "STREETNAME";
	public static final String TYPE_ENTRANCE = "ENTRANCE";
	public static final String TYPE_GIS_POINT = "GIS_POINT";
	public static final String TYPE_GIS_AREA = "GIS_AREA";
	public static final String TYPE_STOP = "STOP";
	public static final String TYPE_POI_POINT = "POI_POINT";
	public static final String TYPE_POI_AREA = "POI_AREA";
	public static final String TYPE_BUS_POINT = "BUS_POINT";
	public static final String TYPE_ANY_POI = "ANY_POI";
	public static final String TYPE_ANY_STOP = "ANY_STOP";

	public static final String TYPE_VEHICLESHARING_CAR = "car";
	public static final String TYPE_VEHICLESHARING_BIKE = "bike";

	public static final String TYPE_CALL_A_BIKE = "CALL_A_BIKE";

	private final Odv odv;
	/**
	 * Fixed at construction and reused for every filter and for coordRadius.
	 */
	private final int radius;

	private final IHttpListener listener;

	// for coordinate request
	private final Context context;

	// list containing all members found during the request
	private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();

	private String coordOutputFormat;

	private int numberOfFilters;

	// maximum number of objects requested
	private int maxObjectNum;

	private boolean ignorePermanentAdditionalParameters;
	
	private CoordResponseHandler handler;

	public CoordRequest(Odv odv, int radius, IHttpListener listener, Context context) {
		super(null);

		coordOutputFormat = AppConfig.getInstance().Map_Name;
		// Default cap on returned objects, sent as the max parameter.
		maxObjectNum = 50;

		this.odv = odv;
		this.radius = radius;

		this.listener = listener;
		this.context = context;

		// Filters and vehicle sharing options are written into this map and sent as additional
		// parameters.
		setAdditionalParameters(new HashMap<String, String>());
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}

	/**
	 * adds a new filter for the coord request
	 * 
	 * @param type
	 */
	public void addFilter(String type) {
		// Filters are numbered from 1, and each call takes the next suffix: two calls give
		// type_1/radius_1 and type_2/radius_2. The counter is never reset, so filters stay for
		// later starts.
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
	}

	/**
	 * adds a new filter for the coord request
	 * 
	 * @param type
	 * @param inclDrawClasses
	 */
	public void addFilter(String type, String inclDrawClasses) {
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters,
				inclDrawClasses);
	}

	/**
	 * adds a new filter for the coord request
	 * 
	 * @param type
	 * @param inclDrawClasses
	 * @param exclLayers
	 */
	public void addFilter(String type, String inclDrawClasses, String exclLayers) {
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters,
				inclDrawClasses);
		// exclLayers is added only when non-empty. inclDrawClasses is always put, even when null.
		if (exclLayers != null && exclLayers.length() > 0) {
			getAdditionalParameters().put("exclLayers_" + numberOfFilters,
					exclLayers);
		}
	}

	/**
	 * adds a new filter for the coord request
	 * 
	 * @param type
	 * @param inclPOIH
	 */
	public void addHierarchy(String type, String inclPOIH) {
		// Shares the filter counter, so hierarchies and filters form one numbering, e.g. a filter
		// then a hierarchy give type_1 and type_2.
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters,
				String.valueOf(radius));
		getAdditionalParameters().put("inclPOIH_" + numberOfFilters, inclPOIH);
	}

	/**
	 * adds vehicle sharing filters
	 * 
	 * @param filter
	 */
	public void addVehicleSharing(String filter) {

		// vehSF is set only for a non-null filter. The other keys are always set, and repeated
		// calls overwrite the same entries.
		if (filter != null) {
			getAdditionalParameters().put("vehSF", filter);
		}
		getAdditionalParameters().put("vehSR", "1");
		getAdditionalParameters().put("vehSM", "RADIAL");
		getAdditionalParameters().put("vehSpec", "1");
		getAdditionalParameters().put("vehAvail", "1");
		getAdditionalParameters().put("vehAtStation", "1");
		// Encoded x:y:map:radius, e.g. x 100, y 200, map "MAP", radius 500 give
		// "100%3A200%3AMAP%3A500".
		getAdditionalParameters().put(
				"coordRadius",
				odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A"
						+ odv.getMapName() + "%3A" + radius);
	}

	@Override
	public String generateUrl() {

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		// request - base url
		String baseUrl = null;
		// Same lookup order as the detail request: own coord URL, own base URL, then the active
		// profile's coord URL and base URL.
		if (getEfa() != null) {
			baseUrl = getEfa().CoordRequest_BaseUrl;
			if (baseUrl == null) {
				baseUrl = getEfa().BaseUrl;
			}
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}

		// ensure, that there is a "/" at the end of the url
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		String tempStr = baseUrl + "XML_COORD_REQUEST" + "?";
		tempStr += "language" + "=";
		tempStr += I18n.usedLanguage;
		tempStr += "&";
		// x:y:map with a trailing encoded colon and no radius. The radius travels per filter
		// instead.
		tempStr += "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A"
				+ odv.getMapName() + "%3A";
		tempStr += "&coordListOutputFormat=STRING&max=" + maxObjectNum
				+ "&inclFilter=1";

		// A null format leaves the parameter out.
		if (coordOutputFormat != null) {
			tempStr += "&coordOutputFormat=" + coordOutputFormat;
		}

		// add additional parameters
		String additionalParaStr = generateAdditionalParameterString();
		if ((additionalParaStr != null) && (additionalParaStr.length() > 0)) {

			tempStr += "&";
			tempStr += additionalParaStr;
		}

		// add permanent additional parameters to the request, if they do exist
		String permanentAdditionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_AdditionalParameters;
		// Permanent parameters go last, after the per-request ones. A leading "&" is added only
		// when missing: "a=1" becomes "&a=1", and "&a=1" is kept as is.
		if ((permanentAdditionalParameters != null)
				&& !ignorePermanentAdditionalParameters) {

			if (!permanentAdditionalParameters.startsWith("&")) {
				tempStr += "&";
			}

			tempStr += permanentAdditionalParameters;
		}

		return tempStr;
	}

	/**
	 * Returns the live list the handler fills, not a copy. The same list goes to every handler and
	 * is not cleared in this class.
	 */
	public synchronized ArrayList<Odv> getFoundMatches() {
		return foundMatches;
	}

	public int getMaxObjectNum() {
		return maxObjectNum;
	}

	public boolean isIgnorePermanentAdditionalParameters() {
		return ignorePermanentAdditionalParameters;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// nothing to do here
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// nothing to do here
	}

	/**
	 * called, if the coord response handler indicated, that the response has
	 * new content, that should be processed "live"
	 */
	@Override
	public void onContentUpdate(Object request, Object param) {
		// notify user of the class
		if (request instanceof CoordResponseHandler) {
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		// Responses arriving while inactive are ignored: no handler is built and the listener is
		// not told.
		if (!isActive()) {
			return;
		}

		//try to use the configured CoordResponseHandler class,
		//if it cannot be loaded or constructed, the default handler is used
		Class<?> clazz = CoordResponseHandler.class;
		try {
			Class<?> temp = Class.forName(
					AppConfig.getInstance().CoordRequest_ResponseHandler);
			//temp should be child of CoordResponseHandler, if it is not, the construction below fails and the default handler is used...
			clazz = (Class<CoordResponseHandler>) temp;			
		} catch (Exception ex) {

			//in this case, use the old default handler
			clazz = CoordResponseHandler.class;
		}
		

		// create a parser...
		try {

			Constructor<?> c = clazz.getConstructor(new Class[] { ArrayList.class, LiveUpdateListener.class, Context.class });
			Object[] args = new Object[] { foundMatches, this, context };
			handler = (CoordResponseHandler) c.newInstance(args);
		} catch (Exception ex) {
			handler = new CoordResponseHandler(this.foundMatches, this, context);
		}
		// Set after construction so configured handler classes also get the live listener.
		handler.setLiveListener(getLiveListener());

		try {
			// parse the xml response generated by the stream
			HttpRequest.parseXmlResponse(request.getInputStream(), handler);

		} catch (Exception ex) {
			// Parse errors are printed and reported to the listener as an abort.
			ex.printStackTrace();
			if (listener != null) {
				listener.onAborted(this);
			}
			return;
		}

		// if the response handler is no longer active, there is no point in
		// processing the result objects, otherwise, everything should be ok
		if (!handler.isActive()) {
			return;
		}

		// if there is a listener object, inform it, that the loading has
		// finished
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setIgnorePermanentAdditionalParameters(boolean ignorePermanentAdditionalParameters) {
		this.ignorePermanentAdditionalParameters = ignorePermanentAdditionalParameters;
	}

	public void setMaxObjectNum(int maxObjectNum) {
		this.maxObjectNum = maxObjectNum;
	}

	@Override
	public void start() {
		// generate the request url
		String request = generateUrl();

		// start the request, using this class as listener
		setActive(true);
		// Active is set before sending because onResponseReceived drops responses while inactive.
		HttpRequest.request(request, false, this);
	}

	/**
	 * Only drops the reference, so abort() no longer reaches the old handler. A new one is built
	 * for each response anyway.
	 */
	public void resetResponseHandler() {
		// make a new handler for new requests
		handler = null;
	}
}
