/*
 * Performs an HTTP GET, or a HEAD when isHeadRequest is set, making up to maxRetries attempts with
 * a 100 ms pause after each failure. The target is the URL already set or, if none is set, the one
 * generateUrl builds; credentials found in global values at construction become a Basic
 * Authorization header. On HTTP 200 the stream is kept in in, the return code becomes 0 and
 * onResponseReceived consumes the stream; every other outcome ends in abort. run closes the stream
 * before returning, so listeners must read it inside the callback.
 */
package com.ixvatro.common.http;

import android.util.Base64;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpGetRequest extends HttpRequest {	
	protected InputStream in = null;
	/**
	 * Refreshed before connecting, again after the status arrives and again after the body stream
	 * opens.
	 */
	protected long lastServerContact = System.currentTimeMillis();
	/**
	 * Created lazily and never cleared, so headers from an earlier attempt stay unless a later
	 * reply repeats the key.
	 */
	protected Map<String,String> connectionHeaders = null;
	protected String permanentAdditionalParameterString = null;
	protected String basicAuthUser = null;
	protected String basicAuthPassword = null;
	
	public HttpGetRequest() {
		super();
		
		initBasicAuthentication();
	}

	public HttpGetRequest(String url, IHttpListener httpListener) {
		super();
		
		setUrl(url);
		setHttpListener(httpListener);
		
		initBasicAuthentication();
	}

	public HttpGetRequest(HashMap<String, String> additionalParameters) {
		super();		
		
		if (additionalParameters != null)
			setAdditionalParameters(additionalParameters);
		
		initBasicAuthentication();
	}

	/**
	 * Sets credentials only when both global values exist; otherwise run sends no Authorization
	 * header.
	 */
	protected void initBasicAuthentication() {
		if (GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationUsername") &&
				GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationPassword")) 
		{
			setBasicAuthUser((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationUsername"));
			setBasicAuthPassword((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationPassword"));
		}
	}
	
	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}
	
	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	@Override
	public String getConnectionHeader(String key) {
		if (connectionHeaders != null && connectionHeaders.containsKey(key)) {
			return connectionHeaders.get(key);
		}
		
		return super.getConnectionHeader(key);
	}
	
	@Override
	public InputStream getInputStream() {
		return in;
	}
	
	public long getLastServerContact() {
		return lastServerContact;
	}

	protected String getLogTag() {
		return isHeadRequest ? "HTTP_HEAD" : "HTTP_GET";
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}

	public String getPermanentAdditionalParameterString() {
		return permanentAdditionalParameterString;
	}
		
	@Override
	public void run() {
		boolean success = false;
		setActive(true);
		
		if (GlobalDataManager.getInstance().isNetworkAvailable()) {
			int repetitions = 0;
			
			// With maxRetries at 0 no attempt runs, and abort reports the initial return code of
			// -1.
			while (!success && repetitions < maxRetries) {
				try {
					if (getUrl() == null) {
						// Without a base URL generateUrl throws; the generic catch below turns
						// that into ERROR_INTERNAL_CLIENT_ERROR on every attempt.
						setUrl(generateUrl());
					}
										
					// Only spaces are escaped, e.g. "/a b" becomes "/a%20b".
					URL url = new URL(getUrl().replace(" ", "%20"));
					MDVLogger.d(getLogTag(), url.toString());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								
					if (isHeadRequest) {
						conn.setRequestMethod ("HEAD");
					}
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					if (additionalHeaderFields != null) {
						for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
						    conn.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					
					if (basicAuthUser != null && basicAuthPassword != null) {
						conn.setRequestProperty("Authorization", "Basic " + 
								Base64.encodeToString((basicAuthUser + ":" + basicAuthPassword).getBytes("UTF-8"), Base64.NO_WRAP));
					}
					
					lastServerContact = System.currentTimeMillis();
					
					// get response headers
					if (connectionHeaders == null) {
						connectionHeaders = new HashMap<String, String>();
					}
					// Reading the header fields makes the connection connect, so the timeout and
					// request properties must be set before this point.
					if (conn.getHeaderFields() != null) {
						for (String key : conn.getHeaderFields().keySet() ){
							connectionHeaders.put(key, conn.getHeaderField(key));
						}
					}
	
					setReturnCode(conn.getResponseCode());
					lastServerContact = System.currentTimeMillis();
					
					MDVLogger.d(getLogTag(), "Response code: " + getReturnCode());
					
					// Only 200 counts as success; a 204 or 3xx reply also leads to another
					// attempt.
					if (getReturnCode() == 200) {	
						in = conn.getInputStream();
						lastServerContact = System.currentTimeMillis();
						success = true;
					} else {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) { }
						}
						in = conn.getErrorStream();
						if (in == null) {
							// Without an error body the connection is released right away.
							conn.disconnect();
						}
					}
	
				} catch (MalformedURLException e) {
					setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				}
				// Timeout
				catch (SocketTimeoutException e) {
					setReturnCode(ERROR_TIMEOUT);
				}
				catch (SocketException e) {
					setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
					e.printStackTrace();
				}
				catch (UnknownHostException e) {
					// An unknown host is recorded as 400, which getError shows with the 4xx
					// messages.
					setReturnCode(400);
					e.printStackTrace();
				}
				catch (IOException e) {
					setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				}
							
				catch (Exception e) {
					setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				}
				
				repetitions++;
				
				// The pause also follows the last failure: with maxRetries 3 and every attempt
				// failing, there are 3 attempts and about 300 ms of sleep.
				if (!success) {
					// Wait a moment for the next retry
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {				
					}
				}
			}
		} else {
			setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
		}
		
		if (success) {
			setReturnCode(0);
						
			if (getHttpListener() != null) {
				try {
					getHttpListener().onResponseReceived(this);
				} catch (Throwable e) {
					e.printStackTrace();
					
					// A throwing listener also gets onAborted after onResponseReceived, with the
					// code left at ERROR_PARSING.
					setReturnCode(ERROR_PARSING);
					abort();
				}
			}
		} else {
			abort();
		}
		
		setActive(false);
		
		try {
			if (in != null)
				in.close();
		} catch (Exception e) { }
	}

	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	public void setBasicAuthUser(String basicAuthUser) {
		this.basicAuthUser = basicAuthUser;
	}
	
	public void setLastServerContact(long lastServerContact) {
		this.lastServerContact = lastServerContact;
	}
	
	/**
	 * Counts attempts, not extra retries.
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setPermanentAdditionalParameterString(String permanentAdditionalParameterString) {
		this.permanentAdditionalParameterString = permanentAdditionalParameterString;
	}

	/**
	 * Runs this instance on a new thread with the URL built from its parameters, so it turns
	 * inactive again when run ends. Without a base URL it throws on the caller's thread.
	 */
	public void start() {
		String url = generateUrl();
		// Marked active before the thread starts, so callers polling isActive see it at once.
		setActive(true);
		setUrl(url);
		new Thread(this).start();
	}
}
