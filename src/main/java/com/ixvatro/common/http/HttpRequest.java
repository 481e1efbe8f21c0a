/*
 * Holds the state shared by the GET and POST requests: the URL or a base URL with query
 * parameters, extra headers, the listener, the attempt limit, the return code and the active flag;
 * subclasses do the network work in run. The static request factories build a GET request, fill
 * its fields and start it on a new plain Thread, returning it in the URL overloads. Return codes
 * are HTTP statuses while running, 0 on success and the negative ERROR_ constants for client-side
 * failures, and getError turns them into localized messages. Static helpers parse XML bodies and
 * read whole streams into byte arrays.
 */
package com.ixvatro.common.http;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class HttpRequest extends PriorityRunnable {
	/**
	 * Connect timeout in milliseconds, read when each attempt opens a connection, so a change
	 * applies to later attempts.
	 */
	public static int CONNECTION_TIMEOUT = 30000;

	/**
	 * Only used as the fallback of getBaseUrl; generateUrl reads the instance field.
	 */
	public static String BASE_URL;
	
	/**
	 * Negative so they cannot be confused with HTTP statuses, which run also stores in the return
	 * code.
	 */
	public final static int ERROR_INTERNAL_CLIENT_ERROR = -99;
	public final static int ERROR_NO_NETWORK_AVAILABLE = -2;
	public final static int ERROR_TIMEOUT = -3;	
	public final static int ERROR_PARSING = -4;	
	public final static int ERROR_EXCEPTION = -5;
	
	public final static int ERROR_HTTP_300 = -300;
	public final static int ERROR_HTTP_400 = -400;
	public final static int ERROR_HTTP_500 = -500;

	/**
	 * Shared by all instances; addAndGet makes IDs unique across threads, and the first one is 1.
	 */
	public static AtomicLong globalRequestID = new AtomicLong();
	public static String URL_CHARSET_NAME = "ISO_8859_1";
	/**
	 * Default encoding of the parseXmlResponse overloads that take no encoding.
	 */
	public static Xml.Encoding XML_ENCODING = Xml.Encoding.ISO_8859_1;
	
	protected final static int MAX_RUNNING_REQUESTS = 3;
	
	private AppConfig.EfaConfig efa = null;
	protected HashMap<String,String> additionalHeaderFields = null;
	/**
	 * Starts empty rather than null, but the setter accepts null, which
	 * generateAdditionalParameterString treats as no parameters.
	 */
	private HashMap<String,String> additionalParameters = new HashMap<String,String>();
	private String baseUrl = null;
	private IHttpListener httpListener = null;			
	private boolean isActive = false;
	protected boolean isHeadRequest = false;
	private LiveUpdateListener liveListener = null;
	/**
	 * Number of attempts, not extra retries; at 0, run makes none.
	 */
	protected int maxRetries = 3;
	private Object tag;
	protected long requestID = 0;
	protected boolean requiresEFASession = false;
	/**
	 * Stays -1 until run records a status or an error.
	 */
	private int returnCode = -1;
	private String url = null;

	/**
	 * Parse errors are printed, not thrown, so the handler may hold partial results when this
	 * returns.
	 */
	public static void parseXmlResponse(byte[] data, ContentHandler contentHandler) {
		try {
			android.util.Xml.parse(new ByteArrayInputStream(data), 
					HttpRequest.XML_ENCODING, 
							contentHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void parseXmlResponse(byte[] data, Xml.Encoding encoding, ContentHandler contentHandler) {
		try {
			Xml.parse(new ByteArrayInputStream(data), 
					encoding, 
							contentHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void parseXmlResponse(InputStream in, ContentHandler contentHandler) {
		try {
			android.util.Xml.parse(in, 
					HttpRequest.XML_ENCODING, 
							contentHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads in 512-byte chunks until read returns -1, into a buffer that starts at 40 KB and grows
	 * as needed; an empty stream gives an empty array, an IOException gives null, and the stream
	 * is not closed.
	 */
	public static byte[] readStreamToArray(InputStream in) {
		byte[] buffer = new byte[512];
				
		ByteArrayBuffer out = new ByteArrayBuffer(1024 * 40);
		int length = 0;
		
		try {
			while (length >= 0) {
				length = in.read(buffer);
				
				if (length > 0) {
					out.append(buffer, 0, length);
				}
			}
			
			Log.v("HTTP", "Successfully read " + out.length() + " bytes.");
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		return out.toByteArray();
	}

	public static void request(HashMap<String,String> additionalParameters, boolean isHeadRequest, IHttpListener httpListener) {
		// With no URL set, run builds it from these parameters through generateUrl.
		HttpRequest req = new HttpGetRequest(additionalParameters);
		req.httpListener = httpListener;
		// HEAD requests share the GET path; only the request method differs.
		req.isHeadRequest = isHeadRequest;
		Thread t = new Thread(req);
		t.start();
	}
	
	public static void request(HashMap<String,String> additionalParameters, boolean isHeadRequest, int maxRetries, IHttpListener httpListener) {
		HttpRequest req = new HttpGetRequest(additionalParameters);
		req.httpListener = httpListener;
		req.maxRetries = maxRetries;
		req.isHeadRequest = isHeadRequest;
		Thread t = new Thread(req);
		t.start();
	}
	
	public static HttpRequest request(String url, HashMap<String,String> additionalHeaderFields, boolean isHeadRequest, IHttpListener httpListener) {
		HttpRequest req = new HttpGetRequest();
		req.url = url;
		req.additionalHeaderFields = additionalHeaderFields;
		req.httpListener = httpListener;
		req.isHeadRequest = isHeadRequest;
		Thread t = new Thread(req);
		t.start();
		
		return req;
	}
	
	public static HttpRequest request(String url, HashMap<String,String> additionalHeaderFields, boolean isHeadRequest, int maxRetries, IHttpListener httpListener) {
		HttpRequest req;
		
		if (url.startsWith("https://")) {
			req = new HttpsGetRequest(null);
		} else {
			req = new HttpGetRequest();
		}

		req.url = url;
		req.maxRetries = maxRetries;
		req.additionalHeaderFields = additionalHeaderFields;
		req.httpListener = httpListener;
		req.isHeadRequest = isHeadRequest;
		Thread t = new Thread(req);
		t.start();
		
		return req;
	}
	
	public static HttpRequest request(String url, IHttpListener httpListener) {
		return request(url, null, false, httpListener);
	}
	
	public static HttpRequest request(String url, boolean isHeadRequest, IHttpListener httpListener) {
		return request(url, null, isHeadRequest, httpListener);
	}
	
	public static HttpRequest request(String url, boolean isHeadRequest, int maxRetries, IHttpListener httpListener) {
		return request(url, null, isHeadRequest, maxRetries, httpListener);
	}
	
	public HttpRequest() {
		requestID = globalRequestID.addAndGet(1);
	}
	
	/**
	 * Clears the active flag itself, so a listener checking isActive in onAborted sees false.
	 */
	public void abort() {
		isActive = false;
		Log.d("HTTP", "Aborted with code " + getReturnCode() + ": " + getUrl());
		
		if (httpListener != null)
			httpListener.onAborted(this);
	}
	
    public void addHeader(String key, String value) {
        // The map is created on first use; when a factory passed in a map, new headers go into the
        // caller's map.
        if (additionalHeaderFields == null)
            additionalHeaderFields = new HashMap<String, String>();

        additionalHeaderFields.put(key, value);
    }

    /**
     * Joins name=value pairs with "&" in HashMap order, without URL encoding; a null value gives
     * "name=null". useProxFootSearch is dropped when the config flag is set. When bikeTakeAlong is
     * "true" or "1", each missing trIT...MOTvalue102 is added with the profile value
     * trITMOTvalue100 (default 15), e.g. "&trITArrMOTvalue102=15".
     */
    protected String generateAdditionalParameterString() {
		String requestString = "";
		
		if (additionalParameters != null) {
			Iterator<String> it = additionalParameters.keySet().iterator();
			
			while (it.hasNext()) {
				String paramName = it.next();
				
				if (!AppConfig.getInstance().TripCalculation_RemoveUseProxFootSearchParameter || 
						!paramName.equals("useProxFootSearch")) {		
					if (requestString.length() > 0)
						requestString += "&";
					
					requestString += paramName + "=" + additionalParameters.get(paramName);
					
					if (paramName.equals("bikeTakeAlong") && 
							("true".equals(additionalParameters.get(paramName)) || "1".equals(additionalParameters.get(paramName)))) {
						int value = ProfileManager.getInstance().getCurrentEfaPrefs().getInt("trITMOTvalue100", 15);

						// Parameters the caller set explicitly keep their own value instead of the
						// profile default.
						if (!additionalParameters.containsKey("trITArrMOTvalue102"))
							requestString += "&trITArrMOTvalue102=" + String.valueOf(value);
						
						if (!additionalParameters.containsKey("trITDepMOTvalue102"))
							requestString += "&trITDepMOTvalue102=" + String.valueOf(value);
					}
				}
			}
		}
		
		return requestString;
	}
	
	public String generateUrl() {
		if (baseUrl != null) {
			String result = baseUrl;
			
			if (!result.endsWith("/"))
				result += "/";
			
			result += generateAdditionalParameterString();
			
			return result;
		} else {
			// Thrown on the caller's thread when called from start, and caught inside run when run
			// builds the URL.
			throw new IllegalArgumentException("No base url set for HTTP request!");
		}
	}
	
	public String getConnectionHeader(String key) {
		return null;
	}
	
	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public String getAdditionalParametersAsString() {
		return generateAdditionalParameterString();
	}

	public String getBaseUrl() {
		// generateUrl ignores this fallback and throws when the field is null.
		return (baseUrl != null) ? baseUrl : BASE_URL;
	}

	public AppConfig.EfaConfig getEfa() {
		return efa;
	}
	
	public MDVHttpRequestError getError(int returnCode) {
    	// Timeouts are reported like 4xx client errors
    	String errCode = "";
    	String errDescription = "";
    	Resources res = ContextProvider.getInstance().getContext().getResources();
    	
    	// Examples: 404 and ERROR_TIMEOUT give the 4xx texts and 503 gives the 5xx texts, while
    	// 301, 0, ERROR_PARSING and ERROR_INTERNAL_CLIENT_ERROR fall to the generic texts.
    	if (returnCode == ERROR_NO_NETWORK_AVAILABLE) {
    		errCode =  res.getString(R.string.error_no_connection_to_server_header);
			errDescription = res.getString(R.string.error_no_connection_to_server_description);
    	} else if (returnCode == ERROR_TIMEOUT || (returnCode >= 400 && returnCode < 500)) {
    		errCode =  res.getString(R.string.error_http4xx_header);
			errDescription = res.getString(R.string.error_http4xx_description);
		} else if (returnCode >= 500) {
			errCode =  res.getString(R.string.error_http5xx_header);
			errDescription = res.getString(R.string.error_http5xx_description);
		} else {
			errCode =  res.getString(R.string.error_http0_header);
			errDescription = res.getString(R.string.error_http0_description);
		}
    	
		return new MDVHttpRequestError(errCode, errDescription);
	}

	public IHttpListener getHttpListener() {
		return httpListener;
	}
	
	public abstract InputStream getInputStream();
	
	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}
	
	public long getRequestID() {
		return requestID;
	}

	public String getResponseAsString() throws IOException {
		// Uses UTF-8 by default, unlike the ISO-8859-1 default used for XML parsing.
		return getResponseAsString("UTF-8");
	}
	
	/**
	 * Reads the whole stream and closes it in finally, so a response can be read only once; the
	 * subclasses close it after onResponseReceived, so call this inside that callback. With no
	 * stream it returns an empty string.
	 */
	public String getResponseAsString(String charset) throws IOException {
		InputStream in = getInputStream();
		
		if (in != null) {
			Writer writer = new StringWriter();
		
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(in, charset));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return writer.toString();
		}
		return "";
	}
	
	public int getReturnCode() {
		return returnCode;
	}

	public Object getTag() {
		return tag;
	}
	
	protected String getUrl() {
		// Null until set; the GET request fills it from generateUrl when run finds it null.
		return url;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public boolean isRequiresEFASession() {
		return requiresEFASession;
	}

	/**
	 * abort and the end of run also clear this flag.
	 */
	public void setActive(boolean active) {
		this.isActive = active;
	}
	
	/**
	 * Stored by reference, so later changes to the caller's map show up in generated URLs.
	 */
	public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setEfa(AppConfig.EfaConfig efa) {
		this.efa = efa;
	}

	public void setHttpListener(IHttpListener httpListener) {
		this.httpListener = httpListener;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}
	
	public void setRequiresEFASession(boolean requiresEFASession) {
		this.requiresEFASession = requiresEFASession;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	protected void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Both subclasses carry out the whole request synchronously here; the factories call it
	 * through a new Thread.
	 */
	@Override
	public abstract void run();
}
