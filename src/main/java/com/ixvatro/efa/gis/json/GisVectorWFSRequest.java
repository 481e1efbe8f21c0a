/*
 * Issues the GET for one bounding box and acts as its own HTTP listener. The response is parsed
 * into foundMatches by a fresh GeoJSONHandler. Each parsed object is relayed to this request's
 * live listener under the request key. Once parsing succeeds, the outer HTTP listener is told.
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

/**
 * Request class for GIS vector data queried through a WFS interface. The bounding box and a few settings are used to
 * generate the url; the response is parsed as GeoJSON.
 */
public class GisVectorWFSRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	public static final String URL_BASE = AppConfig.getInstance().Map_GIS_BaseUrl;

	private String key;

	private Odv leftUpper = null, rightLower = null;
	/**
	 * Nothing shown clears this list, so a second response would append to it. getFoundMatches
	 * returns this same list.
	 */
	private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();

	private GisVectorJSONHandler handler;
	/**
	 * Only a positive scale is sent, so the default -1 leaves it out of the URL.
	 */
	public double scale = -1;

	public GisVectorWFSRequest(String key, double leftUpperX, double leftUpperY, double rightLowerX,
			double rightLowerY, IHttpListener listener)
	{
		this(key, new Odv(leftUpperX, leftUpperY), new Odv(rightLowerX, rightLowerY), listener);
	}

	public GisVectorWFSRequest(String key, Odv leftUpper, Odv rightLower, IHttpListener listener)
	{
		super(null);

		setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		setHttpListener(listener);

		// Starts empty, and its entries are appended by generateUrl.
		setAdditionalParameters(new HashMap<String, String>());
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onContentUpdate(Object sender, Object object)
	{
		// Only events from a GeoJSONHandler are relayed, with this request's key in place of the
		// handler as sender.
		if (sender instanceof GeoJSONHandler)
		{
			if (getLiveListener() != null)
				getLiveListener().onContentUpdate(getKey(), object);
		}
	}

	@Override
	public String generateUrl()
	{
		// Parameters are appended straight after URL_BASE with no separator added, so the base
		// must end where a query parameter can begin.
		String url = URL_BASE;
		url += "request=GetFeature&service=wfs&version=1.0.0&OUTPUTFORMAT=GeoJSON";
		url += "&typename=GisAll&srsname=" + AppConfig.getInstance().Map_Name;
		// The bbox order is left-upper X, left-upper Y, right-lower X, right-lower Y.
		url += "&bbox=" + leftUpper.getCoordX() + "," + leftUpper.getCoordY() + "," + rightLower.getCoordX() + ","
				+ rightLower.getCoordY();
		url += "&ClipRange=" + -1;

		if (scale > 0)
			url += "&scale=" + scale;

		url += "&" + generateAdditionalParameterString();

		return url;
	}

	public String getKey()
	{
		return key;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		MDVLogger.e("GIS Vector WFS", "Request aborted!");
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// A request that is no longer active ignores its response.
		if (!isActive())
			return;

		// The handler reports each object back to onContentUpdate(Object, Object) here.
		handler = new GeoJSONHandler();
		handler.setLiveListener(this);
		
		long time1 = System.currentTimeMillis();
		InputStream in = request.getInputStream();
		// On a parse failure this throws, so the HTTP listener below is not called.
		handler.parseResponse(in, foundMatches);
		
		long time2 = System.currentTimeMillis();
		MDVLogger.v("GIS Vector WFS", "Parsing took " + (time2-time1) + "ms.");
		
		// An aborted handler stops the success callback.
		if (!handler.isActive())
			return;

		if (getHttpListener() != null)
			getHttpListener().onResponseReceived(this);
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	@Override
	public void start()
	{
		String url = generateUrl();
		// Marked active before sending, so onResponseReceived accepts the response.
		setActive(true);
		// Passing this routes the response to onResponseReceived above.
		HttpRequest.request(url, false, this);
	}

	public ArrayList<GISObject> getFoundMatches()
	{
		return foundMatches;
	}
}
