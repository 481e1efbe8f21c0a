/*
 * Buys a ticket under generic.TicketErwerbsProzess by sending a caller-built fbe element under
 * data, with the uid and the MD5 PIN. Its handler is bound to the ticket passed in and writes the
 * purchase result into that ticket, attaching the extension when the document ends.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PurchaseTicketRequest extends HandyTicketRequest {
	
	
	Ticket ticketToPurchase = null;
	PurchaseTicketResponseHandler handler = null;
	XmlElement fbe = null;
	
	public PurchaseTicketRequest(HandyTicketDESettings settings, Ticket ticket, XmlElement fbe, HttpListenerHelper httpListener) {
	    super(settings, httpListener);
		this.ticketToPurchase = ticket;
		this.fbe = fbe;
		// The handler is built from the field, so the ticket has to be assigned before this line.
		this.handler = new PurchaseTicketResponseHandler(ticketToPurchase);
		
	}

	

	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();
		this.setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.TicketErwerbsProzess");

		this.getData().addChild(this.fbe);
        
        return this.getRoot();
	}


	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}

}
