/*
 * Fetches the list of available tickets with an HTTP GET to the configured mobile ticketing URL,
 * optionally with a kvpid key. The base class's retries are turned off, so a failure is reported
 * to the listener at once as an abort. On success the raw body is stored and the listener receives
 * this request. The tickets list and the handler are only held here for callers, and nothing in
 * this class parses the response.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.List;

public class AvailableTicketsRequest extends HttpGetRequest implements IHttpListener {

	private AvailableTicketsResponseHandler handler;
	
	private String rawResponse;
	
	private List<Ticket> tickets = new ArrayList<Ticket>();	
	
	private IHttpListener listener;
	
	public AvailableTicketsRequest(IHttpListener listener, String key){
		this.listener = listener;
		
		// With zero retries, an abort from the base request reaches onAborted and then the
		// listener directly.
		super.setMaxRetries(0);
				
		String url = AppConfig.getInstance().MobileTicketingServiceBaseUrl;
		
		// A null or empty key leaves the URL unchanged. A key is appended with "&", not "?".
		if(key!=null && key.length()>0)
			url += "&kvpid="+key;
		
		setBaseUrl(url);
	}

	public AvailableTicketsResponseHandler getHandler() {
		return handler;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// The listener sees this request, carrying the return code of the request that failed.
		setReturnCode(request.getReturnCode());
		if(listener!=null) listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		try {
			// The raw body is stored before the listener is notified, so getRawResponse works
			// inside the callback. If reading fails, the error is logged and the listener is
			// told the request was aborted.
			this.rawResponse = httpRequest.getResponseAsString();

			if(listener!=null)
				listener.onResponseReceived(this);
		} catch (Exception e) {
			MDVLogger.e("AvailableTicketsRequest",e.getLocalizedMessage(),e);
			onAborted(httpRequest);
		}
	}

	public void setHandler(AvailableTicketsResponseHandler handler) {
		this.handler = handler;
	}

	public void setTickets(List<Ticket> tickets) {
		this.tickets = tickets;
	}

	@Override
	public void start() {
		String url = generateUrl();

		// Removes one trailing slash, if present, before sending.
		if(url.endsWith("/")) url = url.substring(0,url.length()-1);
		
		setActive(true);
		request(url,false,this);
	}

}
