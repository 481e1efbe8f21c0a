/*
 * Confirms one or more purchased tickets under generic.TicketBestaetigungProzess, using the uid
 * and the MD5 PIN. The constructor collects the extension of each ticket. generateRequest then
 * joins the ticket ids of those extensions into the content of a single confirmTicket element.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTicketConfirmationRequest extends HandyTicketRequest {

	List<HandyTicketDETicketExtension> extensions = new ArrayList<HandyTicketDETicketExtension>();
	
	PurchaseTicketConfirmationResponseHandler handler =  new PurchaseTicketConfirmationResponseHandler();
	
	
	public PurchaseTicketConfirmationRequest(HandyTicketDESettings settings, List<Ticket> ticketExtension, IHttpListener httpListener) {
        super(settings, httpListener);
		
		for (Ticket t : ticketExtension) {
			// The cast throws ClassCastException for an extension of another type; a null
			// extension passes the cast and fails later when its id is read.
			extensions.add((HandyTicketDETicketExtension) t.getTicketExtension());
		}
		
	}

	
	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();

		this.setAuthentication(settings.getUid(), HandyTicketRequest.AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.TicketBestaetigungProzess");
		
		
		XmlElement confirmTicket = new XmlElement("confirmTicket");
		// ticket ids are joined with '#'
		String ticketIDs="";
		// An empty list sends an empty confirmTicket. Otherwise the ids are joined with '#', so A,
		// B and C give A#B#C with no trailing separator.
		if (extensions.size() > 0) {
			ticketIDs=extensions.get(0).getTicketID();
			
			for (int i = 1; i < extensions.size(); i++) {
				ticketIDs += "#" + extensions.get(i).getTicketID(); 
			}
		}
		confirmTicket.setContent(ticketIDs);
        
        getData().addChild(confirmTicket);

        return this.getRoot();
	}



	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return handler;
	}

}
