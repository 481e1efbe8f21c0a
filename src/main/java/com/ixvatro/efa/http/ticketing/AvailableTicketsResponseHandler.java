/*
 * Parses a ticketing XML response with SAX. It fills a ticket list shared with the caller and
 * collects a version, an area-name-to-places map, and lists of places, users and titles.
 * startElement clears the text buffer, sets the list flags and creates the current ticket or area.
 * characters gathers text. endElement routes the text by tag name and flag through one if-else
 * chain, where earlier branches win: inside the tickets list, "name", "area" and "user" go to the
 * ticket before the branches for the areas and users lists are checked.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AvailableTicketsResponseHandler extends EfaResponseHandler {

	private static final String TAG_TICKETS="tickets";
	private static final String TAG_TICKET="ticket";

	private static final String TAG_ID="id";
	private static final String TAG_NAME="name";
	private static final String TAG_FROM="from";
	private static final String TAG_TO="to";
	private static final String TAG_VIA="via";
	private static final String TAG_USER="user";
	private static final String TAG_VALID_FROM="validFrom";
	private static final String TAG_VALID_TO="validTo";
	private static final String TAG_FARE="fare";
	private static final String TAG_CURRENCY="currency";
	private static final String TAG_AREA="area";
	private static final String TAG_KEY="key";
	private static final String TAG_ORGID="orgId";
	
	private static final String TAG_TITLES="titles";
	private static final String TAG_TITLE="title";
	private static final String TAG_VERSION="version";
	private static final String TAG_AREAS="areas";
	private static final String TAG_PLACES="places";
	private static final String TAG_PLACE="place";
	private static final String TAG_USERS="users";

	String version=null;
	/**
	 * Each ticket or area start tag replaces these, and endElement writes into whichever one was
	 * opened last.
	 */
	Ticket currentTicket = null;
	List<String> currentArea = null;

	/**
	 * LinkedHashMap keeps areas in document order. A repeated area name replaces the earlier list
	 * but keeps its first position.
	 */
	Map<String,List<String>> areas = new LinkedHashMap<String,List<String>>();
	List<String> places = new ArrayList<String>();
	List<String> users = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();

	List<Ticket> tickets;

	/**
	 * Because the buffer is replaced at every start tag, at an end tag it holds only the text read
	 * since the most recent opening tag.
	 */
	protected StringBuffer currentBuffer = new StringBuffer();

	private boolean inTicketsList;
	private boolean inAreasList;
	private boolean inPlacesList;
	private boolean inUsersList;
	private boolean inTitlesList;

	public AvailableTicketsResponseHandler(List<Ticket> tickets){
		this.tickets = tickets;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node over several calls, so the text is appended rather than
		// assigned.
		currentBuffer.append(ch,start,length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		if(localName.equals(TAG_TICKETS))
			inTicketsList=false;
		else if(localName.equals(TAG_ID) && inTicketsList){
			currentTicket.setUid(currentBuffer.toString());
		}else if(localName.equals(TAG_NAME) && inTicketsList){
			currentTicket.setName(currentBuffer.toString());
		}else if(localName.equals(TAG_FARE) && inTicketsList){
			// Float.valueOf throws NumberFormatException on non-numeric text, and that exception
			// leaves the parser.
			currentTicket.setFare(Float.valueOf(currentBuffer.toString()));
		}else if(localName.equals(TAG_CURRENCY) && inTicketsList){
			currentTicket.setCurrencyCode(currentBuffer.toString());
		}else if(localName.equals(TAG_AREA) && inTicketsList){
			currentTicket.setTariffArea(currentBuffer.toString());
		}else if(localName.equals(TAG_FROM) && inTicketsList){
			// from, to and via each add an option carrying the element's text, with -1 passed to
			// the init method.
			TicketOption option = new TicketOption(currentTicket,currentBuffer.toString());
			option.initAsOrigin(-1);
			currentTicket.addTicketOption(option);
		}else if(localName.equals(TAG_USER) && inTicketsList){
			currentTicket.setOwnerType(currentBuffer.toString());
		}else if(localName.equals(TAG_TO) && inTicketsList){
			TicketOption option = new TicketOption(currentTicket,currentBuffer.toString());
			option.initAsDestination(-1);
			currentTicket.addTicketOption(option);
		}else if(localName.equals(TAG_VIA) && inTicketsList){
			TicketOption option = new TicketOption(currentTicket,currentBuffer.toString());
			option.initAsVia(-1);
			currentTicket.addTicketOption(option);
		}else if(localName.equals(TAG_VALID_FROM) && inTicketsList){
			TicketOption option = new TicketOption(currentTicket,currentBuffer.toString());
			option.initAsValidDateFrom(-1);
			currentTicket.addTicketOption(option);
			// A validFrom value of "dateTime" in any letter case adds a second option for the
			// time, labelled with R.string.time.
			if(currentBuffer.toString().equalsIgnoreCase("dateTime")){
				TicketOption timeOption = new TicketOption(currentTicket,currentBuffer.toString());
				timeOption.initAsValidTimeFrom(R.string.time);
				currentTicket.addTicketOption(timeOption);
			}
		}else if(localName.equals(TAG_VALID_TO) && inTicketsList){
			TicketOption option = new TicketOption(currentTicket,currentBuffer.toString());
			option.initAsValidTimeTo(-1);
			currentTicket.addTicketOption(option);
		}else if(localName.equals(TAG_ORGID) && inTicketsList){
			currentTicket.setOrgId(currentBuffer.toString());
		}else if(localName.equals(TAG_VERSION))
			version = currentBuffer.toString();
		else if(localName.equals(TAG_AREAS))
			inAreasList=false;
		else if(localName.equals(TAG_NAME) && inAreasList)
			areas.put(currentBuffer.toString(),currentArea);
		else if(localName.equals(TAG_PLACES) && !inAreasList)
			inPlacesList = false;
		else if(localName.equals(TAG_PLACE) && inAreasList)
			currentArea.add(currentBuffer.toString());
		else if(localName.equals(TAG_PLACE) && inPlacesList)
			places.add(currentBuffer.toString());
		else if(localName.equals(TAG_USERS)) 
			inUsersList = false;
		else if(localName.equals(TAG_USER) && inUsersList) 
			users.add(currentBuffer.toString());
		else if(localName.equals(TAG_TITLES)) 
			inTitlesList = false;
		else if(localName.equals(TAG_TITLE)) 
			titles.add(currentBuffer.toString());
		else if(localName.equals(TAG_KEY)) 
			currentTicket.setKey(currentBuffer.toString());
	}

	public Map<String, List<String>> getAreas() {
		return areas;
	}

	public List<String> getPlaces() {
		return places;
	}

	public List<String> getTitles() {
		return titles;
	}

	public List<String> getUsers() {
		return users;
	}

	public String getVersion() {
		return version;
	}

	public void setAreas(Map<String, List<String>> areas) {
		this.areas = areas;
	}

	public void setPlaces(List<String> places) {
		this.places = places;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Starting a fresh buffer keeps text from earlier elements out of this element's value.
		currentBuffer = new StringBuffer();

		if(localName.equals(TAG_TICKETS))
			inTicketsList=true;
		else if(localName.equals(TAG_TICKET)){
			currentTicket = new Ticket();
			// The ticket is added when it opens, so the caller's list holds it before any of its
			// fields are set.
			tickets.add(currentTicket);
		}else if(localName.equals(TAG_AREAS))
			inAreasList=true;
		else if(localName.equals(TAG_AREA))
			currentArea = new ArrayList<String>();
		else if(localName.equals(TAG_PLACES))
			inPlacesList = true;
		else if(localName.equals(TAG_USERS))
			inUsersList = true;
		else if(localName.equals(TAG_TITLES))
			inTitlesList = true;
	}

}
