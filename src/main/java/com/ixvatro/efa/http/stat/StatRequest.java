/*
 * Reports one leg of a trip to a statistics endpoint as an HTTP GET request. generateUrl reads the
 * endpoint and any extra parameters from the active profile's config, then builds a query from the
 * session and request IDs, the leg position, stop names and IDs, the line, the operator code and
 * three timestamps. start builds that URL and sends it with this object as the callback. After an
 * abort it resends up to three times while still active, rebuilding the URL each time. Content and
 * response callbacks are passed on to the listener.
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.Calendar;

public class StatRequest extends HttpGetRequest implements IHttpListener {

	private PartialTrip partialTrip;
	
	private String sessionId;
	
	private String requestId;
	
	private IHttpListener listener;
	
	private int pos;
	
	private int retries;
	
	public StatRequest(PartialTrip partialTrip, String sessionId, String requestId, int pos, IHttpListener listener){
		this.partialTrip = partialTrip;
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.pos = pos;
		this.listener = listener;
		
		// start sends the URL from generateUrl, which builds its own base from the profile config,
		// so this base is not part of that URL.
		setBaseUrl(BASE_URL);
	}
	
	@Override
	public String generateUrl() {
		ProfileManager manager = ProfileManager.getInstance(); 
		
		String key = manager.getActiveEfaKey();
		
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(key).StatRequest_BaseUrl;
		// If no statistics-specific URL is configured, the request goes to the profile's general
		// base URL.
		if(baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;
		
		// The slash is added only when missing, so a configured URL with or without it gives the
		// same result.
		if(!baseUrl.endsWith("/")) baseUrl = baseUrl+"/";
		baseUrl = baseUrl + "XML_STAT_REQUEST?";
		
		//command
		String url = baseUrl;
		url += "command=wStat&pool=ALLJPPAY";
		
		//seID
		url += "&seID=" + sessionId;
		
		//reqID
		url += "&reqID=" + requestId;
		
		//main parameters; legs with a means of transport of 96 or above get placeholder stop IDs
		url += "&clientID=ultraLite&clientIP=&elem=jpUnit&legPos="+pos+
			"&legFrom="+URLEncoder.encode(partialTrip.getOrigin().getName())+
			"&legFromID="+((partialTrip.getMot()<96)?partialTrip.getOrigin().getID():"99999997")+
			"&legTo="+URLEncoder.encode(partialTrip.getDestination().getName())+
			"&legToID="+((partialTrip.getMot()<96)?partialTrip.getDestination().getID():"99999998")+
			"&legTime=";
		// These parameters are always sent, even when empty.
		url += "&tripTime=";
		url+="&jpUnit=";
		
		// The line parameter is left out entirely when the line has no name.
		if(partialTrip.getLine().getName()!=null)
			url+="&line="+URLEncoder.encode(partialTrip.getLine().getName());

		String opCode=partialTrip.getGenericAttributes().get("operatorCode");
		// A missing operator code is sent as an empty opCode rather than being left out.
		if(opCode==null) opCode="";
		url+="&opCode="+opCode+"&opName=";
		url+="&divaCode=";
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(partialTrip.getDepartureStamp());
		
		// Packs the time into a number of the form yyyyMMddHHmmss in the device's default time
		// zone. MONTH is zero-based, hence the +1. For example, hour 9, minute 5 and second 7
		// contribute 90000 + 500 + 7 = 90507. Only the year term is long, and the largest int
		// term, 12*100000000, still fits in an int.
		long startTime = cal.get(Calendar.YEAR)*10000000000L
		+ (cal.get(Calendar.MONTH)+1)*100000000
		+ cal.get(Calendar.DAY_OF_MONTH)*1000000
		+ cal.get(Calendar.HOUR_OF_DAY)*10000
		+ cal.get(Calendar.MINUTE)*100
		+ cal.get(Calendar.SECOND);
		
		
		url+="&startTime="+startTime;
		
		// The same calendar is reused, and each setTimeInMillis fully replaces the earlier time.
		cal.setTimeInMillis(partialTrip.getArrivalStamp());
		long endTime = cal.get(Calendar.YEAR)*10000000000L
		+ (cal.get(Calendar.MONTH)+1)*100000000
		+ cal.get(Calendar.DAY_OF_MONTH)*1000000
		+ cal.get(Calendar.HOUR_OF_DAY)*10000
		+ cal.get(Calendar.MINUTE)*100
		+ cal.get(Calendar.SECOND);
		
		url+="&endTime="+endTime;
		
		url+="&userName=";
		
		cal.setTimeInMillis(DateTimeHelper.now());
		long cTime = cal.get(Calendar.YEAR)*10000000000L
		+ (cal.get(Calendar.MONTH)+1)*100000000
		+ cal.get(Calendar.DAY_OF_MONTH)*1000000
		+ cal.get(Calendar.HOUR_OF_DAY)*10000
		+ cal.get(Calendar.MINUTE)*100
		+ cal.get(Calendar.SECOND);
		
		url+="&cTime="+cTime;
		
		String params = AppConfig.getInstance().EfaConfigs.get(key).StatRequest_AdditionalParameters;
	
		// The extra parameters are appended exactly as configured, with no separator added.
		if(params!=null)
			url+=params;
		
		return url;
	}

	public void start(String url) {
		// The active flag must be set before sending, because onAborted retries only while it is
		// set.
		setActive(true);
		request(url,false,this);
	}

	@Override
	public void start() {
		start(this.generateUrl());
	}

	@Override
	public void onAborted(HttpRequest request) {
		// retries counts resends, so with a limit of 3 one request can be sent at most four times.
		// onRetry receives the zero-based attempt index (0, 1, 2) and the limit of 3.
		if(isActive() && retries < 3){
			retries++;

			String url = generateUrl();
			setActive(true);
			request(url,false,this);
			if(listener instanceof IHttpStateListener){
				((IHttpStateListener)listener).onRetry(request,retries-1,3);
			}
		}else {
			// After retries run out or the request is inactive, the failed inner request's return
			// code is copied, and the listener receives this StatRequest.
			setReturnCode(request.getReturnCode());
			if(listener!=null) listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// The inner request is passed on, not this object.
		listener.onContentUpdate(request);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		listener.onResponseReceived(request);
	}
	
}
