/*
 * Queries price levels and routes for a ticket under generic.PreisstufenAuskunftProzess without
 * sending credentials. An inf element is filled from the ticket's origin and destination options,
 * its organisation ids and the requested area. Once parsed, the routes in the reply are read
 * through getRoutes.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.List;

public class PSARequest extends HandyTicketRequest {

	private PSAResponseHandler handler = new PSAResponseHandler();
	private final Ticket ticket;
	/**
	 * Sent as the content of preisstufe.
	 */
	private final String area;

	
	public PSARequest(HandyTicketDESettings settings, Ticket t, String area, HttpListenerHelper httpListener) {
	    super(settings, httpListener);
		this.ticket = t;
		this.area = area;
		this.handler = new PSAResponseHandler();
	}



	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();


		// An empty alias with type NONE means no credentials are sent for this lookup.
		this.setAuthentication("", AUTHENTIFICATION_TYPE_NONE, "", "generic.PreisstufenAuskunftProzess");
		
        XmlElement inf = new XmlElement("inf");
       
        TicketOption vonOrtOpt = this.ticket.findTicketOptionByType("origin");
        // The origin is included only when its option value starts with ODT:. The text after the
        // first colon becomes needFromTo, so ODT:1 gives 1, and the ticket's origin must then be
        // non-null to supply the place name.
        if (vonOrtOpt != null && vonOrtOpt.value.startsWith("ODT:")) {
            String needFromTo = vonOrtOpt.value.substring(vonOrtOpt.value.indexOf(":") + 1, vonOrtOpt.value.length());
            
            XmlElement ortVon = new XmlElement("ortVon");
            ortVon.setAttribute("needFromTo", needFromTo);
            ortVon.setContent(this.ticket.getOrigin().getPlaceName()); 
            
            inf.addChild(ortVon);
        }
        
        TicketOption nachOrtOpt = this.ticket.findTicketOptionByType("destination");
        // The same rule applies to the destination: for example, ODT:AB gives needFromTo AB, and
        // getDestination must be non-null.
        if (nachOrtOpt != null && nachOrtOpt.value.startsWith("ODT:")) {
            String needFromTo = nachOrtOpt.value.substring(nachOrtOpt.value.indexOf(":") + 1, nachOrtOpt.value.length());
            
            XmlElement ortNach = new XmlElement("ortNach");
            ortNach.setAttribute("needFromTo", needFromTo);
            ortNach.setContent(this.ticket.getDestination().getPlaceName());
            
            inf.addChild(ortNach);
        }
        
        XmlElement orgPv = new XmlElement("orgPv");
        orgPv.setContent(ticket.getOrgId());
        inf.addChild(orgPv);
        
        XmlElement orgId = new XmlElement("orgId");
        orgId.setContent(ticket.getTrafficNetworkId());
        inf.addChild(orgId);
        
        XmlElement preisstufe = new XmlElement("preisstufe");
        preisstufe.setContent(area);        
        inf.addChild(preisstufe);
        
        // hstVon and hstNach are always sent, and always empty.
        XmlElement hstVon = new XmlElement("hstVon");
        inf.addChild(hstVon);
        
        XmlElement hstNach = new XmlElement("hstNach");
        inf.addChild(hstNach);
        		          
        this.getData().addChild(inf);
        return this.getRoot();
	}
	

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}



    /**
     * These are the routes the handler collected, which only mean something after the response has
     * been received.
     */
    public List<PSAResponseHandler.HandyTicketDERoute> getRoutes() {
        return this.handler.getRoutes();
    }



}
