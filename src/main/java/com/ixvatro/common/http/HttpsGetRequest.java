/*
 * Fetches a URL over HTTPS, retrying up to maxRetries times until the server answers 200. Each
 * attempt opens a fresh connection. It may pin trust to certificates bundled under the "cert"
 * assets folder, and it adds extra headers and an optional Basic Authorization header. It caches
 * the response headers and keeps the stream as `in`. On success the return code becomes 0 and the
 * listener is called while the stream is still open; on failure the request is aborted, and the
 * stream and connection are closed last.
 */
package com.ixvatro.common.http;

import android.content.res.AssetManager;
import android.util.Base64;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Performs a GET request over HTTPS.
 * 
 * No caching.
 */
public class HttpsGetRequest extends HttpGetRequest {

	public HttpsGetRequest() {
		initBasicAuthentication();
	}

	public HttpsGetRequest(HashMap<String, String> additionalParams) {
		if (additionalParams != null)
			setAdditionalParameters(additionalParams);
		initBasicAuthentication();
	}

	public HttpsGetRequest(String url, IHttpListener httpListener) {
		setUrl(url);
		setHttpListener(httpListener);
		initBasicAuthentication();
	}

	/**
	 * Returns the value of a header field of the last response.
	 */
	public String getConnectionHeader(String headerField) {
		// Headers cached by run take precedence; unknown fields fall back to the superclass
		// lookup.
		if (connectionHeaders != null
				&& connectionHeaders.containsKey(headerField)) {
			return connectionHeaders.get(headerField);
		}
		return super.getConnectionHeader(headerField);
	}

	public void run() {
		setActive(true);
		HttpsURLConnection httpConnection = null;
		boolean success = false;
		// With no network no attempt is made: the code is set to -2 and the request is aborted
		// below.
		if (!GlobalDataManager.getInstance().isNetworkAvailable()) {
			setReturnCode(-2);
		} else {
			int maxAttempts = maxRetries;
			int currentAttempt = 0;
			// If maxRetries is 0 or less, the loop never runs and the request fails. A non-200
			// answer counts as a failed attempt, so it is retried too.
			while (!success && currentAttempt < maxAttempts) {
				try {
					// create connection
					if (getUrl() == null)
						setUrl(generateUrl());
					MDVLogger.d(getLogTag(), getUrl());
					URL url = new URL(getUrl());
					// Before reconnecting, the stream and connection from the previous failed
					// attempt are closed, so at most one stays open.
					if (httpConnection != null) {
						try {
							if (in != null)
								in.close();
						} catch (IOException e) {
						}
						in = null;
						httpConnection.disconnect();
					}
					httpConnection = (HttpsURLConnection) url.openConnection();
					if (this.isHeadRequest) {
						httpConnection.setRequestMethod("HEAD");
					}

					/* trust only the certificates bundled in the assets */
					if (AppConfig.getInstance().Https_AllowOnlyTrustedCertificates) {
						try {
							// Pinning takes effect only if the "cert" folder lists at least one
							// file; otherwise the platform's default trust store applies.
							AssetManager assetManager = ContextProvider.getInstance().getContext().getAssets();

							String[] certList = assetManager.list("cert");
							if (certList.length > 0) {
								TrustManagerFactory trustManagerFactory = TrustManagerFactory
										.getInstance(TrustManagerFactory.getDefaultAlgorithm());

								KeyStore keyStore = KeyStore.getInstance(KeyStore
										.getDefaultType());
								keyStore.load(null);

								for (String cert : certList) {
									try {
										CertificateFactory cf = CertificateFactory
												.getInstance("X.509");

										InputStream caInput = assetManager.open("cert"
												+ "/" + cert);
										X509Certificate ca;

										try {
											ca = (X509Certificate) cf
													.generateCertificate(caInput);
										} finally {
											caInput.close();
										}

										// Each certificate is stored under its file name. A file
										// that fails to parse is logged and skipped, so if none
										// parse the store is empty and no server certificate is
										// accepted.
										keyStore.setCertificateEntry(cert, ca);

									} catch (CertificateException e) {
										MDVLogger.w(getLogTag(),
												"Certificate problem", e);
									} catch (Exception e) {
										MDVLogger.w(getLogTag(),
												"Certificate problem", e);
									}
								}

								trustManagerFactory
										.init(keyStore);
								SSLContext context = SSLContext
										.getInstance("TLS");
								context.init(null, trustManagerFactory
										.getTrustManagers(), null);
								httpConnection.setSSLSocketFactory(context
										.getSocketFactory());
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrowing sends any setup failure to the outer handlers, where it
							// becomes return code -99 for this attempt.
							throw e;
						}
					}

					httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					if (this.additionalHeaderFields != null) {
						for (Map.Entry<String, String> s : additionalHeaderFields
								.entrySet()) {
							httpConnection.setRequestProperty(s.getKey(), s
									.getValue());
						}
					}

					if (basicAuthUser != null && basicAuthPassword != null) {
						// For example, user "a" and password "b" encode "a:b" to "YTpi". NO_WRAP
						// keeps a line break out of the header value.
						String basicAuth = "Basic "
								+ Base64.encodeToString((basicAuthUser + ":" + basicAuthPassword).getBytes("UTF-8"),
										Base64.NO_WRAP);
						httpConnection.setRequestProperty("Authorization",
								basicAuth);
					}

					lastServerContact = System.currentTimeMillis();

					// get header fields
					if (connectionHeaders == null)
						connectionHeaders = new HashMap<String, String>();
					// getHeaderFields sends the request and waits for the response. The cache is
					// never cleared, so headers from earlier attempts stay unless overwritten.
					if (httpConnection.getHeaderFields() != null) {
						for (String s : httpConnection.getHeaderFields()
								.keySet()) {
							connectionHeaders.put(s, httpConnection
									.getHeaderField(s));
						}
					}
					// check HTTP response code
					setReturnCode(httpConnection.getResponseCode());
					lastServerContact = System.currentTimeMillis();
					MDVLogger.d(getLogTag(), "Response code: " + getReturnCode());
					// if 200 set success to true.
					if (getReturnCode() == HttpsURLConnection.HTTP_OK) {
						in = httpConnection.getInputStream();
						lastServerContact = System.currentTimeMillis();
						success = true;
					} else {
						in = httpConnection.getErrorStream();
					}

				} catch (MalformedURLException e) {
					// Failure codes: -99 for a bad URL, general I/O or any other error, -3 for a
					// timeout, -2 for socket errors and 400 for an unknown host.
					// MalformedURLException and UnknownHostException must be caught before
					// IOException, which they extend.
					setReturnCode(-99);
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					setReturnCode(-3);
				} catch (SocketException e1) {
					setReturnCode(-2);
					e1.printStackTrace();
				} catch (UnknownHostException e1) {
					setReturnCode(400);
					e1.printStackTrace();
				} catch (IOException e) {
					setReturnCode(-99);
					e.printStackTrace();
				} catch (Exception e) {
					setReturnCode(-99);
					e.printStackTrace();
				}
					
				currentAttempt++;
				if (!success) {
					try {
						// The 100 ms pause also follows the final failed attempt.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		}
		if (success) {
			// On success the return code 200 is replaced by 0. If the listener throws, the code
			// becomes -4 and the request is aborted.
			setReturnCode(0);

			if (getHttpListener() != null) {
				try {
					getHttpListener().onResponseReceived(this);
				} catch (Throwable t) {
					t.printStackTrace();
					setReturnCode(-4);
					this.abort();
				}
			}
		} else {
			this.abort();
		}
		setActive(false);

		// The stream is closed only after the listener has returned, so the listener can read `in`
		// during the callback.
		try {
			if (in != null)
				in.close();
			if (httpConnection != null)
				httpConnection.disconnect();
		} catch (Exception e) {

		}
	}

	@Override
	public void start() {
		// This instance's run is not called here. The generated URL and the listener are passed to
		// HttpRequest.request, and the instance is only marked active.
		String fullUrl = generateUrl();
		setActive(true);
		// let the Requestmanager handle all the threading
		HttpRequest.request(fullUrl, false, getHttpListener());
	}
}
