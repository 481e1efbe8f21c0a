/*
 * Asks for a price under generic.PreisAuskunftProzess by placing a caller-built fbe element under
 * data, with the MSISDN as alias and no password. Its handler writes the price, currency, validity
 * and tariff details straight into the ticket given to the constructor.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PricingTicketRequest extends HandyTicketRequest {

	private final XmlElement fbe;
	private final PricingTicketResponseHandler handler;
	
	
    public PricingTicketRequest(HandyTicketDESettings settings, Ticket ticket, XmlElement fbe, HttpListenerHelper httpListener) {
        super(settings, httpListener);
        this.fbe = fbe;
        this.handler = new PricingTicketResponseHandler(ticket);
    }
    
	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();

		this.setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_NONE, "", "generic.PreisAuskunftProzess");
		// The fbe element is attached as given, so each call to generateRequest attaches the same
		// instance to a fresh envelope.
		this.getData().addChild(this.fbe);
        
        return this.getRoot();
	}
	

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}

}
