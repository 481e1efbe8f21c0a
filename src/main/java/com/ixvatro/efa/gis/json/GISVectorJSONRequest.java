/*
 * Builds an HTTP GET for street and area vector data, either around one point with a radius or
 * inside a bounding box, and parses the reply into map objects. The constructors store the
 * geometry and listener, then register three type filters as numbered entries in the
 * additional-parameter map. generateUrl combines the base URL, the geometry, fixed options and
 * those entries. start sends the URL and marks the request active. onResponseReceived picks a
 * handler by response type, parses into foundMatches, forwards each object's updates tagged with
 * the key, and then tells the listener unless the handler was aborted.
 */
package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GISVectorJSONRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Read once from AppConfig when the class is initialised.
	 */
	public static final String URL_BASE = AppConfig.getInstance().Map_GIS_BaseUrl;
	
	/**
	 * The configured map name is sent as the coordinate output format.
	 */
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
	
	private GisVectorJSONHandler handler;
	private final ArrayList<GISObject> foundMatches;
	private final IHttpListener listener;
	private byte[] response;
	
	private final int maxObjectNum = Integer.MAX_VALUE;
	private String key;
	/**
	 * Numbers the filters, so the first addFilter writes type_1 and radius_1.
	 */
	private int numberOfFilters = 0;
	private Odv odv = null;
	private int radius = 0;
	private Odv leftUpper = null;
	private Odv rightLower = null;
	
	private String responseType = "EFAGIS";
	
	public GISVectorJSONRequest(Odv odv, int radius, IHttpListener listener) {
		super(null);	
		this.odv=odv;
		// radius must be set before addFilter runs, because each filter copies its current value
		// into its radius parameter.
		this.radius=radius;
		this.listener = listener;
		foundMatches = new ArrayList<GISObject>();
		setAdditionalParameters(new HashMap<String, String>());
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	  }
	
	public GISVectorJSONRequest(Odv odv, int radius, String inclDrawClassesStreet, String inclDrawClassesArea, IHttpListener listener) {
		super(null);	
		this.odv=odv;
		this.radius=radius;
		this.listener = listener;
		foundMatches = new ArrayList<GISObject>();
		setAdditionalParameters(new HashMap<String, String>());
		addFilter("STREETNAME", inclDrawClassesStreet);
		addFilter("POI_AREA", inclDrawClassesArea);
		addFilter("GIS_AREA", inclDrawClassesArea);
	  }
	
	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, IHttpListener listener) {
		super(null);	
		// The bounding-box constructors never set radius, so every filter is written with radius
		// 0.
		setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		foundMatches = new ArrayList<GISObject>();
		setAdditionalParameters(new HashMap<String, String>());
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	  }
	
	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, String inclDrawClassesStreet, String inclDrawClassesArea, IHttpListener listener) {
		super(null);	
		setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		foundMatches = new ArrayList<GISObject>();
		setAdditionalParameters(new HashMap<String, String>());
		addFilter("STREETNAME", inclDrawClassesStreet);
		addFilter("POI_AREA", inclDrawClassesArea);
		addFilter("GIS_AREA", inclDrawClassesArea);
	  }
	
	public GISVectorJSONRequest(String key, double leftUpperX, double leftUpperY, double rightLowerX, double rightLowerY, IHttpListener listener) {
		// Wraps the raw corner coordinates in Odv objects and delegates to the bounding-box
		// constructor.
		this(key, new Odv(leftUpperX, leftUpperY), new Odv(rightLowerX, rightLowerY), listener);
	}
	
	public GISVectorJSONRequest(String key, double leftUpperX, double leftUpperY, double rightLowerX, double rightLowerY, String inclDrawClassesStreet, String inclDrawClassesArea, IHttpListener listener) {
		this(key, new Odv(leftUpperX, leftUpperY), new Odv(rightLowerX, rightLowerY), inclDrawClassesStreet, inclDrawClassesArea, listener);
	}
	
	@Override
	public void abort() {
		super.abort();
		// handler stays null until the first response arrives, so an early abort only reaches the
		// base request.
		if (handler != null)
			handler.abort();
	}

	public void addFilter(String filterValue) {
		// Three calls give the parameters type_1 to type_3 and radius_1 to radius_3.
		numberOfFilters++;
		getAdditionalParameters().put("type_"+numberOfFilters, filterValue);
		getAdditionalParameters().put("radius_"+numberOfFilters, ""+radius);
	}
	
	public void addFilter(String filterValue, String inclDrawClasses) {
		numberOfFilters++;
		getAdditionalParameters().put("type_"+numberOfFilters, filterValue);
		getAdditionalParameters().put("radius_"+numberOfFilters, ""+radius);
		// A null draw-class string adds no inclDrawClasses parameter for that filter number.
		if (inclDrawClasses!=null)
			getAdditionalParameters().put("inclDrawClasses_"+numberOfFilters, inclDrawClasses);
	}

	@Override
	public String generateUrl() {
		String url;
	    String urlBase = URL_BASE;
	    
	    if (!urlBase.endsWith("/")) {
	    	urlBase += "/";
	    }
	    
	    // "GeoJSON" selects XML_COORD_REQUEST, and any other value, including the default
	    // "EFAGIS", selects XSLT_COORD_REQUEST.
	    if (responseType.equals("GeoJSON"))
	    {
	        url = urlBase + "XML_COORD_REQUEST?";
	    }
	    else
	    {
	        url = urlBase + "XSLT_COORD_REQUEST?";
	    }
	    
	    // A bounding box is used only when both corners are set, otherwise odv must be non-null.
	    // Parts are joined by %3A, an encoded colon; for example, coordX 10, coordY 20 and map M
	    // give "coord=10%3A20%3AM%3A".
	    if (leftUpper != null && rightLower != null) {
	    	url = url + "boundingBox=1";
	    	url = url + "&boundingBoxLU="+leftUpper.getCoordX()+"%3A"+leftUpper.getCoordY()+"%3A"+leftUpper.getMapName();
	    	url = url + "&boundingBoxRL="+rightLower.getCoordX()+"%3A"+rightLower.getCoordY()+"%3A"+rightLower.getMapName();
	    } else {
	    	url = url + "coord="+odv.getCoordX()+"%3A"+odv.getCoordY()+"%3A"+odv.getMapName()+"%3A";
	    }
	    url = url + "&coordListOutputFormat=STRING&max="+maxObjectNum+"&inclFilter=1";
	    url = url + "&coordOutputFormat="+coordOutputFormat;
	    url = url + "&"+generateAdditionalParameterString();
	    return url;
	}

	public String getKey() {
		return key;
	}

	public Odv getOdv() {
		return odv;
	}
	
	public byte[] getResponse() {
		return response;
	}
	
	public String getResponseType() {
		return responseType;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// This only logs and does not notify the listener.
		MDVLogger.e("GIS Vector JSON", "Request aborted!");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object content) {
		// Only updates from a GisVectorJSONHandler are forwarded, with the key as the source, and
		// the key is null for the point constructors.
		if (source instanceof GisVectorJSONHandler) {
			if (getLiveListener() != null) {
				getLiveListener().onContentUpdate(getKey(), content);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (!isActive())
			return;
		
		if (responseType.equals("GeoJSON"))
		{
			handler = new GeoJSONHandler();
		}
		else 
		{
			handler = new GisVectorJSONHandler();
		}
		// The live listener is set to this request, so per-object updates pass through
		// onContentUpdate above before reaching the outer live listener.
		handler.setLiveListener(this);
		
		long time = System.currentTimeMillis();
		InputStream inStream = request.getInputStream();
		handler.parseResponse(inStream, foundMatches);
		MDVLogger.v("GIS Vector JSON", "Parsing took " + (System.currentTimeMillis() - time) + "ms.");
		
		// An aborted handler suppresses the success callback.
		if (!handler.isActive())
			return;
		
		if (listener != null)
			listener.onResponseReceived(this);
	
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setResponse(byte[] response) {
		this.response = response;
	}
	
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}
	
	@Override
	public void start() {
		String urlString = generateUrl();
		// The request is marked active before sending, so the isActive check in onResponseReceived
		// passes.
		setActive(true);
		HttpRequest.request(urlString, false, this);
	}
}
