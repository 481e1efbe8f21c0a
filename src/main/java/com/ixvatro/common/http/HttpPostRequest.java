package com.ixvatro.common.http;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpPostRequest extends HttpRequest {
	private static final String LOG_TAG = "HTTP_POST";

	protected InputStream in = null;
	protected long lastServerContact = System.currentTimeMillis();
	protected Map<String,String> connectionHeaders = null;
	protected byte[] requestBody = null;
	protected String contentType = null;

	/**
	 * Uses no extra headers and the default of 3 attempts.
	 */
	public static void request(String url, byte[] contentData, String contentType, IHttpListener httpListener) {
		request(url, null, contentData, contentType, httpListener);
	}

	public static void request(String url, HashMap<String,String> additionalHeaderFields, byte[] contentData, String contentType, IHttpListener httpListener) {
		HttpPostRequest req;
		
		// The prefix check is case sensitive, and a null url throws on the caller's thread.
		if (url.startsWith("https://")) {
			req = new HttpsPostRequest();
		} else {
			req = new HttpPostRequest();
		}
		
		req.setUrl(url);
		// The header map is kept by reference, not copied.
		req.additionalHeaderFields = additionalHeaderFields;
		req.requestBody = contentData;
		req.contentType = contentType;
		req.setHttpListener(httpListener);

		(new Thread(req)).start();
	}
	
	public static void request(String url, HashMap<String,String> additionalHeaderFields, byte[] contentData, String contentType, int maxRetries, IHttpListener httpListener) {
		HttpPostRequest req;
		
		if (url.startsWith("https://")) {
			req = new HttpsPostRequest();
		} else {
			req = new HttpPostRequest();
		}

		req.setUrl(url);
		req.additionalHeaderFields = additionalHeaderFields;
		req.requestBody = contentData;
		req.contentType = contentType;
		req.maxRetries = maxRetries;
		req.setHttpListener(httpListener);

		(new Thread(req)).start();
	}
	
	public HttpPostRequest() {
		super();
	}

	public HttpPostRequest(String url, String requestBody, IHttpListener httpListener) {
		super();
		
		setUrl(url);
		// Encoded with the platform default charset; a null body throws here.
		this.requestBody = requestBody.getBytes();
		setHttpListener(httpListener);
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}
	
	@Override
	public void run() {
		boolean success = false;
		setActive(true);
		
		if (GlobalDataManager.getInstance().isNetworkAvailable()) {
			int repetitions = 0;
			
			while (!success && repetitions < maxRetries) {
				try {
					MDVLogger.d(LOG_TAG, getUrl());
                    // A null URL fails the attempt with ERROR_INTERNAL_CLIENT_ERROR through one of
                    // the catches below.
                    HttpURLConnection conn = (HttpURLConnection) new URL(getUrl()).openConnection();
					
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// The default is stored in the field, so later attempts and callers see
					// application/json.
					if (contentType == null)
						contentType = "application/json";
					conn.setRequestProperty("Content-Type", contentType);
					
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					if (additionalHeaderFields != null) {
						for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
							conn.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					
					lastServerContact = System.currentTimeMillis();
					
					OutputStream os = null;
					// written lets the finally block tell success from failure: after a failed
					// write it closes the stream and disconnects, and the exception still reaches
					// the catches below.
					boolean written = false;
					try {
						os = conn.getOutputStream();
						// A null requestBody throws here and ends the attempt as
						// ERROR_INTERNAL_CLIENT_ERROR.
						os.write(requestBody);
						os.flush();
						os.close();
						written = true;
					} finally {
						if (!written) {
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) { }
							}
							conn.disconnect();
						}
					}
					
					// get response headers
					if (connectionHeaders == null) {
						// Created lazily and never cleared, so headers from earlier attempts
						// persist.
						connectionHeaders = new HashMap<String, String>();
					}
					if (conn.getHeaderFields() != null) {
						for (String key : conn.getHeaderFields().keySet() ){
							connectionHeaders.put(key, conn.getHeaderField(key));
						}
					}

					setReturnCode(conn.getResponseCode());
					lastServerContact = System.currentTimeMillis();

					MDVLogger.d(LOG_TAG, "Response code: " + getReturnCode());

					// Only 200 counts as success; any other status retries until maxRetries is
					// spent.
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
				
				// Wait a moment for the next retry
				if (!success) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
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

					// A throwing listener also gets onAborted, with the code left at
					// ERROR_PARSING.
					setReturnCode(ERROR_PARSING);
					abort();
				}
			}
		} else {
			abort();
		}
		
		setActive(false);
		
		try {
			// Closed after the callback, so the body must be read inside onResponseReceived.
			if (in != null)
				in.close();
		} catch (Exception e) {}
	}

	/**
	 * Unlike the GET version, isActive turns true only once the new thread enters run.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.start();
	}
}
