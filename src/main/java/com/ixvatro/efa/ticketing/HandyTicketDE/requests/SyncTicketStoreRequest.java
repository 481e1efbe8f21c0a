/*
 * Requests a ticket store sync under generic.SyncTicketStoreProzess, with only the uid as alias
 * and no password or payload. The two lists given to the constructor are passed to the handler,
 * which receives the parsed reply.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.List;

public class SyncTicketStoreRequest extends HandyTicketRequest {

    SyncTicketStoreResponseHandler handler = null;
    
    public SyncTicketStoreRequest(List<Ticket> ticketList, List<Ticket> messageList, HandyTicketDESettings settings, IHttpListener httpListener) {
        super(settings, httpListener);
    
        this.handler = new SyncTicketStoreResponseHandler(ticketList, messageList);
    }

    @Override
	public XmlElement generateRequest() {

        super.generateRequest ();

        setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_NONE, "", "generic.SyncTicketStoreProzess");
        // Nothing is added under data, so the envelope and the authentication alone make up the
        // request.
        return getRoot();
	}

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}

}
