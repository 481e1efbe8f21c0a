package com.ixvatro.common.http;

import android.content.res.AssetManager;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Posts the request body over HTTPS on a background thread, retrying until a 200 arrives or
 * maxRetries attempts are used up; the outcome is reported through return codes and the listener.
 */
public class HttpsPostRequest extends HttpPostRequest {

	private static final String LOG_TAG = "HTTPS_POST";
	
	@Override
	public void start() {
		// Each start() runs run() on a new thread.
		new Thread(this).start();
	}
	
	
	@Override
	public void run() {
		boolean success = false;
		setActive(true);
		
		//NO NETWORK CONNECTIVITY, MAYBE WIRELESS IS OFF?
		if (!GlobalDataManager.getInstance().isNetworkAvailable()){
			// -2 covers both "no network" and a socket error, so callers cannot tell them apart.
			success = false;
			setReturnCode(-2);
		}else{
			
			//TRY TO DO THE REQUEST AS OFTEN AS MAXRETRIES ALLOWS
			for (int x=0;  (success==false) && (x<maxRetries) ; x++) {
				
				// Any non-200 response counts as a failure and is retried after 100 ms, so only
				// the last attempt's stream is kept in in.
				HttpsURLConnection connection = null;
				try {
					MDVLogger.d(LOG_TAG,getUrl());
					connection = (HttpsURLConnection) new URL(getUrl()).openConnection();
					connection.setRequestMethod("POST");
					
					// The default is written back to the field, so later attempts keep it.
					if (contentType == null) contentType = "application/json";
					
					connection.setRequestProperty("Content-Type", contentType);
				
					
					//if the config wants only trusted certs set, do it
					if (AppConfig.getInstance().Https_AllowOnlyTrustedCertificates){
						try {
							String path = "cert"; 
							AssetManager assets = ContextProvider.getInstance().getContext().getAssets();
							
							//GET A LIST OF ALL CERTIFICATES
							String[] certificateNames =  assets.list(path);
							//IF THERE ARE ANY CERTIFICATES
							if (certificateNames.length > 0){
								// Create a TrustManager that trusts the CAs our app knows
								String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
								TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
								KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
								// load(null) creates an empty store, so only the certificates
								// under assets/cert are trusted; each is stored under its file
								// name.
								keyStore.load(null);
								
								for (String name : certificateNames) {
									try {
										CertificateFactory cf = CertificateFactory.getInstance("X.509");
										InputStream certStream = assets.open(path+"/"+name);
										X509Certificate t_ca;
										try {
											t_ca = (X509Certificate) cf.generateCertificate(certStream);
										} finally {
											certStream.close();
										}
										keyStore.setCertificateEntry(name, t_ca);
									}catch (CertificateException cex){
										MDVLogger.w(LOG_TAG, "Certificate problem", cex);
									}catch (Exception ex){
										MDVLogger.w(LOG_TAG, "Certificate problem", ex);
									}
								}
								tmf.init(keyStore);
								SSLContext context = SSLContext.getInstance("TLS");
								context.init(null, tmf.getTrustManagers(), null);
								connection.setSSLSocketFactory(context.getSocketFactory());
							}
						}catch (Exception ex){
							// If the store cannot be built, this attempt fails instead of going
							// out with the default socket factory.
							ex.printStackTrace();
							throw ex;
						}
					}
					
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					
					//IF THERE ARE ANY ADDITIONAL HEADERS, WRITE THEM INTO THE REQUEST
					if (additionalHeaderFields!=null){						
						for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
							connection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					
					//START TIMEMEASURING TO CHECK THE TIMEOUT
					lastServerContact = System.currentTimeMillis();
					if (requestBody!=null) connection.setDoOutput(true);
					
					if (requestBody!=null) {
						OutputStream os = connection.getOutputStream();
						os.write(requestBody);
						
						//FLUSH THE OUTPUTSTREAM
						os.flush();
						os.close();
					}
					//TAKE THE INCOMING RESPONSE HEADERS
					
					if (connectionHeaders==null) connectionHeaders = new HashMap<String, String>();
					if (connection.getHeaderFields()!=null){
						for (String key : connection.getHeaderFields().keySet()){
							// getHeaderField returns only the last value of a repeated header; the
							// status line arrives under a null key.
							connectionHeaders.put(key, connection.getHeaderField(key));
						}
					}
					
					//READ THE RESPONSECODE
					setReturnCode(connection.getResponseCode());
					lastServerContact = System.currentTimeMillis();
					MDVLogger.d(LOG_TAG, "Response code: " + getReturnCode());
					try { if (in!=null) in.close(); } catch (Exception ex) { }
					//WHEN EVERYTHINGS FINE, DO SOMETHING WITH THE RESPONSE
					if (getReturnCode()==200){
						in = connection.getInputStream();
						
						lastServerContact = System.currentTimeMillis();
						success = true;
						
					}else{
						in = connection.getErrorStream();
					}
					
				}catch (MalformedURLException e1) {
					success = false;
					setReturnCode(-99);
					e1.printStackTrace();
				}catch (SocketTimeoutException te){
					success = false;
					setReturnCode(-3);
				}catch (SocketException se){
					success = false;
					setReturnCode(-2);
					se.printStackTrace();
					//NETWORK ERROR
				}catch (UnknownHostException ue){
					success = false;
					// An unresolvable host is reported as 400, not as a negative code.
					setReturnCode(400);
					ue.printStackTrace();
					//cant resolve hostname
				}catch (IOException e) {
					success = false;
					setReturnCode(-99);
					e.printStackTrace();
				}catch (Exception e) {
					success = false;
					setReturnCode(-99);
					e.printStackTrace();
				}
				
				//WAIT SOME TIME FOR RETRY
				if (success==false) try { Thread.sleep(100); } catch (InterruptedException e) { }
				
			}
		}
		
		// A 200 is reported to callers as 0.
		if (success==true){
			//WHEN THE LISTENER IS SET, INVOKE THE CALLBACK METHOD OF THE LISTENER
			setReturnCode(0);
			if (getHttpListener()!=null) {
				try{
					getHttpListener().onResponseReceived(this);
				}catch (Throwable e){
					e.printStackTrace();
					// -4 marks a listener that threw during the callback.
					setReturnCode(-4);
					abort();
				}
			}
			
		}else{
			abort();
		}
		
		setActive(false);
		// The response stream is closed after the callback returns, so the listener must read it
		// there.
		try { if (in!=null) in.close();}catch (Exception ex){}
	}

}
