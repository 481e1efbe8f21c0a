/*
 * Builds the account activation request. It uses MD5 authentication with the stored MSISDN and PIN
 * under the act generic.FreischaltenProzess and sends an empty nutzerFreischalten element as its
 * payload. Once a response has been parsed, the uid and kvpId taken from it can be read through
 * the getters.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

/**
 * Activate one user account...
 */
public class ActivateUserRequest extends HandyTicketRequest {

	/**
	 * There is one handler per request instance, so the getters reflect only what this request's
	 * response filled in.
	 */
	ActivateUserResponseHandler handler = new ActivateUserResponseHandler();
	
	public String getUid() {
		return handler.getUid();
	}
	
	public String getKvpId() {
		return handler.getKvpId();
	}
	
	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return handler;
	}


	public ActivateUserRequest(HandyTicketDESettings settings, HttpListenerHelper httpListener) {
		super(settings, httpListener);
	}
	

	@Override
	public XmlElement generateRequest() {

	    // Must come first, because it creates the nodes that setAuthentication and getData write
	    // to.
	    super.generateRequest ();

		this.setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.FreischaltenProzess");
		
        this.getData().addChild(new XmlElement("nutzerFreischalten"));

        return this.getRoot();
	}
}
