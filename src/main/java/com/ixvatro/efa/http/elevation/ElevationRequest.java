package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

/** Class to request the elevation of a path */
public class ElevationRequest extends HttpGetRequest implements IHttpListener
{
	/** Response handler */
	private ElevationRequestResponseHandler handler;
	
	/** Listener to notify about the request */
	private final IHttpListener listener;
	
	/** Settings for created image size */
	private int imageWidth = 345;
	/**
	 * Like imageWidth, a negative value in any of these sizes leaves its parameter out of the URL;
	 * setSize can pass -1 for that.
	 */
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	
	/** Id of the path */
	String pathId = "-1";
	
	/** Data received after receive the response */
	ElevationData elevationData = new ElevationData();
		
	/** Constructor */
	public ElevationRequest(IHttpListener listener, String pathId)
	{
		super();
		this.listener = listener;
		this.pathId = pathId;
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.HttpGetRequest#generateUrl()
	 */
	@Override
	public String generateUrl()
	{
		// Local variables
		StringBuffer url = new StringBuffer();
        
		// Determine the base-url
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl;
		
		// A missing ElevationRequest_BaseUrl falls back to the general BaseUrl. getBaseUrl repeats
		// this lookup, so keep the two in step.
		baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ElevationRequest_BaseUrl;
		
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
		
        // Append the requestType
		url.append(baseUrl);
        
		// Append the XML-part        
        if (baseUrl.endsWith("=") == false)
        {
        	// Add '/', if not already done
        	if (baseUrl.endsWith("/") == false)
        		url.append("/");
        		
        	// Built only for a base URL not ending in '='. A base URL ending in '=' already
        	// carries the parameter name, so only the path id and any additional parameters
        	// follow, e.g. "…pathId=" becomes "…pathId=42".
        	url.append("XML_ELEVATION_REQUEST?");
        	
        	// Add additional url-Parameters
            // Language
        	url.append("language=" + I18n.usedLanguage + "&");

        	// Elevation image profile
        	url.append("command=ElevationProfile%3A1&imageFormat=PNG");
        	
        	// Append the image size
        	if (this.imageWidth >= 0)
        		url.append("&imageWidth=").append(imageWidth);
        	
        	if (this.imageHeight >= 0)
        		url.append("&imageHeight=").append(imageHeight);
        	
        	if (this.imageWidthScaled >= 0)
        		url.append("&imageWidthO=").append(imageWidthScaled);
        	
        	if (this.imageHeightScaled >= 0)
        		url.append("&imageHeightO=").append(imageHeightScaled);

        	// Always request the y-axis as image
        	url.append("&addYAxis=1");
        	// Must stay last in this block: the path id appended next completes this parameter.
        	url.append("&pathId=");
        }
        
        // Append the id of the desired object
        url.append(pathId);
        
        // Add the parameters from the config-file
		String addParams = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ElevationRequest_AdditionalParameters;
        // Configured extra parameters are joined with '&' after the path id, in both URL forms.
        if (addParams != null)
        	url.append("&").append(addParams);
        
        return url.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.HttpGetRequest#getBaseUrl()
	 */
	@Override
	public String getBaseUrl()
	{
		// Determine the base-url
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl;
		
		baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ElevationRequest_BaseUrl;
		
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
		
		return baseUrl;
	}
	
	/** Receive the elevation data of this request */
	public ElevationData getElevationData()
	{
		return elevationData;
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.IHttpListener#onAborted(com.ixvatro.common.http.HttpRequest)
	 */
	@Override
	public void onAborted(HttpRequest request)
	{
		if (listener != null)
			listener.onAborted(request);
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.IHttpListener#onContentUpdate(com.ixvatro.common.http.HttpRequest)
	 */
	@Override
	public void onContentUpdate(HttpRequest httpRequest)
	{
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.IHttpListener#onResponseReceived(com.ixvatro.common.http.HttpRequest)
	 */
	@Override
	public void onResponseReceived(HttpRequest httpRequest)
	{
		// Ignore response if the task was already aborted
		if (isActive() == false)
			return;
		
		// Create the parser and parse the response
		handler = new ElevationRequestResponseHandler(elevationData);
		// Parse before setting the return code and notifying the listener, so the listener finds
		// elevationData already filled.
		byte[] responseBytes = HttpRequest.readStreamToArray(httpRequest.getInputStream());
		HttpRequest.parseXmlResponse(responseBytes, handler);
		
		// Return the returnCode of the http-request 
		setReturnCode(httpRequest.getReturnCode());
		
		// The listener receives this request, not the underlying one, so it can reach
		// getElevationData.
		if (listener != null)
			listener.onResponseReceived(this);
	}
	
	public void setSize(int imageWidth, int imageHeight, int imageWidthScaled, int imageHeightScaled)
	{
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageWidthScaled = imageWidthScaled;
		this.imageHeightScaled = imageHeightScaled;
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.http.HttpGetRequest#start()
	 */
	@Override
	public void start()
	{
		String query = generateUrl();
		// Must be set before the request is sent; onResponseReceived drops responses while the
		// request is inactive.
		setActive(true);
		HttpRequest.request(query, false, this);
	}
}
