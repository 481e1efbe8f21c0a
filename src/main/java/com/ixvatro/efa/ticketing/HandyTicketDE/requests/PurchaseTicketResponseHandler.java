/*
 * SAX handler that turns a purchase reply into data on one ticket. Fare, currency, dates and
 * tariff text go onto the ticket itself, while the description and the security and control fields
 * go into a HandyTicketDETicketExtension. Values are applied as each element closes, keyed on its
 * local name. The extension is attached to the ticket only in endDocument, after the whole reply
 * has been read.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;

import org.xml.sax.SAXException;

public class PurchaseTicketResponseHandler extends
		HandyTicketDEDefaultHandler {
	
	Ticket currentTicket = null;
	HandyTicketDETicketExtension extension = null;
	
	public Ticket getCurrentTicket() {
		return currentTicket;
	}

	/**
	 * Generate a new set of extensions...
	 */
	public PurchaseTicketResponseHandler(Ticket currentTicket) {
		// Starts with a new, empty extension.
		super();
		this.currentTicket = currentTicket;
		this.extension = new HandyTicketDETicketExtension();
	}
	
	/**
	 * Pass an existing set of extensions instead of generating a new one.
	 */
	public PurchaseTicketResponseHandler(Ticket ticketToRenew, HandyTicketDETicketExtension extension) {
		// Reuses the given extension, so its existing values stay unless the reply overwrites
		// them.
		super();
		this.currentTicket = ticketToRenew;
		this.extension = extension;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Attaching the extension here, after every element has closed, means it holds every field
		// the reply carried.
		currentTicket.setTicketExtension(extension);
	}

	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        
        if (localName.equals("preis")) {
        	this.currentTicket.setFare(parseFare());
        } else if (localName.equals("waehrung")) {
        	
			// The currency is written only when the ticket has none yet, so an earlier value takes
			// precedence.
			if (this.currentTicket.getCurrencyCode() == null) {
				this.currentTicket.setCurrencyCode(getCurrentValue());
			}
        	
		} else if (localName.equals("berechtigungsDate")) {
			// Each date element is parsed as ISO 8601. A bad value is logged and rethrown as a
			// SAXException, which HandyTicketRequest.onResponseReceived turns into a parse-error
			// abort with return code -4.
			try {
				this.currentTicket.setPurchasedAt(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
				MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
				throw new SAXException(e.getLocalizedMessage());
			}	
		} else if (localName.equals("gueltigkeitsBeginn")) {
			try {
			    this.currentTicket.setValidFrom(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
				MDVLogger.e("PurchaseTicketResponseHandler",  e.getLocalizedMessage(), e);
				throw new SAXException(e.getLocalizedMessage());
			}	
		} else if (localName.equals("gueltigkeitsEnde")) {
			try {
			    this.currentTicket.setValidTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
				MDVLogger.e("PurchaseTicketResponseHandler",  e.getLocalizedMessage(), e);
				throw new SAXException(e.getLocalizedMessage());
			}				
		} else if (localName.equals("endeStorno")) {
			try {
			    this.currentTicket.setCancellableTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
				MDVLogger.e("PurchaseTicketResponseHandler",  e.getLocalizedMessage(), e);
				throw new SAXException(e.getLocalizedMessage());
			}	
		} else if (localName.equals("beschreibung")) {
			// beschreibung goes into the extension, whereas tarifInfo goes onto the ticket.
			this.extension.setDescription(getCurrentValue());
		} else if (localName.equals("tarifInfo")) {
			this.currentTicket.setTariffInfo(getCurrentValue());
		} else if (localName.equals("sicherheitsMerkmal")) {
			this.extension.setSecurityFeature(getCurrentValue());
		} else if (localName.equals("barcode")) {
			this.extension.setBarcode(getCurrentValue());
		} else if (localName.equals("kontrolleursCode")) {
			this.extension.setTicketInspectorCode(getCurrentValue());
		} else if (localName.equals("kontrollmedium")) {
			this.extension.setMedia(getCurrentValue());
		} else if (localName.equals("tagesCode")) {
			this.extension.setDayCode(getCurrentValue());
		} else if (localName.equals("ticketID")) {
			this.extension.setTicketID(getCurrentValue());
        } else if (localName.equals("signature")) {
            this.extension.setSignature(getCurrentValue());
		}
        
    }

}
