/*
 * Downloads the list of combined-ticket partners as JSON and keeps them as KombiTicketPartner
 * objects, which the listener reads through getKombiTicketPartner(). start() issues the request
 * with this object as its callback. Aborts are retried, and a received response is parsed into the
 * list before the listener is told.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class KombiTicketPartnerRequest extends HttpGetRequest implements IHttpListener {
	private IHttpListener listener;
	private ArrayList<KombiTicketPartner> kombiTicketPartner;
	/**
	 * Counts retries after aborts; it is never reset, so one instance retries at most three times
	 * over its lifetime.
	 */
	private int retries = 0;
	
	public KombiTicketPartnerRequest(IHttpListener listener) {
		this.kombiTicketPartner = new ArrayList<KombiTicketPartner>();
		this.listener = listener;
	}
	
	public ArrayList<KombiTicketPartner> getKombiTicketPartner(){
		return kombiTicketPartner;
	}
	
	@Override
	public void start() {
		String url = AppConfig.getInstance().KombiTicketPartnerRequest_BaseUrl;
		setActive(true);
		HttpRequest.request(url, false, this);
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// While the request is still active and has made fewer than three retries, the same URL is
		// requested again, giving at most four attempts. Otherwise the return code is copied and
		// the listener sees the abort.
		if(isActive() && retries < 3) {
			retries++;
			final String url = AppConfig.getInstance().KombiTicketPartnerRequest_BaseUrl;
			setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			this.setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
		// Runs after both branches, so partners from an earlier response are dropped on any abort.
		kombiTicketPartner.clear();
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			kombiTicketPartner.clear();
			BufferedReader r = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")); 
	
			ObjectMapper mapper = new ObjectMapper(); // Create mapper
			
			JsonNode rootNode = mapper.readValue(r, JsonNode.class);
			// A null root is reported as an abort without parsing.
			if(rootNode == null) {
				listener.onAborted(request);
				return;
			}
			parseJsonResponse(rootNode); // Extract data from root node
			listener.onResponseReceived(this);
		} catch (SocketException e) {
			MDVLogger.e("KombiTicketPartnerRequest", "Processing failed of url: "+request.getBaseUrl(), e); 
			listener.onAborted(request);
		} catch (Exception e) {
			MDVLogger.e("KombiTicketPartnerRequest", "Processing failed of url: "+request.getBaseUrl(), e); 
			listener.onAborted(request);
		}
	}
	
	private void parseJsonResponse(JsonNode rootNode) {
		JsonNode nodes = rootNode;
		if(nodes != null) {
			// getElements iterates array items, or the values of an object. Each item becomes one
			// partner, and missing fields stay unset; e.g. {"uid":7,"title":"A"} gives id "7" and
			// title "A".
			Iterator<JsonNode> entryNodes = nodes.getElements();
			while(entryNodes.hasNext()) {
				KombiTicketPartner partner = new KombiTicketPartner();
				JsonNode node = entryNodes.next();
				if(node.get("uid") !=null)
					partner.setId(Integer.toString(node.get("uid").getIntValue()));
				if(node.get("title") != null)
					partner.setTitle(node.get("title").getTextValue());
				if(node.get("image") != null)
					partner.setImage(node.get("image").getTextValue());
				if(node.get("description") != null)
					partner.setDescription(node.get("description").getTextValue());
				if(node.get("sorting") !=null)
					partner.setRank(node.get("sorting").getIntValue());
				kombiTicketPartner.add(partner);
			}
		}
	}
}
