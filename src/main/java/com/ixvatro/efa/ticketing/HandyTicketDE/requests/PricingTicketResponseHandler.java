/*
 * SAX handler that copies the values of a pricing reply into one target ticket, keyed on the local
 * name of each closing element. It delegates to the base handler first; getCurrentValue and
 * parseFare then supply that element's text.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.SAXException;

public class PricingTicketResponseHandler extends
		HandyTicketDEDefaultHandler {

	
	Ticket ticket = null;
	
	public PricingTicketResponseHandler(Ticket targetTicket) {
		this.ticket = targetTicket;
	}
	
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        
        // preis goes through parseFare, while the other elements are stored as raw text.
        if (localName.equals("preis")) {
        	this.ticket.setFare(parseFare());
        } else if (localName.equals("waehrung")) {
        	this.ticket.setCurrencyCode(getCurrentValue());
		} else if (localName.equals("vfdtext")) {   // date when ticket is valid from
			try {
				Date validFrom  = DateTimeHelper.getDateFromISO8601String(getCurrentValue());
				// validFrom is replaced only when the ticket already has one and the text parsed
				// to a date, so a ticket without one stays without. A parse failure is only
				// printed and does not stop pricing.
				if (this.ticket.getValidFrom() != null && validFrom != null) {
					this.ticket.setValidFrom(validFrom);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}	
		} else if (localName.equals("berechtigung")) {
			this.ticket.setDetails(getCurrentValue());
		} else if (localName.equals("tarifinfo")) {
			this.ticket.setTariffInfo(getCurrentValue());
		}
		
    }

}
