/*
 * Asks the information process to resolve a place or stop name into candidate locations. The inf
 * payload carries the fixed query type vba, the organisation and traffic network ids, the place
 * name and, when present, the stop name and the stop type. Authentication sends only the uid, with
 * type NONE.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.ArrayList;
import java.util.List;

public class OdvNameResolutionRequest extends HandyTicketRequest {

	/**
	 * The same list is handed to the handler, so getMatches returns whatever the handler puts into
	 * it while parsing.
	 */
	List<Odv> matches = new ArrayList<Odv>();
	OdvNameResolutionResponseHandler handler = new OdvNameResolutionResponseHandler(matches);
	private final String networkTraffId;
	private final String orgId;
	private final Odv odv;
	private static final String ODV_TYPE_STOP = "4";
	
	public OdvNameResolutionRequest(String trafficNetworkId, String orgId, Odv odv, HandyTicketDESettings settings) {
        super(settings);
		this.networkTraffId = trafficNetworkId;
		this.orgId = orgId;
		this.odv = odv;
	}

	/**
	 * Chains to the first constructor and then sets the listener, because that constructor takes
	 * none.
	 */
	public OdvNameResolutionRequest(String trafficNetworkId, String orgId, Odv odv, HandyTicketDESettings settings, IHttpListener callback) {
		this(trafficNetworkId, orgId, odv, settings);
		this.setHttpListener(callback);
	}


	@Override
	public XmlElement generateRequest() {

	    super.generateRequest ();

		/* XXX: password can be empty but does not have to be */
		this.setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_NONE, "", "generic.AuskunftProzess");
		
        XmlElement inf = new XmlElement("inf");
        
        XmlElement rqp = new XmlElement("rqp");
        rqp.setContent("vba");
        inf.addChild(rqp);
        
        // The names cross here: orgPv carries the orgId argument and orgId carries the traffic
        // network id.
        XmlElement orgPv = new XmlElement("orgPv");
        orgPv.setContent(orgId);
        inf.addChild(orgPv);
        
        // From here on, this local element hides the orgId field.
        XmlElement orgId = new XmlElement("orgId");
        orgId.setContent(networkTraffId);
        inf.addChild(orgId);
        
        XmlElement ortVon = new XmlElement("ortVon");
        ortVon.setContent(odv.getPlaceName());
        inf.addChild(ortVon);
        
        // hstVon is left out when the Odv has no name, leaving only the place name to resolve.
        if (odv.getName() != null) {
            XmlElement hstVon = new XmlElement("hstVon");
            hstVon.setContent(odv.getName());
            
            inf.addChild(hstVon);
        }
		
        // The Odv type must be non-null; only the type stop adds vonTyp with the stop constant,
        // and other types send no type element.
        if (odv.getType().equals("stop")) {
            XmlElement vonTyp = new XmlElement("vonTyp");
            vonTyp.setContent(ODV_TYPE_STOP);
            inf.addChild(vonTyp);
        } 
        
        this.getData().addChild(inf);
        
        return this.getRoot();
	}


	public List<Odv> getMatches() {
		return matches;
	}

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return this.handler;
	}

}
