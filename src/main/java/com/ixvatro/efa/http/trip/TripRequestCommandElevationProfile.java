/*
 * Asks the trip server for an elevation profile image of one trip in an existing server session,
 * and collects the answer in an ElevationData object. start builds the query with generateUrl,
 * marks the request active and sends it with this object as the callback. onResponseReceived
 * stores the Set-Cookie header and parses the XML body into the current ElevationData. It then
 * copies the HTTP return code and notifies the listener.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

public class TripRequestCommandElevationProfile extends TripRequest
{
	/**
	 * Image sizes for the query: the first pair becomes imageWidth/imageHeight and the scaled pair
	 * becomes imageWidth0/imageHeight0; setSize replaces all four.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	
	private final String sessionId;
	private final String requestId;
	private final int    index;
	
	/**
	 * The response handler writes into whatever instance this field holds when the response
	 * arrives, so setElevationData must be called before start to redirect the result.
	 */
	private ElevationData elevationData = new ElevationData();
	
	public TripRequestCommandElevationProfile(String sessionId, String requestId, int index)
	{
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.index = index;
	}

	@Override
	public String generateUrl()
	{
		String elevationUrl = getBaseUrl();
		if (!elevationUrl.endsWith("/")) elevationUrl += "/";
		elevationUrl += "XML_TRIP_REQUEST2?";
		elevationUrl += "sessionID="+sessionId;

		elevationUrl += "&requestID="+requestId;
		// The index is 0-based here but 1-based on the wire, and %3A is the URL-escaped colon, so
		// index 0 gives command=ElevationMultiTripProfile%3A1.
		elevationUrl +="&command=ElevationMultiTripProfile%3A"+(index+1);
		elevationUrl += "&imageFormat=PNG";
		// A negative size leaves its parameter out entirely; for example, setSize(-1, 400, 345,
		// 42) drops only imageWidth.
		if (imageWidth>=0) elevationUrl+="&imageWidth="+imageWidth;
		if (imageHeight>=0) elevationUrl+="&imageHeight="+imageHeight;
		if (imageWidthScaled>=0) elevationUrl+="&imageWidth0="+imageWidthScaled;
		if (imageHeightScaled>=0) elevationUrl+="&imageHeight0="+imageHeightScaled;
		elevationUrl+="&addYAxis=1";
		
		//include additional parameters
		final String addParam = generateAdditionalParameterString();
		if (addParam != null && addParam.length()> 0)
			elevationUrl +="&"+addParam;
		if (getPermanentAdditionalParameterString()!=null)
			elevationUrl +="&"+getPermanentAdditionalParameterString();
		return elevationUrl;
	}
	public ElevationData getElevationData()
	{
		return elevationData;
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// The cookie is taken from the connection headers before the body stream is read and
		// parsed.
		elevationData.setImageCookie(request.getConnectionHeader("Set-Cookie"));
		final ElevationRequestResponseHandler handler = new ElevationRequestResponseHandler(elevationData);
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()), handler);
		setReturnCode(request.getReturnCode());
		if (getListener()!=null) getListener().onResponseReceived(this);
	}

	public void setElevationData(ElevationData elevationData)
	{
		this.elevationData = elevationData;
	}
	public void setSize(int w, int h, int wSel, int hSel)
	{
		imageWidth = w;
		imageHeight = h;
		imageWidthScaled = wSel;
		imageHeightScaled = hSel;
	}
	@Override
	public void start()
	{
		final String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, false, this);
	}
}
