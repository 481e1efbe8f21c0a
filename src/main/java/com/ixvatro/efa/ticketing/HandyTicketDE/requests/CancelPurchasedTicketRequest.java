/*
 * Asks the service to cancel one purchased ticket by sending its uid inside a
 * storniereTicket/ticket element, authenticated by MSISDN under web.ManageTicketsProzess. The
 * constructor takes no listener, so one has to be set with setHttpListener before start for the
 * caller to learn the outcome.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class CancelPurchasedTicketRequest extends HandyTicketRequest {

	CancelPurchasedTicketResponseHandler handler = new CancelPurchasedTicketResponseHandler();
	Ticket ticket;
	
	public CancelPurchasedTicketRequest(HandyTicketDESettings settings, Ticket ticketToCancel) {
        super(settings);
		this.ticket = ticketToCancel;
	}


	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();

		// The MD5 type is sent with an empty hash; because the empty string is non-null, the scode
		// content is still set.
		this.setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_MD5, "", "web.ManageTicketsProzess");
		
		// This local root is the payload element placed under data, not the envelope that getRoot
		// returns.
		XmlElement root = new XmlElement("storniereTicket");
		
		XmlElement innerElement = new XmlElement("ticket");
		root.addChild(innerElement);
		
		innerElement.setContent(ticket.getUid());
				
		this.getData().addChild(root);
        
        return this.getRoot();
	}


	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}

}
