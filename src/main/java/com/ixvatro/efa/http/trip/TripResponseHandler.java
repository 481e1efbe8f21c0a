/*
 * Turns a streamed XML trip response into Trip objects as a SAX handler. startElement appends each
 * tag to xPath and creates the object that element opens, characters gathers the element's text in
 * innerText, and endElement matches the path suffix to copy that text into the current objects or,
 * when a container closes, to attach its object to the parent. The current* fields are state
 * shared across these callbacks, so several branches rely on XML order, such as a leg's points
 * coming before its interchange and a ticket's name before its fare. When a /tp element closes,
 * ticket data is distributed, cross-leg times and platforms are fixed, cached reports are attached
 * to near-term trips, the trip is appended to the caller's list and an optional live listener is
 * told. After abort, each callback returns at once and the trips already gathered stay in the
 * list.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripAddData;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Response Handler for a trip request. 
 * It checks, which key-words are included in the incoming XML-stream and put data to a trip. 
 */
public class TripResponseHandler extends EfaResponseHandler {

	/**
	 * Caller-owned list; each finished trip is appended to it when its /tp element closes, so the
	 * caller sees results grow during parsing.
	 */
	private ArrayList<Trip> trips;
    /**
     * Passed back to the live listener with each finished trip; it stays null when the
     * one-argument constructor is used.
     */
    private HttpRequest request;
	
	/**
	 * Tickets per leg index as sent by the server, filled from ix/fromPR/toPR elements and cleared
	 * when each new /tp starts, so tickets of one trip never reach the next.
	 */
	private HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
	/**
	 * Ticket combinations per leg index, filled by addPartialTripTicketCombination; unlike the
	 * per-leg ticket map it is not cleared at the start of a trip.
	 */
	private HashMap<Integer, ArrayList<Ticket>> partialTripTicketCombinations = new HashMap<Integer, ArrayList<Ticket>>();

	/**
	 * Values of the /efa/pas/pa parameter pairs whose name is sessionID, requestID or serverID;
	 * exposed through the getters after parsing.
	 */
	private String requestID, sessionID, serverID;
	/**
	 * Trip being built; replaced with a new Trip each time a /tp element opens and handed to the
	 * trips list when it closes.
	 */
	private Trip currentTrip = null;
	/**
	 * Optional receiver of each finished trip; while it is null, trips are only added to the list.
	 */
	private LiveUpdateListener liveListener = null;
	
	/**
	 * Turn instruction opened by the latest /tp/ls/l/ti/i element; its children fill it and its
	 * end decides whether it is kept.
	 */
	private TurnInstruction currentTurnInstruction = null;

	/**
	 * Date text of a /nd/dpt entry; it must arrive before the matching time, which combines both
	 * into a next-departure stamp.
	 */
	private String nextDepDateString;
    private String nextDepTimeString;

	/**
	 * Planned date of the current point, combined with the time when /st/t closes; reset to null
	 * when /st ends so the next point cannot reuse it.
	 */
	private String currentDateString;
    private String currentTimeString;

    private String currentRTDateString;
    private String currentRTTimeString;
	
	/**
	 * Point (stop or place) opened by /tp/ls/l/ps/p; it becomes the leg's origin if none is set
	 * yet, otherwise its destination.
	 */
	private Odv currentPoint;
	/**
	 * Sign opened inside a turn instruction; it is already in that instruction's sign list, so its
	 * later text and url land there directly.
	 */
	private Sign currentSign;
	
	/**
	 * Adult and child tickets built in parallel from one /tp/tcs/tc element; most children fill
	 * the adult, some (net, pe, un, cat) fill both.
	 */
	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	
	/**
	 * Adult and child tickets for a tc inside ticketCombinations, filled like the plain tickets
	 * but stored as ticket combinations.
	 */
	private Ticket currentTicketCombinationAdult;
	private Ticket currentTicketCombinationChild;
	
	/**
	 * Last kept turn instruction; its distance becomes the distanceTo of the next instruction that
	 * opens, including one in a later leg, as nothing here resets it.
	 */
	private TurnInstruction previousTurnInstruction = null;
	
	/**
	 * Passed stop opened by /tp/ls/l/pss/s; its whole record is one ';'-separated text parsed when
	 * the element ends.
	 */
	private Odv currentPassedStop;
	
    /**
     * Holds the n of a ticket attribute until its v arrives; a v without a preceding n would call
     * equals on null.
     */
    private String currentTicketAttributeKey; // helper object parsing
    /**
     * Holds the n of any other attribute until its v arrives, which then goes into
     * ticketAttributes or genericAttributes.
     */
    private String currentAttributeKey; // helper object parsing

	/**
	 * Text content of the element currently parsed.
	 */
	private String innerText;

	/**
	 * Path of the element currently parsed.
	 */
	private String xPath = "";

	/**
	 * Additional data container of the current trip; created on demand by the /tp/addData or
	 * parking elements and attached to currentTrip.
	 */
	private TripAddData currentAddData;
	/**
	 * Parking times of the current trip; reset at each /tp start and shared by the dts, dtd and
	 * std elements of that trip.
	 */
	private TripAddData.TripAddParkingData currentParkingData;
	/**
	 * Entries appended to the add data lists as their elements open; the text of their children is
	 * written into the latest entry.
	 */
	private TripAddData.TripAddDataEnergyConsumption currentEnergyConsumption;
	private TripAddData.TripAddCO2Data currentCO2Data;
	private TripAddData.TripAddDataCarCosts currentCarCosts;
	
	/**
	 * Placeholder to collect a bunch of attributes for a ticket.
	 */
	private HashMap<String, String> ticketAttributes = null;
	
	/**
	 * Placeholder to collect a bunch of attributes for the relavant ODVs.
	 */
	private HashMap<String, String> genericAttributes = null;
	
	/**
	 * Placeholder to build an <b>optional</b> partial trip:
	 * For walking transfer inbetween stations or park and ride (e.g. Bahnhoftaxi).
	 */
	private PartialTrip interchangeFootwalk;
	
	/**
	 * The currently used partial trip.
	 */
	private PartialTrip currentPartialTrip;
	
	/**
	 * Collects the line information of the current partial trip's <m> element.
	 */
	private MotObject currentMotHelperObject;

    /**
     * Note of the current leg, attached when its /tp/ls/l/ns/no closes if its header is long
     * enough.
     */
    private Note currentNote;
    /**
     * Trip-level note, handled like the leg note but attached to the trip.
     */
    private Note currentTripNote;
    /**
     * Name of the current /efa/pas/pa parameter; the following v is routed by it, so n must come
     * before v.
     */
    private String currentParameterName;

    /**
     * Link of the current point; added to the point when its lk element closes and then cleared.
     */
    private Link currentLink;
    /**
     * Link of the current leg note; added to that note when its lk element closes.
     */
    private Link currentNoteLink;
    
    /**
     * Cleared by abort; each SAX callback checks it first so the rest of the document is skipped.
     */
    private boolean active = true;
    
    /**
     * Elevation data of the current leg, created at its elevationData start and moved onto the leg
     * when the leg closes; null for legs without such an element.
     */
    private ElevationData currentPTElevationData;
    /**
     * Trip-level elevation object, created at the first leg elevationData of a trip and moved onto
     * the trip when /tp closes.
     */
    private ElevationData currentTripElevationData;
    
    
    /**
     * Helper class to collect data when parsing a complete partial trip part.
     * Not included: Passed stops which are parsed separately and directly added to the partial trip.
     */
    class MotObject {
    	
    	/**
    	 * Defaults to "" because the /m end calls isEmpty on it, which would fail on null when no
    	 * mtsub element was sent.
    	 */
    	String mtsub = "";
    	String co;
    	/**
    	 * Long line name; /m/n fills it, /m/nu fills it only while it is null, and a non-empty
    	 * /m/de overwrites it.
    	 */
    	String n;
    	/**
    	 * Short line number; /m/nu sets it, /m/n fills it only while it is empty.
    	 */
    	String nu;
    	/**
    	 * Fallback means-of-transport code, used only when no co was applied to the leg.
    	 */
    	String ty; 
    	/**
    	 * The dv fields default to "", so the Line receives empty strings rather than null when no
    	 * dv element is present.
    	 */
    	String branch = "";
    	String li = "";
    	String su = "";
    	String pr = "";
    	String dct = "";
    	/**
    	 * Destination text; stays null when no /m/des arrives, and is copied to both the towards
    	 * text and the line destination.
    	 */
    	String des;
    	String ne = "";
    }
    

    /**
     * Attaches cached reports to a leg. The leg's report list is cleared first, then each report
     * is added once when one of its referenced lines has a name equal to the leg's line name or
     * line number, has a direction or destination, and one of those equals the leg's towards text.
     * Nothing is added when the global "Reports" value is null.
     */
    public static void addReports(PartialTrip partialTrip) {
		
		// The global store returns an untyped value; it is cast to the list type the report cache
		// is stored as.
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
	
		// Clearing first makes repeated calls on the same leg replace, not pile up, its reports.
		partialTrip.getReports().clear();
		// Only add reports if our cache is NOT empty
		if(reports != null) {
		
			// Loop through all reports and add them as partial trip's report (if applicable) 
			for(Report reportToCheck : reports) {
			
				// Reports that reference no lines cannot match a leg and are skipped.
				if(reportToCheck.getReferencedLines() == null)
					continue;
				
				// Loop through the list of all referenced lines (one report may affect several lines)
				for(Line referencedLine : reportToCheck.getReferencedLines()) {
					
					// minimum test for similarity
					if(referencedLine.getName() == null)
						continue;
				
					// Report and partial trip fit together..
					if((partialTrip.getLineName().equals(referencedLine.getName()) || partialTrip.getLine().getNumber().equals(referencedLine.getName()))
							&& (referencedLine.getDirection() != null // either one needs to be set
							|| referencedLine.getDestination() != null)
							&& (partialTrip.getTowardsText().equals(referencedLine.getDirection()) || partialTrip.getTowardsText().equals(referencedLine.getDestination()))) {
						// Add it only, if not already added
						if(!partialTrip.getReports().contains(reportToCheck))
							partialTrip.getReports().add(reportToCheck);
					}
	
				}
				
			}
		}
    }

    
    /**
     * Constructor for a given trip arrayList.
     * @param trips The arrayList to which all trips, which will be parsed from the incoming XML-stream will be added.
     */
	public TripResponseHandler(ArrayList<Trip> trips) {
		// The base response handler is set up first; this class only adds trip-specific handling
		// on top.
		super();
		// The list is kept by reference, not copied, so trips added during parsing are visible to
		// the caller.
		this.trips = trips;
	}

	/**
	 * Constructor which combines a given trips arrayList and a http request.
	 * @param trips
	 * @param request
	 */
	public TripResponseHandler(ArrayList<Trip> trips, HttpRequest request) {

        // Reuses the list constructor, then keeps the request so the live listener can be told
        // which request a trip belongs to.
        this(trips);
        this.request = request;
		
	}

	/**
	 * Only clears the flag; the parser keeps delivering events but every callback returns at its
	 * first line, and trips already added remain in the list.
	 */
	public void abort() {
		active = false;
	}


	
	/**
	 * Adds a ticket to a partial trip.
	 * @param t the ticket.
	 * @param intParent the id of the partial trip (starting with 0)
	 */
	protected void addPartialTripTicket(Ticket t, int intParent) {
	
		// Get the list for the ticket
		
		ArrayList<Ticket> list;
		
		// The list for a leg index is created on first use, so indexes without tickets have no
		// entry.
		if(!partialTripTickets.containsKey(intParent)) {
			list = new ArrayList<Ticket>();
			partialTripTickets.put(intParent, list);
		} else {
			list = partialTripTickets.get(intParent);
		}
			
		// Duplicates are detected with contains, so the same Ticket instance (or an equal one) is
		// stored once per leg index.
		if(!list.contains(t))
			list.add(t);
		
	}
	
	/**
	 * Mark a ticket as ticket combination
	 * @param ticket
	 * @param intParent partial trip id
	 */
	protected void addPartialTripTicketCombination(Ticket ticket, int intParent) {
	
		// Mark ticket as ticket combination
		ticket.setIsTicketCombination(true);
		
		// Get the list for the ticket
		ArrayList<Ticket> list;
		
		// Same lazy creation per leg index as for plain tickets, but in the combination map.
		if(!partialTripTicketCombinations.containsKey(intParent)) {
			list = new ArrayList<Ticket>();
			partialTripTicketCombinations.put(intParent, list);
		} else {
			list = partialTripTicketCombinations.get(intParent);
		}
			
		// A combination ticket is stored once per leg index even if both fromPR and toPR point at
		// the same index.
		if(!list.contains(ticket))
			list.add(ticket);
		
	}


	/**
	 * Loops through ticket prices of the server, and add them to the best fitting ticket object.
	 * @param trip the trip.
	 */
	protected void adjustPartialTripTickets(Trip trip) {
	
		// Maps each server leg index to a position in trip.getPartialTrips(), which also contains
		// artificial interchange legs the server does not count. For legs [A, interchange, B] and
		// server index 1: A raises the real count to 1 and the position to 1, the interchange
		// raises the position to 2, B matches and breaks, so the tickets go to B at position 2.
		int realPartialTripID;
		// Each key of the per-leg ticket map is mapped and handled separately.
		for(Integer partialTripID : partialTripTickets.keySet()) {
			// Tickets the server assigned to this leg index.
			ArrayList<Ticket> list = partialTripTickets.get(partialTripID);
		
			// Loop through the partial trips and count the "real" ones
			realPartialTripID = 0;
			// Adjusted partial trip id
			int adjustedPartialTripID = 0;
	    	// Walks the legs in order until the non-artificial leg whose running count equals the
	    	// server index is found.
	    	for(PartialTrip runningPartialTrip: trip.getPartialTrips()) {
	    		
	    		// If not an artificial interchange, consider this partial trip the "real" one
	    		if(!runningPartialTrip.isArtificialInterchange()) {
		    		
	    			// Interchange legs skip this check, so only real legs advance the count.
	    			if(realPartialTripID != partialTripID)
	    				realPartialTripID++;
	    			else {
	    				// The matching leg ends the walk with adjustedPartialTripID pointing at
	    				// it.
	    				break;
	    			}
	    		}
    			
	    		// Reaching the last leg without a match means the server index is beyond the legs
	    		// of this trip; for legs [A, B] and index 5 the walk ends here.
	    		if(runningPartialTrip == trip.getPartialTrips().get(trip.getPartialTripCount()-1)) {
	    			
	    			// -1 marks the unmatched index, whose tickets are then dropped.
	    			adjustedPartialTripID = -1;
	    			break;
	    		}
	    		// Counts every leg passed, real or artificial, so the result is a list position.
	    		adjustedPartialTripID++;
	    	}
    		
	    	// Only matched indexes get their tickets attached.
	    	if(adjustedPartialTripID != -1) {
		    	
				// The leg at the computed list position receives the tickets.
				PartialTrip ptParent = trip.getPartialTrip(adjustedPartialTripID);
				
				for(Ticket t : list)
					if(t.getFare() >= 0) {// there are tickets with costs -1 if tariff zone NOT covered  
						// Tickets with a negative fare are left out; the existing comment explains
						// that -1 means the tariff zone is not covered.
						ptParent.getTickets().add(t);
					}
	    	}

		}
		
		// Get ticket prices from the customizer, if the service emits them only for the complete trip
		Ticket ticket = AppConfig.getInstance().Ticketing_Customizer.createTripTicketForTrip(currentTrip, partialTripTickets);
		
		// Clearing here discards the whole-trip tickets added while parsing /tp/tcs/tc, leaving at
		// most the customizer's ticket.
		trip.getTickets().clear();
		
		// A null result leaves the trip without trip-level tickets.
		if(ticket != null) {
			trip.addTicket(ticket);
		}

	}
	
	
    /**
     * Collects the text content of the current element.
     */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// Skips text after abort.
		if(!active) {
			return;
		}		
		
         
        // The base handler sees the text too before it is gathered here.
        super.characters(ch, start, length);

        // SAX may deliver one element's text in several chunks, so they are appended; innerText is
        // reset to "" when the next element starts.
        innerText += new String(ch, start, length);
	}

	/**
	 * Determines the string value for platform
	 * @param platformValue The platform value coming from EFA
	 * @param subMot The means of transport used for the platform wrapper
	 * @return platformValue The platform string to be displayed in the odPoint
	 */
	protected String determinePlatformText(String platformValue, int subMot) {
		
		// A missing platform yields "", which callers treat as "leave the platform unchanged".
		if(platformValue == null)
			return "";
		// count the non-empty words of the platform value
		String[] stringToTest = platformValue.split(" ");
		// Counts non-empty words separated by single spaces; "3" gives 1, "Track 3" gives 2, and
		// extra spaces do not add words.
		int validStrings = 0;
		for ( String s : stringToTest) {
			if(!s.equalsIgnoreCase("")) 
				validStrings++; 
		}
		// Any count other than one, including zero, is treated as two, so only a single-word value
		// gets the platform wrapper.
		validStrings = validStrings == 1 ? 1 : 2;

	    
	    // The localized format decides the layout: with a -platform- placeholder the value is
	    // inserted there, otherwise the value follows the format text after a space.
	    String platformFormat = ContextProvider.getInstance().getContext().getString(R.string.from_platform);
	    
	    // Check whether or not we need to name the platform type as well / append any additional information to the string
	    if(platformFormat.contains("-platform-")) {
	    	
	    	// If only a single word is provided, prepend the platform wrapper for the means of transport
	    	platformValue = (validStrings == 1) ? I18n.getPlatformWrapper(subMot) + platformValue : platformValue;
	    	
	    	// When the format already has parentheses and the value has too, the value's
	    	// parentheses are dropped to avoid doubling them, e.g. a value "(3)" is inserted as
	    	// the wrapper followed by 3.
	    	if (platformFormat.contains("(") && platformValue.contains("(")) {
	    		// Remove the parentheses of the value, as the format already has them
	    		platformValue = platformFormat.replaceAll("-platform-", platformValue.replace("(", "").replace(")", ""));
	    	} else {
	    		// The placeholder is replaced by the (possibly wrapped) value.
	    		platformValue = platformFormat.replaceAll("-platform-", platformValue);
	    	}
	    } else {
	    	// Add the platform after the neutral string
	    	platformValue = platformFormat + " " + platformValue;
	    }
	    // The returned text replaces the stored platform string only when it is not empty.
	    return platformValue;
	}
	
	/**
     * Sets the parser to the end of the document.
     */
	@Override
	public void endDocument() throws SAXException {
		
		// After abort the end of the document is ignored.
		if(!active) {
			return;
		}		
		
        // The base handler finishes the document.
        super.endDocument();
    }

	/**
     * Stores the text of the finished element in the matching object.
     * @param uri The namespace URI.
     * @param localName The name of the tag.
     * @param qName The qualified name of the tag (includes namespace-prefix).
     */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// After abort no further elements are handled and xPath is not updated.
		if(!active) {
			return;
		}		
		
        // The base handler sees the end first; then the branch chosen by the current xPath suffix
        // stores innerText, and the last segment is removed at the bottom.
        super.endElement(uri, localName, qName);

        // The server's current time is used to store the offset between client and server clocks.
        if(xPath.equals("/efa/now")) {
            
            try {
            	// Parsing 2011-11-07T17:37:20 -> 2011-11-07 17:37:20
            	String dateString = innerText.replace("T", " ");               
            	// The pattern has no zone, so the text is read in the device's default time zone.
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date serverTime = formatter.parse(dateString);
                // Positive when the client clock is ahead of the server, e.g. 90000 when the
                // client is 90 seconds ahead.
                long serverClientTimeDifference = System.currentTimeMillis() - serverTime.getTime();

                GlobalDataManager gdm = GlobalDataManager.getInstance();
                // Stored under the global key ServerTimeDifference for other code to read.
                gdm.saveGlobalValue("ServerTimeDifference", serverClientTimeDifference);
                
            } catch (ParseException e) {
            	
            	// Failed to set the server-client difference
                GlobalDataManager gdm = GlobalDataManager.getInstance();
                // An unparsable server time stores 0, i.e. no correction.
                gdm.saveGlobalValue("ServerTimeDifference", 0);
            	
                // The parse failure is only printed; parsing the rest continues.
                e.printStackTrace();
            }
            
        } else if(xPath.equals("/efa/pas/pa/n")) {
            
            // The name is kept until the parameter's value arrives.
            currentParameterName = innerText;
            
        } else if(xPath.equals("/efa/pas/pa/v")) {
            
            // The value is routed by the name seen just before; names other than the three below
            // are ignored.
            if(currentParameterName.equals("sessionID")) {
            	
                this.sessionID = innerText;
                // Session id is logged at debug level.
                MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID=" + innerText);
                
            }  else if(currentParameterName.equals("requestID")) {
            	
                // Request id is stored without logging.
                this.requestID = innerText;
                
            } else if(currentParameterName.equals("serverID")) {
            	
                // Server id is stored and logged like the session id.
                this.serverID = innerText;
                MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID=" + innerText);
                
                
            }
            
        } else if(xPath.endsWith("/tp/label")) {
        	
            // Labels apply to the trip currently open.
            currentTrip.setLabel(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/n")) {
        	
        	// Point names may contain placeholders that are replaced with localized words below.
        	if (innerText != null) {
        		
	        	// Replace crossing separator chunk
	            String crossingSeparator = ContextProvider.getInstance().getContext().getString(R.string.crossing_separator);
	            // Each placeholder is matched as a literal by escaping the $ signs in the regex.
	            innerText = innerText.replaceAll("\\$XINT\\$", crossingSeparator);
	
	            // The four compass placeholders are replaced with their localized words in the
	            // same way.
	            String north =ContextProvider.getInstance().getContext().getString(R.string.north);
	            innerText = innerText.replaceAll("\\$N\\$", north);
	
	            String east = ContextProvider.getInstance().getContext().getString(R.string.east);
	            innerText = innerText.replaceAll("\\$E\\$", east);
	
	            String south = ContextProvider.getInstance().getContext().getString(R.string.south);
	            innerText = innerText.replaceAll("\\$S\\$", south);
	
	            String west = ContextProvider.getInstance().getContext().getString(R.string.west);
	            innerText = innerText.replaceAll("\\$W\\$", west);
        	
        	}
        	
            // Check for a translation request
            if(innerText.contains("$UNKNOWN_POINT$")) {
            	
                // An unknown-point placeholder is replaced by the localized text for an unknown
                // point.
                String pointName = innerText.replaceAll("\\$UNKNOWN_POINT\\$", ContextProvider.getInstance().getContext().getString(R.string.unknown_point));
                // The translated name is set on the point being built.
                this.currentPoint.setName(pointName);
                
            } else {
            	
            	// Normal String
                this.currentPoint.setName(innerText);
                
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/gid")) {
        	
        	// Global ids go into the point's additional stop information.
        	this.currentPoint.getAdditionalStopInformation().globalId = innerText;
        	
        } else if (xPath.endsWith("/tp/ls/l/ps/p/pgid")) {
        	
        	// The point global id is stored separately from the global id.
        	this.currentPoint.getAdditionalStopInformation().pointGlobalId = innerText;
        	
        } else if (xPath.endsWith("/tp/ls/l/ps/p/fK")) {
        	
            // Foreign key of the point, stored unchanged.
            this.currentPoint.setForeignKey(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/id")) {
        	
            // The id is later compared with passed stop ids and special ids when the point closes.
            this.currentPoint.setID(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/pc")) {
        	
            // Place name of the point.
            this.currentPoint.setPlaceName(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/c")) {
        	
            // Coordinates are expected as two comma-separated numbers; other counts are logged and
            // ignored, while non-numeric parts make parseDouble throw.
            String[] coordinates = innerText.split(",");

            // With exactly two parts both are parsed as doubles.
            if (coordinates.length == 2) {
            	
                // The point is checked for null before use.
                if (this.currentPoint != null) {
                    // First part is stored as x, second as y.
                    this.currentPoint.setCoords(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                }
                
            } else {
            	
                // Malformed coordinates leave the point without them.
                Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'.");
                
            }

        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/cp")) {
        	
            // Parent coordinates follow the same two-number rule as the point's own coordinates.
            String[] coordinates = innerText.split(",");
            
            // Only exactly two parts are accepted.
            if (coordinates.length == 2) {
            	
                // The point is checked for null before use.
                if (this.currentPoint != null) {
                    // Stored as the parent's x and y.
                    this.currentPoint.setParentCoords(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                }
                
            } else {
            	
                // Malformed parent coordinates are logged and skipped.
                Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'.");
                
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/pl")) {
        	
        	// Platforms are stored only when the app is configured to show them.
        	if(AppConfig.getInstance().TripEvents_ShowPlatform) {
	            // Whitespace and '#' are removed, so "# 3" becomes "3".
	            innerText = innerText.trim();
	            // The '#' removal is followed by a second trim.
	            if(innerText.contains("#"))
	            	innerText = innerText.replace("#", "").trim();
	
	            // An empty result leaves the platform string unset.
	            if(innerText.length() > 0)
	            	this.currentPoint.setPlatformString(innerText);      
        	}
            
        } else if(xPath.endsWith("/tp/ls/l/ps/p/r/divaPl")) {
        	
            // Raw platform value kept separately from the display platform string.
            this.currentPoint.setDivaPlatform(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/r/a")) {
        	
            // Area of the point.
            this.currentPoint.setArea(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/st/da")) {
        	
        	// When a date part is already stored and its length is not 8, the new text is appended
        	// to it; otherwise the new text replaces it.
        	if(currentDateString != null && currentDateString.length() != 8) {
        		
        		// When all arrivals / departures are requested the API sends the date twice
        		currentDateString+=innerText;
	        	
        	} else {
        		
	            // A first or complete date replaces the stored one.
	            currentDateString = innerText;
	            
        	}
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/st/t")) {
        	
            // The time is combined with the date stored just before.
            currentTimeString = innerText;

            // Without a date no stamp is set for this point.
            if(currentDateString != null) {
            	
	        	// Planned stamp from date and time.
	        	long timeStamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
		        // The planned time is set on the point.
		        this.currentPoint.setPlannedTime(timeStamp);
		        // Also set the real time, unless it has already been set
	            if(this.currentPoint.getRealTime() == -1) {
	            	// -1 marks a real time not yet set, so the planned stamp is used as the
	            	// initial real time.
	            	this.currentPoint.setRealTime(timeStamp);
	            }
            }
            
        } else if (xPath.endsWith("/tp/ls/l/m/n") && (this.currentMotHelperObject != null)) {
        	// only use if no line number is given which happens for all 'light versions'
        	if(currentMotHelperObject.nu == null || currentMotHelperObject.nu.length() == 0) {
        		// An empty number is filled from the long name.
        		currentMotHelperObject.nu = innerText;
        	}
        	// A missing long name is filled from the same text.
        	if(currentMotHelperObject.n == null) {
        		// Later nu or de elements may still replace this value.
        		currentMotHelperObject.n = innerText;
        	}
        } else if (xPath.endsWith("/tp/ls/l/m/nu")) {
        	// Note: No line name exists for FootWalks
        	if(this.currentMotHelperObject != null) {
	        	// The explicit number replaces anything /m/n put there.
	        	currentMotHelperObject.nu = innerText;
	        	// The number doubles as the long name only when no name has been set.
	        	if(currentMotHelperObject.n == null) {
		       		// This fills the long name only when /m/n has not arrived yet.
		       		currentMotHelperObject.n = innerText;
		       	}
        	}
        } else if(xPath.endsWith("/tp/ls/l/m/de") && this.currentMotHelperObject != null && !innerText.equals("")) {
	    	// A non-empty de text overrides the long name set by n or nu.
	    	currentMotHelperObject.n = innerText;
        } else if(xPath.endsWith("/tp/ls/l/m/des") && this.currentMotHelperObject != null)
        	currentMotHelperObject.des = innerText;
        else if (xPath.endsWith("/tp/ls/l/m/co") && this.currentMotHelperObject != null) {
        	// Means-of-transport code; parsed as an int when /m closes.
        	currentMotHelperObject.co = innerText;
        } else if (xPath.endsWith("/tp/ls/l/m/mtsub") && this.currentMotHelperObject != null) {
        	// Subtype text, parsed as an int when /m closes if not empty.
        	currentMotHelperObject.mtsub = innerText;
        } else if (xPath.endsWith("/tp/ls/l/m/ty") && (this.currentMotHelperObject != null)) {
        	// A ty text containing 2147483647 is replaced by "107" so the later parse yields a
        	// small code.
        	if(!innerText.contains("2147483647"))
        		currentMotHelperObject.ty = innerText;
        	else
        		currentMotHelperObject.ty = "107";
        } else if (xPath.endsWith("/tp/ls/l/m/tco") && (this.currentMotHelperObject != null)) {
        	// The trip code goes straight onto the leg instead of through the helper object.
        	currentPartialTrip.setTripCode(innerText);
        } else if (xPath.endsWith("/tp/ls/l/m")) {
        	
        	
        	// Set the line name (e.g. U5)
            currentPartialTrip.setLineName(currentMotHelperObject.nu);
            
            // Set the display-worthy name of the line (e.g. U-Bahn Linie 5, potentially with timestamp and/or station)
            currentPartialTrip.setLongLineName(currentMotHelperObject.n);
            
            // Set destination text, e.g. 'Berlin Hauptbahnhof'
            currentPartialTrip.setTowardsText(currentMotHelperObject.des);
            
            // Set the MOT subtype, to be used for separating SEV bus journeys from regular bus journeys etc.
            if (!currentMotHelperObject.mtsub.isEmpty()) {
                // A non-numeric mtsub makes Integer.parseInt throw out of endElement.
                currentPartialTrip.setSubMot(Integer.parseInt(currentMotHelperObject.mtsub));
            }
            // similar to above, but for VVS rides
            if (currentMotHelperObject.n != null && currentMotHelperObject.n.contains("VVS-Rider")) {
                // A long name containing this marker forces subtype 801, overriding any mtsub.
                currentPartialTrip.setSubMot(801);
            }
            
            // co is used unless configuration forces the ty value; a non-numeric co throws.
            if(AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT == false && currentMotHelperObject.co != null) {
            	// Parsed code before the elevator substitution.
            	int co = Integer.parseInt(currentMotHelperObject.co);
            	
                // Special handling for elevators
                if(co == 102 || co == 101)
                    co = 107;
                
                // The line has a co attribute, such as 107 (bus)
            	currentPartialTrip.setMot(co);
                // The line keeps the same code as the leg.
                currentPartialTrip.getLine().setMotType(co);
            }

            // ty is applied only when the leg's mot is still negative, i.e. no co was used.
            if (currentPartialTrip.getMot() < 0 && currentMotHelperObject.ty != null) {
                // A non-numeric ty throws; the 2147483647 substitution above prevents that value
                // from being parsed.
                int ty = Integer.parseInt(currentMotHelperObject.ty);
                
                // Special handling for elevators
                if(ty == 102 || ty == 101)
                    ty = 107;
                
                // The line doesn't have a co attribute, but a ty attribute which we take as fallback
                currentPartialTrip.setMot(ty);
                // The line gets the same fallback code.
                currentPartialTrip.getLine().setMotType(ty);
            }

            // The dv values are copied onto the leg's line.
            currentPartialTrip.getLine().setBranch(currentMotHelperObject.branch);
            // Direction from dv/dct.
            currentPartialTrip.getLine().setDirection(currentMotHelperObject.dct);
            // Line id from dv/li.
            currentPartialTrip.getLine().setId(currentMotHelperObject.li);
            // Extension from dv/su; an empty su was stored as a single space.
            currentPartialTrip.getLine().setExtension(currentMotHelperObject.su);
            // Project from dv/pr.
            currentPartialTrip.getLine().setProject(currentMotHelperObject.pr);
            // Network from dv/ne.
            currentPartialTrip.getLine().setNet(currentMotHelperObject.ne);
            // Line destination mirrors the towards text set above.
            currentPartialTrip.getLine().setDestination(currentMotHelperObject.des);

            // Cleared so stray /m children after the close are ignored by their null checks.
            this.currentMotHelperObject = null;
            
		} else if (xPath.endsWith("/tp/ls/l/interchange/pt")) {
			
			// Route coordinates of the interchange walk; the leg later adds the walk only if its
			// route has points.
			this.interchangeFootwalk.setCoordString(innerText);
			
		} else if (xPath.endsWith("/tp/ls/l/interchange/d")) {
			
			// Walk duration in minutes; non-numeric text throws.
			int time = Integer.parseInt(innerText);

			// The walk starts when the leg arrives, using the leg's destination times, so the
			// leg's points must already be parsed.
			this.interchangeFootwalk.getOrigin().setPlannedTime(this.currentPartialTrip.getDestination().getPlannedTime());
			// Real start time comes from the leg's real arrival.
			this.interchangeFootwalk.getOrigin().setRealTime(this.currentPartialTrip.getDestination().getRealTime());
			
			// The end is the leg's arrival plus the minutes in milliseconds; d=4 adds 240000 ms.
			this.interchangeFootwalk.getDestination().setPlannedTime(this.currentPartialTrip.getDestination().getPlannedTime() + (60 * 1000 * time));
			// The real end is shifted by the same amount from the leg's real arrival.
			this.interchangeFootwalk.getDestination().setRealTime(this.currentPartialTrip.getDestination().getRealTime() + (60 * 1000 * time));
			
		} else if (xPath.endsWith("/tp/ls/l/pt")) {
			
			// Route coordinates of the leg as one string.
			this.currentPartialTrip.setCoordString(innerText);
			
        } else if (xPath.endsWith("/tp/ls/l/realtime")) {
        	
        	// Only the text "1" marks the leg as realtime monitored; anything else clears it.
        	if(innerText.equals("1")) {
        		// Realtime monitoring is enabled for the leg.
        		this.currentPartialTrip.setRealtimeMonitored(true);
        	} else {
        		// Any other text, including empty, disables monitoring.
        		this.currentPartialTrip.setRealtimeMonitored(false);
        	}
    		
        } else if (xPath.endsWith("/tp/dts")) {
        	
			 // Parking data was created when this element opened; non-numeric text throws.
			 this.currentParkingData.walkTimeToCar = Integer.parseInt(innerText);
        
        } else if (xPath.endsWith("/tp/dtd")) {
               
             // Time to find the car, in the same parking object.
             this.currentParkingData.timeToFindCar = Integer.parseInt(innerText);
        
        } else if (xPath.endsWith("/tp/std")) {
               
             // Walk time from the car to the destination.
             this.currentParkingData.walkTimeToDestination = Integer.parseInt(innerText);
                   
        } else if (xPath.endsWith("/tp/ls/l/elevationData/minAlt")) {
        	
        	// Leg elevation values are parsed as doubles; non-numeric text throws.
        	double value = Double.parseDouble(innerText);
        	// Minimum altitude of the leg.
        	this.currentPTElevationData.setMinHeightMeters(value);
			
		} else if (xPath.endsWith("/tp/ls/l/elevationData/maxAlt")) {
			
			// Maximum altitude of the leg.
			double value = Double.parseDouble(innerText);
	        // Stored on the leg's elevation object.
	        this.currentPTElevationData.setMaxHeightMeters(value);
	        
		} else if (xPath.endsWith("/tp/ls/l/elevationData/maxGrad")) {
			
			// Maximum incline percent.
			double value = Double.parseDouble(innerText);
	        // Stored as the incline.
	        this.currentPTElevationData.setMaxInclinePercent(value);
	        
		} else if (xPath.endsWith("/tp/ls/l/elevationData/maxSlope")) {
			
			// Maximum decline percent.
			double value = Double.parseDouble(innerText);
	        // Stored as the decline.
	        this.currentPTElevationData.setMaxDeclinePercent(value);	
	        
		} else if(xPath.endsWith("/tp/ls/l/elevationData/altDiffUp")) {
			
			// Total meters climbed.
			double value = Double.parseDouble(innerText);
	        // Stored as total incline.
	        this.currentPTElevationData.setTotalInclineMeter(value);	
	        
		} else if(xPath.endsWith("/tp/ls/l/elevationData/altDiffDown")) {
			
			// Total meters descended.
			double value = Double.parseDouble(innerText);
	        // Stored as total decline.
	        this.currentPTElevationData.setTotalDeclineMeters(value);	
	        
		} else if(xPath.endsWith("/tp/ls/l/elevationData/distUp")) {
			
			// Distance travelled uphill.
			double value = Double.parseDouble(innerText);
		    // Stored as upward meters.
		    this.currentPTElevationData.setTotalUpwardMeters(value);	
		    
		} else if(xPath.endsWith("/tp/ls/l/elevationData/distDown")) {
			
			// Distance travelled downhill.
			double value = Double.parseDouble(innerText);
	        // Stored as downward meters.
	        this.currentPTElevationData.setTotalDownwardMeters(value);	       
	        
	    } else if(xPath.endsWith("/tp/addData/cals/cal/n")) {
        	
        	// Profile name of the latest energy consumption entry.
        	this.currentEnergyConsumption.profileName = innerText;
        	
        } else if(xPath.endsWith("/tp/addData/cals/cal/w")) {
        	
        	// Invalid numbers leave the field at its previous value.
        	try {
        		
        		// Calories when walking.
        		this.currentEnergyConsumption.caloriesByWalking = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
            
        } else if(xPath.endsWith("/tp/addData/cals/cal/b")) {
        	
        	// Invalid numbers are ignored here as well.
        	try {
        		
        		// Calories when cycling.
        		this.currentEnergyConsumption.caloriesByBike = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
        	
        } else if(xPath.endsWith("/tp/addData/co2Data/co2/n")) {
        	
        	// Name of the latest CO2 entry.
        	this.currentCO2Data.name = innerText;
        	
        } else if(xPath.endsWith("/tp/addData/co2Data/co2/eF")) {
        	
        	// Lower bound of emissions; invalid numbers are ignored.
        	try {
        		
        		// Stored as the lower emission boundary.
        		this.currentCO2Data.emissionLowerBoundary = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
            
        } else if(xPath.endsWith("/tp/addData/co2Data/co2/eT")) {
        	
        	// Upper bound of emissions; invalid numbers are ignored.
        	try {
        		
        		// Stored as the upper emission boundary.
        		this.currentCO2Data.emmissionUpperBoundary = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
        	
        } else if(xPath.endsWith("/tp/addData/carCosts/carCost/n")) {
        	
        	// Name of the latest car cost entry.
        	this.currentCarCosts.name = innerText;
        	
        } else if(xPath.endsWith("/tp/addData/carCosts/carCost/dC")) {
        	
        	// Depreciation costs; invalid numbers are ignored.
        	try {
        		
        		// Stored as depreciation costs.
        		this.currentCarCosts.deprecationCosts = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
            
        } else if(xPath.endsWith("/tp/addData/carCosts/carCost/sum")) {
        	
        	// Total costs; invalid numbers are ignored.
        	try {
        		
        		// Stored as the total costs.
        		this.currentCarCosts.totalCosts = Double.parseDouble(innerText);
        	
        	} catch(NumberFormatException ex) {
        	
        		// Don't set this value, if it's not a valid double
        		
        	}
        	
        } else if (xPath.endsWith("/tp/ns/no/tx")) {
       
            // Only &lt; and &gt; are decoded. The header is set from the untrimmed text when it is
            // missing.
            innerText = innerText.replaceAll("&lt;", "<");
            innerText = innerText.replaceAll("&gt;", ">");
            // The note text is stored trimmed.
            this.currentTripNote.setText(innerText.trim());
            
            if (currentTripNote.getHeader() == null
                    || this.currentTripNote.getHeader().length() == 0) {
            	
                this.currentTripNote.setHeader(innerText);
                
            }
            
        } else if (xPath.endsWith("/tp/ns/no/ty")) {
        	
            // Type of the trip note.
            this.currentTripNote.setType(innerText);
            
        } else if (xPath.endsWith("/tp/ns/no/sty")) {
            
            // Subtype of the trip note.
            this.currentTripNote.setSubType(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/id")) {
        	
        	// Id of the leg note.
        	this.currentNote.setId(innerText);
        	
        } else if (xPath.endsWith("/tp/ls/l/ns/no/he")) {
            
            // The header is decoded the same way as note texts.
            innerText = innerText.replaceAll("&lt;", "<");
            innerText = innerText.replaceAll("&gt;", ">");
            // Stored untrimmed as the header.
            this.currentNote.setHeader(innerText);
            
            // A note without text so far takes the trimmed header as its text; a later tx replaces
            // it.
            if (currentNote.getText() == null
                    || this.currentNote.getText().length() == 0) {
            	
            	// Trimmed header used as fallback text.
            	this.currentNote.setText(innerText.trim());
            	
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/tx")) {
            
            // Leg note text decoding mirrors the trip note.
            innerText = innerText.replaceAll("&lt;", "<");
            innerText = innerText.replaceAll("&gt;", ">");
            // Text is stored trimmed.
            this.currentNote.setText(innerText.trim());
            
            // An empty header is filled from the untrimmed text, as for trip notes.
            if (this.currentNote.getHeader() == null
                    || this.currentNote.getHeader().length() == 0) {
                // Untrimmed text used as the header.
                this.currentNote.setHeader(innerText);
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/ty")) {
            
            // Type of the leg note.
            this.currentNote.setType(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/sty")) {
            
            // Subtype of the leg note.
            this.currentNote.setSubType(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/hr")) {
            
            // Reference link of the leg note.
            this.currentNote.setReferenceLink(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/apc")) {
            
            // Appearance of the leg note.
            this.currentNote.setAppearance(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ns/no/pri")) {
            
            // Empty priority text leaves the note's priority unchanged.
            if (innerText.length() > 0) {
                // Priority is stored as text.
                this.currentNote.setPriority(innerText);
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/di")) {
        	
            // The action decides later whether the instruction is kept.
            this.currentTurnInstruction.setAction(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/ds")) {
        	
            // Distance must be an integer; other text throws.
            int distance = Integer.parseInt(innerText);
            // This distance also becomes the distanceTo of the next instruction.
            this.currentTurnInstruction.setDistance(distance);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/down")) {
        		
            // Meters down, parsed as an int.
            int down = Integer.parseInt(innerText);
            // Stored on the instruction.
            this.currentTurnInstruction.setDown(down);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/up")) {
        	
            // Meters up, parsed as an int.
            int up = Integer.parseInt(innerText);
            // Stored on the instruction.
            this.currentTurnInstruction.setUp(up);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/n")) {
        	
            // Street or location name.
            this.currentTurnInstruction.setLocationName(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/man")) {
        	
            // Maneuver action; used as fallback action for some unknown turn directions.
            this.currentTurnInstruction.setManAction(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/c")) {
        	
            // Coordinates as "x,y"; stored as floats.
            String[] coordinates = innerText.split(",");
            
            // Any failure, including a missing second part, is caught here.
            try {
            	
                // First part is x.
                this.currentTurnInstruction.setX(Float.parseFloat(coordinates[0]));
                // Second part is y.
                this.currentTurnInstruction.setY(Float.parseFloat(coordinates[1]));
                
            } catch (Exception e) {
            	
                // Malformed coordinates are logged and the instruction keeps no position.
                Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'");
                
            }
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/lvl")) {
        	
            // Floor level; non-numeric text throws.
            this.currentTurnInstruction.setLevel(Integer.parseInt(innerText));
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/ty")) {
        	
            // The text must equal a SignType constant name, otherwise valueOf throws.
            this.currentSign.setType(Sign.SignType.valueOf(innerText));
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/tx")) {
        	
            // Sign text.
            this.currentSign.setText(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/ur")) {
        	
            // Sign URL.
            this.currentSign.setUrl(innerText);
            
        } else if (xPath.endsWith("/tp/ls/l/ps/p/ind/instruction")) {
        	
        	// Indoor instructions come as one '#'-separated string; see
        	// generateIndoorTurnInstruction.
        	TurnInstruction indoorTurnInstruction = generateIndoorTurnInstruction(innerText);
        	// Unparsable instructions (null) are skipped.
        	if(indoorTurnInstruction != null)
        		this.currentPoint.getIndoorInstruction().add(indoorTurnInstruction);
        	
        } else if (xPath.endsWith("/tp/tcs/tc/n")) {
            
            // Adult and child display names are both derived from the server's ticket name.
            String name = Ticket.getTranslatedName(innerText);
            // Child name comes from its own translation.
            String childName = Ticket.getTranslatedNameChild(innerText);
            
            // Taxi suffix is added only when configured and the most recently parsed leg has mot
            // 105.
            String taxiSuffix = "";
            if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip.getMot() == 105) {
            	// The suffix changes the adult key only.
            	taxiSuffix = ".Taxi";
            }

            // Display name of the adult ticket.
            this.currentTicketAdult.setName(name);
            // The key is used later for fare attributes, virtual ticket names and child detection.
            this.currentTicketAdult.setKey(innerText + taxiSuffix);
            
            // Display name of the child ticket.
            this.currentTicketChild.setName(childName);
            // The child key gets ".Child" and no taxi suffix.
            this.currentTicketChild.setKey(innerText + ".Child");
            
        } else if (xPath.endsWith("/tp/tcs/tc/fa")) {
        	
            // Empty fare text leaves the fare unchanged.
            if (innerText.trim().length() > 0) {
            	
                // Non-numeric text is caught below.
                try {
                    // Parsed from the trimmed text.
                    float fare = Float.parseFloat(innerText.trim());
                    // Stored as the adult fare.
                    this.currentTicketAdult.setFare(fare);
                    
                } catch (NumberFormatException e) {
                	
                    // A non-numeric fare becomes -1 and the raw text is kept as an attribute under
                    // the ticket key, so n must precede fa.
                    this.currentTicketAdult.setFare(-1);
                    // The attribute key is the ticket key set from the name.
                    this.currentTicketAdult.addAttribute(currentTicketAdult.getKey(), innerText);
                    
                }
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/faBr")) {
        	
            // Gross fare is optional; invalid text is ignored.
            try {
            	
                // Parsed from the untrimmed text.
                float fare = Float.parseFloat(innerText);
                // Stored as the adult gross fare.
                this.currentTicketAdult.setGrossFare(fare);
                
            } catch (NumberFormatException e) {
            	
                // Not critical.
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/attrs/attr/n")) {
        	
            // The ticket attribute paths match here first, so the generic attr branches further
            // down do not see /tp/tcs/tc paths.
            currentTicketAttributeKey = innerText;
            
        } else if (xPath.endsWith("/tp/tcs/tc/attrs/attr/v")) {
        	
            // WithoutPossessedTicket becomes a boolean flag; other attributes are stored on the
            // adult ticket.
            if (currentTicketAttributeKey.equals("WithoutPossessedTicket")) {
                // Only the exact text "true" sets the flag.
                currentTicketAdult.setWithoutPossessedTickets(innerText.equals("true"));
            } else {
                // Other attributes are kept under their own name.
                currentTicketAdult.addAttribute(currentTicketAttributeKey, innerText);
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/com")) {
        	
            // Comment of the adult ticket.
            currentTicketAdult.setComment(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/tc/net")) {
        	
            // Network id is trimmed and shared by both tickets; "hnv" keeps tickets out of the
            // trip later.
            String value = innerText.trim();
            // Stored on the adult ticket.
            currentTicketAdult.setTrafficNetworkId(value);
            // Stored on the child ticket too.
            currentTicketChild.setTrafficNetworkId(value);
            
        } else if (xPath.endsWith("/tp/tcs/tc/pe")) {
        	
            // Person type is shared by both tickets.
            String value = innerText.trim();
            // Stored on the adult ticket.
            currentTicketAdult.setPerson(value);
            // Stored on the child ticket too.
            currentTicketChild.setPerson(value);
            
            // An adult ticket for CHILD gets ".Child" appended once; the check uses the untrimmed
            // text and needs the key from n.
            if (innerText.equals("CHILD") && ! currentTicketAdult.getKey().endsWith(".Child")) {
            	
                // The suffix is appended to the existing key.
                currentTicketAdult.setKey(currentTicketAdult.getKey() + ".Child");
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/fc")) {
        	
            // Empty child fare text leaves the fare unchanged.
            if (innerText.trim().length() > 0) {
            	
                // Non-numeric text is caught below.
                try {
                    // Parsed from the trimmed text.
                    float fare = Float.parseFloat(innerText.trim());
                    // Stored as the child fare.
                    currentTicketChild.setFare(fare);
                    
                } catch (NumberFormatException e) {
                	
                    // A non-numeric child fare becomes -1; unlike the adult no attribute is
                    // stored.
                    currentTicketChild.setFare(-1);
                    
                }
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/ua")) {
        	
            // Units stay text; empty text clears them to null.
            if (innerText.trim().length() > 0) {
            	
                // The units text is stored without parsing.
                try {
                    // Trimmed before storing.
                    String units = innerText.trim();
                    // Stored as adult units.
                    this.currentTicketAdult.setUnits(units);
                    
                } catch (NumberFormatException e) {
                	
                    // Units are cleared here.
                    this.currentTicketAdult.setUnits(null);
                    
                }
                
            }else {
            	
                // Empty text leaves the adult without units.
                this.currentTicketAdult.setUnits(null);
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/uc")) {
        	
            // Child units follow the same rule.
            if (innerText.trim().length() > 0) {
            	
                // The units text is stored without parsing.
                try {
                    // Trimmed before storing.
                    String units = innerText.trim();
                    // Stored as child units.
                    currentTicketChild.setUnits(units);
                    
                } catch (NumberFormatException e) {
                	
                    // Units are cleared here.
                    this.currentTicketAdult.setUnits(null);
                    
                }
                
            } else {
            	
                // Empty text leaves the child without units.
                currentTicketChild.setUnits(null);
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/tc/un")) {
        	
            // The unit name is shared by both tickets.
            this.currentTicketAdult.setUnitName(innerText);
            // Stored on the child ticket too.
            currentTicketChild.setUnitName(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/tc/id")) {

        	// id and ida both set the adult uid; the later one wins.
        	this.currentTicketAdult.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/tc/ida")) { // same as id
        	
        	// Same target as id.
        	this.currentTicketAdult.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/tc/idc")) {
        	
            // Child uid.
            currentTicketChild.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/tc/cat")) {
        	
            // Category is shared by both tickets.
            this.currentTicketAdult.setCategory(innerText);
            // Stored on the child ticket too.
            currentTicketChild.setCategory(innerText);
            
        } else if (xPath.endsWith("/tp/zs/z")) { // tariff zones 
        	
        	// Tariff zones are kept without duplicates, in first-seen order.
        	if (!currentTrip.getTariffZones().contains(innerText)) {
        		// A new zone is appended.
        		currentTrip.getTariffZones().add(innerText);
        	}
            
        } else if (xPath.endsWith("/tp/czs/z")) { // combined tariff zones
        	
        	// Combined zones get the same duplicate check.
        	if (!currentTrip.getCombinedTariffZones().contains(innerText)) {
        		// A new combined zone is appended.
        		currentTrip.getCombinedTariffZones().add(innerText);
        	}
        	
        } else if (xPath.endsWith("/tp/tcs/tc/ix") || xPath.endsWith("/tp/tcs/tc/fromPR")) {
        	
            // Any failure, such as non-numeric text or a null network id, is swallowed and the
            // ticket is not assigned to a leg.
            try {
            	
                // Starting leg index from ix or fromPR.
                Integer from = new Integer(innerText);
                
                // In virtual mode the adult ticket is assigned to each index from the start up to
                // the current leg count minus one.
                if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
		            
		            // The leg count includes interchange legs added so far.
		            for(int i = from; i < currentTrip.getPartialTripCount(); i++) {
		
		            	// Same lazy list creation as addPartialTripTicket.
		            	ArrayList<Ticket> list;
		            	// A missing list is created for this index.
		            	if(!partialTripTickets.containsKey(i)) {
		            		// New empty list.
		            		list = new ArrayList<Ticket>();	
		            		// Registered under the index.
		            		partialTripTickets.put(i, list);
		            	} else {
		            		// Existing list reused.
		            		list = partialTripTickets.get(i);
		            	}
		            	
		            	// Add only, if it's certainly NOT added yet
		            	if (!list.contains(this.currentTicketAdult)) {
		            		
		            		// Do not add the ticket, if it's a 'hnv' ticket (and parse it as normal)
		            		if (!this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
		            			// Network "hnv" tickets are not assigned, although the loop
		            			// continues.
		            			list.add(this.currentTicketAdult);
		            		}
		                
		                // Stored has been found.
		            	} else { 
		                	// Stops at the first index that already holds this ticket, e.g. one
		                	// added by a preceding toPR.
		                	break;  
		                } 
		            } //for
		            
                } else /* we add only to the start station */ {
                	
                	// Without virtual mode the ticket goes only to its start index.
                	if(!this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
                		// Added once to the start leg.
                		this.addPartialTripTicket(currentTicketAdult, from);
                	}
                
                }               
 
            } catch (Exception e) {
            	
                // Ignore.
            }    
            
        } else if (xPath.endsWith("/tp/tcs/tc/toPR")) {
        	
            // Failures are swallowed like for ix.
            try {
            	
            	// The end index is used only in virtual mode.
            	if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
            		// End leg index; non-numeric text is swallowed.
            		Integer to = new Integer(innerText);
            		// Network "hnv" tickets are skipped.
            		if(!this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
            			// Added once to the end leg.
            			this.addPartialTripTicket(currentTicketAdult, to);
            		}
            	}
 
            } catch (Exception e) {
            	
                // Ignore.
            } 
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/refs/ref")) {
        	
            // Zones referenced by a ticket combination are recorded on the trip.
            currentTrip.addCoveredZone(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/n")) {
            
            // Combination names follow the same rules as plain ticket names.
            String name = Ticket.getTranslatedName(innerText);
            // Child name from its own translation.
            String childName = Ticket.getTranslatedNameChild(innerText);
            
            // The taxi suffix rule uses the last parsed leg.
            String taxiSuffix = "";
            // Suffix only when configured and the last leg has mot 105.
            if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip.getMot() == 105) {
            	// Set to ".Taxi".
            	taxiSuffix = ".Taxi";
            }

            // Combination adult name.
            this.currentTicketCombinationAdult.setName(name);
            // Key with optional taxi suffix.
            this.currentTicketCombinationAdult.setKey(innerText + taxiSuffix);
            
            // Combination child name.
            this.currentTicketCombinationChild.setName(childName);
            // Child key with ".Child".
            this.currentTicketCombinationChild.setKey(innerText + ".Child");
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/fa")) {
        	
            // Combination fares follow the plain ticket rules.
            if (innerText.trim().length() > 0) {
            	
                // Non-numeric text is caught below.
                try {
                    // Parsed from the trimmed text.
                    float fare = Float.parseFloat(innerText.trim());
                    // Stored as the combination adult fare.
                    this.currentTicketCombinationAdult.setFare(fare);
                    
                } catch (NumberFormatException e) {
                	
                    // Non-numeric fare becomes -1 and the text is kept under the key.
                    this.currentTicketCombinationAdult.setFare(-1);
                    // The attribute key is the combination key.
                    this.currentTicketCombinationAdult.addAttribute(currentTicketCombinationAdult.getKey(), innerText);
                    
                }
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/faBr")) {
        	
            // Optional gross fare.
            try {
            	
                // Parsed from the untrimmed text.
                float fare = Float.parseFloat(innerText);
                // Stored as the gross fare.
                this.currentTicketCombinationAdult.setGrossFare(fare);
                
            } catch (NumberFormatException e) {
            	
                // Not critical.
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/attrs/attr/n")) {
        	
            // Key of a combination ticket attribute.
            currentTicketAttributeKey = innerText;
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/attrs/attr/v")) {
        	
            // For combinations only WithoutPossessedTicket is used; other attribute values are not
            // stored.
            if (currentTicketAttributeKey.equals("WithoutPossessedTicket")) {
                // Only "true" sets the flag.
                currentTicketCombinationAdult.setWithoutPossessedTickets(innerText.equals("true"));
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/com")) {
        	
            // Comment of the combination adult ticket.
            currentTicketCombinationAdult.setComment(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/net")) {
        	
            // Network id shared by both combination tickets.
            String value = innerText.trim();
            // Stored on the adult ticket.
            currentTicketCombinationAdult.setTrafficNetworkId(value);
            // Stored on the child ticket too.
            currentTicketCombinationChild.setTrafficNetworkId(value);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/pe")) {
        	
            // Person type shared by both.
            String value = innerText.trim();
            // Stored on the adult ticket.
            currentTicketCombinationAdult.setPerson(value);
            // Stored on the child ticket too.
            currentTicketCombinationChild.setPerson(value);
            
            // CHILD adds ".Child" to the adult key once.
            if (innerText.equals("CHILD") && ! currentTicketCombinationAdult.getKey().endsWith(".Child")) {
            	
                // The suffix is appended to the key.
                currentTicketCombinationAdult.setKey(currentTicketCombinationAdult.getKey() + ".Child");
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/fc")) {
        	
            // Child fare, same rules as plain tickets.
            if (innerText.trim().length() > 0) {
            	
                // Non-numeric text is caught below.
                try {
                    // Parsed from the trimmed text.
                    float fare = Float.parseFloat(innerText.trim());
                    // Stored as child fare.
                    currentTicketCombinationChild.setFare(fare);
                    
                } catch (NumberFormatException e) {
                	
                    // Non-numeric becomes -1.
                    currentTicketCombinationChild.setFare(-1);
                    
                }
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/ua")) {
        	
            // Units as text, empty clears.
            if (innerText.trim().length() > 0) {
            	
                // Units are not parsed.
                try {
                    // Trimmed.
                    String units = innerText.trim();
                    // Stored as adult units.
                    this.currentTicketCombinationAdult.setUnits(units);
                    
                } catch (NumberFormatException e) {
                	
                    // Units are cleared here.
                    this.currentTicketCombinationAdult.setUnits(null);
                    
                }
                
            } else {
            	
                // Empty text clears adult units.
                this.currentTicketCombinationAdult.setUnits(null);
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/uc")) {
        	
            // Child units, same rule.
            if (innerText.trim().length() > 0) {
            	
                // Units are not parsed.
                try {
                    // Trimmed.
                    String units = innerText.trim();
                    // Stored as child units.
                    currentTicketCombinationChild.setUnits(units);
                    
                } catch (NumberFormatException e) {
                	
                    // Units are cleared here.
                    this.currentTicketCombinationAdult.setUnits(null);
                    
                }
                
            } else {
            	
                // Empty text clears child units.
                currentTicketCombinationChild.setUnits(null);
                
            }
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/un")) {
        	
            // Unit name shared by both.
            this.currentTicketCombinationAdult.setUnitName(innerText);
            // Stored on the child ticket too.
            currentTicketCombinationChild.setUnitName(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/id")) {
        	
            // id and ida both set the adult uid.
            this.currentTicketCombinationAdult.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/ida")) { // same as id
        	
            // Same target as id.
            this.currentTicketCombinationAdult.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/idc")) {
        	
            // Child uid.
            currentTicketCombinationChild.setUid(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/cat")) {
        	
            // Category shared by both.
            this.currentTicketCombinationAdult.setCategory(innerText);
            // Stored on the child ticket too.
            currentTicketCombinationChild.setCategory(innerText);
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/ix") || xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/fromPR")) {
        	
            // Failures are swallowed.
            try {
            	
                // Start leg index of the combination.
                Integer from = new Integer(innerText);
                // Combinations are assigned to their start index in both modes, and flagged as
                // combinations.
                addPartialTripTicketCombination(this.currentTicketCombinationAdult, from);
 
            } catch (Exception e) {
            	
                // Ignore.
            }    
            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/toPR")) {
        	
            // Failures are swallowed.
            try {
            	
            	// End index used only in virtual mode.
            	if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
            		// End leg index.
            		Integer to = new Integer(innerText);
            		// Added to the combination list of the end leg.
            		addPartialTripTicketCombination(this.currentTicketCombinationAdult, to);
            	}
 
            } catch (Exception e) {
            	
                // Ignore.
            } 
            
        } else if (xPath.endsWith("/tp/ls/l/m/dv/branch") && (this.currentMotHelperObject != null)) {

			// Line branch from dv.
			this.currentMotHelperObject.branch = innerText;
			
		} else if (xPath.endsWith("/tp/ls/l/m/dv/dct") && (this.currentMotHelperObject != null)) {

			// Line direction from dv.
			this.currentMotHelperObject.dct = innerText;
			
		} else if (xPath.endsWith("/tp/ls/l/m/dv/li") && (this.currentMotHelperObject != null)) {
			
			// Line id from dv.
			this.currentMotHelperObject.li = innerText;
			
		} else if (xPath.endsWith("/tp/ls/l/m/dv/su") && (this.currentMotHelperObject != null)) {
			
			// An empty su is stored as a single space rather than "".
			if (innerText != null && ! innerText.isEmpty()) {
				// Non-empty su is kept unchanged.
				this.currentMotHelperObject.su = innerText;
			} else {
				// Single space for empty su.
				this.currentMotHelperObject.su = " ";
			}
			
		} else if (xPath.endsWith("/tp/ls/l/m/dv/pr") && (this.currentMotHelperObject != null)) {
			
			// Project from dv.
			this.currentMotHelperObject.pr = innerText;
			
		} else if (xPath.endsWith("/tp/ls/l/m/dv/ne") && (this.currentMotHelperObject != null)) {
			
			// Network from dv.
			this.currentMotHelperObject.ne = innerText;
			
        } else if (xPath.endsWith("/tp/ls/l/ti/i/attrs")) {
        	
            // The instruction gets the map created at this attrs start; the map is shared, not
            // copied.
            currentTurnInstruction.setAttributes(this.genericAttributes);
            
        } else if (xPath.endsWith("/tp/ls/l/ti/i/attrs/signs/sign")) {
        	
            // The same map is assigned when this sign path closes.
            currentTurnInstruction.setAttributes(this.genericAttributes);
            
        } else if (xPath.endsWith("/tp/optval")) {
        	
            // Optimization value; non-numeric text throws.
            this.currentTrip.setOptValue(Integer.parseInt(innerText));
            
        } else if (xPath.endsWith("/tp/alt")) {
        	
        	// Any non-zero value marks an alternative trip.
        	if (Integer.parseInt(innerText) != 0) {
	        	// Zero leaves the flag at its default.
	        	this.currentTrip.setAlternativeTrip(true);
        	}
        } else if (xPath.endsWith("/tp/rtex")) {
        	
        	// Real-time explanation parsed as a long.
        	this.currentTrip.setRealTimeExplanation(Long.parseLong(innerText));
        } else if (xPath.endsWith("/tp/aidx")) {
        	
        	// Index kept as text.
        	this.currentTrip.setAdditionaltTripCalculationIndex(innerText);
        	
        } else if (xPath.endsWith("/tp/tim")) {

            // Only "1" marks the trip impossible.
            if("1".equals(innerText))
            	this.currentTrip.setTripImpossible(true);
            
        } else if (xPath.endsWith("/tp/gix")) {
        	
        	// Group index; non-numeric text throws.
        	currentTrip.setGroupIndex(Integer.parseInt(innerText));
            
		} else if (xPath.endsWith("/tc/attrs")) {
			
			// Ticket attributes collected through the generic tc branches are copied into a new
			// map so the next tc's map cannot alter them.
			if (this.ticketAttributes != null && this.ticketAttributes.size() > 0) {
		
				// Fresh map for the copy.
				HashMap<String,String> attributeMap = new HashMap<String, String>();
				// All collected entries are copied.
				attributeMap.putAll(this.ticketAttributes);
				
				// Replaces the adult ticket's attribute map.
				this.currentTicketAdult.setAttributes(attributeMap);
			}
		
		} else if (xPath.endsWith("/tp/attrs")) {
			
			// Trip attributes are copied as well; an empty map leaves the trip's attributes
			// untouched.
			if (this.genericAttributes != null && this.genericAttributes.size() > 0) {
		
				// Fresh map for the copy.
				HashMap<String,String> attributeMap = new HashMap<String, String>();
				// All collected entries are copied.
				attributeMap.putAll(this.genericAttributes);
				
				// Stored on the trip.
				this.currentTrip.setGenericAttributes(attributeMap);
			}
		} else if (xPath.endsWith("/tp/ls/l/ps/p/attrs")) {
			
			// Point attributes are merged into the point's existing map.
			if (this.genericAttributes != null && this.genericAttributes.size() > 0) {
				// Later duplicates overwrite earlier keys.
				this.currentPoint.getAttributes().putAll(this.genericAttributes);
			}
			
		} else if (xPath.contains("tc/attrs/attr/n")) {

			// These contains-checks must stay before the generic ones below, since
			// "tc/attrs/attr/n" also contains "attrs/attr/n".
			this.currentAttributeKey = innerText;

		} else if (xPath.contains("tc/attrs/attr/v")) {
			
			// Stored in the map created when the tc/attrs element opened.
			this.ticketAttributes.put(this.currentAttributeKey, innerText);
        } else if (xPath.contains("attrs/attr/n")) {

			// Catches the remaining attrs/attr/n paths, such as those under trips, points, legs
			// and turn instructions.
			this.currentAttributeKey = innerText;

		} else if (xPath.contains("attrs/attr/v")) {
			
			// Stored in the map created when the nearest /attrs element opened.
			this.genericAttributes.put(this.currentAttributeKey, innerText);  
			
		} else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk") && this.currentPoint!= null && this.currentLink != null) {
			
			// The finished link is added to the point and cleared, so a new lk starts a new
			// object.
			this.currentPoint.getLinks().add(this.currentLink);
			// Cleared after adding.
			this.currentLink = null;
			
        } else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/n") && this.currentPoint != null) {
        	
			// Link label.
			this.currentLink.setLabel(innerText);
			
        } else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/ty") && this.currentPoint != null) {
        	
			// Link type.
			this.currentLink.setType(innerText);
			
        } else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/hr") && this.currentPoint != null) {

			// Link URL.
			this.currentLink.setUrl(innerText);
			
        } else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk") && this.currentNoteLink != null) {
        	
			// The note link is added when its lk closes; a new Link is created at each lk start.
			this.currentNote.getLinks().add(this.currentNoteLink);
			
        } else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk/n") && this.currentNoteLink != null) {
        	
			// Note link label.
			this.currentNoteLink.setLabel(innerText);
			
        } else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk/hr") && this.currentNoteLink != null) {
        	
			// Note link URL.
			this.currentNoteLink.setUrl(innerText);
            
       	} else if (xPath.endsWith("/tp/ls/l/nd/dpt/da")) {
            // Date of a next departure, kept until its time arrives.
            nextDepDateString = innerText;

        } else if (xPath.endsWith("/tp/ls/l/nd/dpt/t")) {
        	
            // Time of the next departure.
            nextDepTimeString = innerText;
            // The stamp is built from date and time before the null check.
            long nextDepartureStamp = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);
            
            // Without a date the entry is ignored.
            if(nextDepDateString != null) {
            	
                // The list is created on the first next departure of the leg.
                if(this.currentPartialTrip.getNextRealtimeDepartures() == null )
                    this.currentPartialTrip.setNextRealtimeDepartures(new ArrayList<Long>());
            	
            	// Reference stamp of the leg's departure.
            	long currentPartialTripPlannedDepartureStamp = this.currentPartialTrip.getDepartureStamp();
            	
            	// Allow a timeshift of +/- 60 minutes around the departure of the partial trip
            	if(nextDepartureStamp >= (currentPartialTripPlannedDepartureStamp-3600000) && nextDepartureStamp <= (currentPartialTripPlannedDepartureStamp+3600000)) {
                    // Kept only within 3600000 ms (one hour) either side of the leg's departure;
                    // with the leg at 10:00, 10:45 is kept and 11:05 is dropped.
                    this.currentPartialTrip.getNextRealtimeDepartures().add(nextDepartureStamp);
            	}
            	
                // Marks when these next departures were received, for each dated entry.
                this.currentPartialTrip.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
                
            }
       	} else if (xPath.endsWith("/tp")) {
        	
       		// Trip elevation object moved onto the trip and cleared for the next trip.
       		currentTrip.setElevationData(currentTripElevationData);
       		// Cleared so the next trip starts without one.
       		currentTripElevationData = null;
       		
			// Per-leg fare distribution is a configuration choice.
			boolean forwardTripPartialTripTicketData = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;
			
			// Skip the partial trip tickets for taxi segments
			if(!AppConfig.getInstance().Ticket_SpecificNamingForTaxi || currentPartialTrip.getMot() != 105) {
			
				// Runs only when leg tickets were received; it also replaces the trip tickets with
				// the customizer's result.
				if(forwardTripPartialTripTicketData && this.partialTripTickets.size() > 0) {
					// Check if there are any tickets that adhere to a specific parts only..
					this.adjustPartialTripTickets(currentTrip);
				}
			}
			
			// Interchanges, platforms, delays and combinations are fixed before the trip is
			// published.
			this.fixSpecificCases(currentTrip);
			
			// Only add reports if trip is within the next 20 minutes or the current one is ongoing
			long now = System.currentTimeMillis();
			// Reports are attached only if the real departure is less than 1200000 ms (20 minutes)
			// ahead and the real arrival was less than 20 minutes ago; a trip leaving in 15
			// minutes qualifies, one leaving in 30 does not.
			if (currentTrip.getRealtimeDepartureStamp() - 1200000L < now
					&& currentTrip.getRealtimeArrivalStamp() + 1200000L >  now) {
				// Each leg is matched against the cached reports.
				for(PartialTrip partialTrip : currentTrip.getPartialTrips())
					addReports(partialTrip);
			}
			  
        	// The finished trip becomes visible in the caller's list.
        	this.trips.add(currentTrip);
            
            // Verbose log of each parsed trip.
            Log.v("TripResponse", "" + currentTrip.hashCode() + ": " + currentTrip.toString());
            
			// The listener is told of each finished trip while parsing continues.
			if(this.liveListener != null) {
				
				// Listener failures are caught so they cannot stop parsing.
				try {
					
					// The request is null when the one-argument constructor was used.
					this.liveListener.onContentUpdate(this.request, currentTrip);
				} catch(Exception ex) {
					
					// The failure is only printed.
					ex.printStackTrace();
					
				}
			}
			
        } else if (xPath.endsWith("/tp/ls/l")) {
        	
            // The leg takes its elevation object, null if none was parsed, and the field is
            // cleared.
            currentPartialTrip.setElevationData(currentPTElevationData);
            // Cleared for the next leg.
            currentPTElevationData = null;
        
            // Individual transport legs are shifted by the delay of the preceding leg; this must
            // run before the leg is added, as it reads the last leg in the list.
            if(this.currentPartialTrip.isIndividualTransport()) {
            	
            	// Adjusts the real times of currentPartialTrip.
            	updateRealtimeForIndividualTransport();
            	
            }
        	
			// The leg is appended after its children are complete.
			currentTrip.addPartialTrip(this.currentPartialTrip);
           
			// An interchange walk follows its leg only when its route has at least one point.
			if(this.interchangeFootwalk != null) {
				// Walks without route points are dropped.
				if(this.interchangeFootwalk.getRoute().getNumRoutePoints() > 0)
					currentTrip.addPartialTrip(this.interchangeFootwalk);	
			}
			
        } else if (xPath.endsWith("/tp/ls/l/ps/p")) {
            
            // Points with the special ids 99999997 and 99999998 are not marked as stops
            if(!this.currentPoint.getID().equals("99999997") && !this.currentPoint.getID().equals("99999998"))
            	this.currentPoint.setType("stop");
			
			// The first point becomes the origin; each later point overwrites the destination, so
			// the last one wins.
			if(currentPartialTrip.getOrigin() == null)			
				currentPartialTrip.setOrigin(this.currentPoint);
			else 
				currentPartialTrip.setDestination(this.currentPoint);
			
			// Cleared so no later element writes into a finished point.
			this.currentPoint = null;
			
        } else if (xPath.endsWith("/tp/seqroutes/sr")) {
        	
        	// find the item which belongs together with the index of the via 
        	String[] split = innerText.split("-");
        	// The first number of the "N-..." text is a 1-based via position, converted to a
        	// 0-based index.
        	int viaID = Integer.parseInt(split[0]) - 1;
			
        	// Each artificial interchange at or before the index pushes it back by one, as those
        	// legs are in the list but not counted by the server; for "2-3" and legs [A,
        	// interchange, B] the index becomes 2.
        	for(int i=0; i<currentTrip.getPartialTrips().size();i++) {
        		// Only artificial interchange legs shift the index.
        		if(currentTrip.getPartialTrip(i).isArtificialInterchange()) {
        			// The comparison uses the already shifted index.
        			if(i <= viaID) {
        				// The index moves past the interchange.
        				viaID++;
        			}
        		}
        	
        	}
        	
        	// Index 0 or lower is not stored as a via.
        	if(viaID > 0)
        		currentTrip.getViaIndices().add(viaID);
        	
		} else if (xPath.endsWith("/tp/ls/l/ns/no")) {
			
			// Closing a leg note decides whether it is kept.
			if(this.currentNote != null) {
				
				// A note without header moves its text into the header and clears the text.
				if(this.currentNote.getHeader() == null || this.currentNote.getHeader().length() == 0) {
					// Text becomes header.
					this.currentNote.setHeader(this.currentNote.getText());
					// Text is emptied.
					this.currentNote.setText("");
				}
				// Notes with headers of at most 2 characters are dropped.
				if(this.currentNote.getHeader() != null && this.currentNote.getHeader().length() > 2) {
					// Kept notes are added to the current leg.
					this.currentPartialTrip.getNotes().add(this.currentNote);					
				}
					
				
				// Cleared for the next note.
				this.currentNote = null;
			}
			
        } else if (xPath.endsWith("/tp/ns/no")) {
        	
			// Trip notes follow the same rules.
			if(this.currentTripNote != null) {
				
				// Missing header is taken from the text.
				if(this.currentTripNote.getHeader() == null || this.currentTripNote.getHeader().length() == 0) {
					// Text becomes header.
					this.currentTripNote.setHeader(this.currentTripNote.getText());
					// Text is emptied.
					this.currentTripNote.setText("");
				}
				// Headers of at most 2 characters are dropped.
				if(this.currentTripNote.getHeader() != null && this.currentTripNote.getHeader().length() > 2) {
					// Kept notes go to the trip.
					this.currentTrip.addTripNote(this.currentTripNote);				
				}		
				// Cleared for the next note.
				this.currentTripNote = null;
			}
			
        } else if (xPath.endsWith("/tp/ls/l/ti/i")) {
        	
        	// Keep turn instructions with a known action
        	if(!this.currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !this.currentTurnInstruction.getAction().equals("NO_ACTION")) {
        		
        		// Kept instructions become the reference for the next distanceTo.
        		this.previousTurnInstruction = this.currentTurnInstruction;
    			// Added to the current leg.
    			currentPartialTrip.getTurnInstructions().add(this.currentTurnInstruction);
        		
        	} else {
        		// Unknown actions that traverse a crossing, leave or enter take over the maneuver action
        		if(this.currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && 
        				(
        				this.currentTurnInstruction.getManAction().equals("TRAVERSE_CROSSING")
        				 || this.currentTurnInstruction.getManAction().equals("LEAVE")
        				 || this.currentTurnInstruction.getManAction().equals("ENTER")
        				 )
        				) {

        			// The maneuver action replaces the unknown direction.
        			currentTurnInstruction.setAction(currentTurnInstruction.getManAction());
                	
                	// It becomes the reference for the next distanceTo.
                	this.previousTurnInstruction = this.currentTurnInstruction;
                    // Added to the current leg.
                    currentPartialTrip.getTurnInstructions().add(this.currentTurnInstruction);
                    
            	} else {
	        		// Lifts are kept with a custom action
	        		if(this.currentTurnInstruction.hasAttribute("INDOOR_TYPE") && this.currentTurnInstruction.getAttributes().get("INDOOR_TYPE").equals("LIFT")) {
	        			
	        			// Lifts are kept with the action CUSTOM; other unknown or no-action
	        			// instructions are dropped and do not become the previous instruction.
	        			currentTurnInstruction.setAction("CUSTOM");
	        			// It becomes the reference for the next distanceTo.
	        			this.previousTurnInstruction = this.currentTurnInstruction;
	                    // Added to the current leg.
	                    currentPartialTrip.getTurnInstructions().add(this.currentTurnInstruction);
	        		}
            	}
        	}        	
			
        } else if (xPath.endsWith("/tp/tcs/tc")) {
				
				// Let the customizer adjust the ticket names
				if(AppConfig.getInstance().Ticketing_Customizer != null) {
					// The customizer may rename both tickets before they are added.
					AppConfig.getInstance().Ticketing_Customizer.customizeTicketName(currentTicketAdult);
					// Child ticket name customized too.
					AppConfig.getInstance().Ticketing_Customizer.customizeTicketName(currentTicketChild);
				}

				// Only tickets with a positive fare outside network "hnv" are added; a zero or -1
				// fare is not.
				if(this.currentTicketAdult.getFare() > 0 && !this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
					// Added to the trip's ticket list.
					currentTrip.addTicket(this.currentTicketAdult);
				}
				
				// Same rule for the child ticket.
				if(this.currentTicketChild.getFare() > 0 && !this.currentTicketChild.getTrafficNetworkId().equals("hnv")) {
					// Added to the trip's ticket list.
					currentTrip.addTicket(this.currentTicketChild);
				}
				
                // Keys listed in this configuration array are added as tickets whatever their
                // fare.
                if(AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets != null) {
					// Some tariff info objects act as tickets
					for(int i = 0; i < AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets.length; i++) {
						// Compared with the adult key, which may carry .Taxi or .Child suffixes.
						if(AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets[i].equals(this.currentTicketAdult.getKey())){
							
							// Do not add the ticket, if it's a 'hnv' ticket (and parse it as normal)
		            		if (!this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
		            			// Added again even if the fare rule above already added it;
		            			// duplicate handling is up to addTicket.
		            			currentTrip.addTicket(this.currentTicketAdult);
		            			
		            		}
		                
						}
					}
                }
                
                
				// Some error codes act as ticket
	            if(this.currentTicketAdult.getFare() < 0 
	            		&& AppConfig.getInstance().Ticketing_Error_Code_Key.equals(this.currentTicketAdult.getName())) {
	            	
	            	// Do not add the ticket, if it's a 'hnv' ticket (and parse it as normal)
	        		if (!this.currentTicketAdult.getTrafficNetworkId().equals("hnv")) {
	        			// A negative-fare adult ticket whose name equals the configured error code
	        			// key is also added.
	        			currentTrip.addTicket(this.currentTicketAdult);
	        		}
	            }
		            
	            
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc")) {
        	
				// Let the customizer adjust the ticket names
				if(AppConfig.getInstance().Ticketing_Customizer != null) {
					// Combination names go through the same customizer.
					AppConfig.getInstance().Ticketing_Customizer.customizeTicketName(currentTicketCombinationAdult);
					// Child combination name customized too.
					AppConfig.getInstance().Ticketing_Customizer.customizeTicketName(currentTicketCombinationChild);
				}

				// Add only if positive prices
				if(this.currentTicketCombinationAdult.getFare() > 0 && !this.currentTicketCombinationAdult.getTrafficNetworkId().equals("hnv")) {
					// Positive-fare combination tickets outside "hnv" are added.
					this.currentTrip.addTicketCombination(this.currentTicketCombinationAdult);
				}
				
				// Add only if positive prices
				if(this.currentTicketCombinationChild.getFare() > 0 && !this.currentTicketCombinationChild.getTrafficNetworkId().equals("hnv")) {
					// Same for the child combination.
					this.currentTrip.addTicketCombination(this.currentTicketCombinationChild);
				}
				
                // Configured virtual ticket keys apply to combinations too.
                if(AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets != null) {
					// Some tariff info objects act as tickets
					for(int i = 0; i < AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets.length; i++) {
						// Compared with the combination adult key.
						if(AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets[i].equals(this.currentTicketCombinationAdult.getKey())){
							// Do not add the ticket, if it's a 'hnv' ticket (and parse it as normal)
		            		if (!this.currentTicketCombinationAdult.getTrafficNetworkId().equals("hnv")) {
		            			// Added as combination.
		            			currentTrip.addTicketCombination(this.currentTicketCombinationAdult);
		            			
		            		}
						}
					}
                }
                
                // Some error codes act as ticket
	            if(this.currentTicketCombinationAdult.getFare() < 0 
	            		&& AppConfig.getInstance().Ticketing_Error_Code_Key.equals(this.currentTicketCombinationAdult.getName())) {
	            	
	            	// Do not add the ticket, if it's a 'hnv' ticket (and parse it as normal)
	        		if (!this.currentTicketCombinationAdult.getTrafficNetworkId().equals("hnv")) {
	        			// Error-code combinations are added like plain error-code tickets.
	        			currentTrip.addTicketCombination(this.currentTicketCombinationAdult);
	        		}
	            
	            }
			
        } else if (xPath.endsWith("/tp/ls/l/ps/p/st")) {
        	
            // Date and time strings are cleared when st closes so the next point starts fresh.
            currentRTDateString = null;
            // Prevents a later point from appending to this point's date.
            currentDateString = null; // Prevents the next point from overwriting correctly set time stamps
            
            // Real-time strings cleared too.
            currentRTTimeString = null;
            // Planned time cleared.
            currentTimeString = null;
		
        } else if (xPath.endsWith("/tp/ls/l/pss/s")) {
			
        	// Fields separated by ';':
        	// 0 -> id
        	// 1 -> name
        	// 2 -> planned date
        	// 3 -> planned time
        	// 4 -> coordinates and map name, separated by ':'
        	// 5 -> arrival delay in minutes
        	// 6 -> area
        	// 7 -> diva platform
        	// 8 -> departure date
        	// 9 -> departure time
        	// 10 -> departure delay in minutes
        	// 11 -> level
        	// 12 -> global id
        	// 14 -> description on realtime
        	
			String[] parts = innerText.split(";");
			

			// Fields 0 to 3 are read unconditionally; a record with fewer than four fields throws
			// out of endElement.
			this.currentPassedStop.setID(parts[0]);
			
			// Stop name.
			this.currentPassedStop.setName(parts[1]);
			
			// Planned arrival stamp from date and time.
			long timeStamp = DateTimeHelper.getStamp(parts[2], parts[3]);
			
			// Planned time of the stop.
			this.currentPassedStop.setPlannedTime(timeStamp);
			// Also stored as the planned arrival.
			this.currentPassedStop.getAdditionalStopInformation().arrivalPlannedTime = timeStamp;

			// Coordinates "x:y:map"; any failure is ignored, possibly after x was already set.
			if(parts.length > 4) {
				// Failures in this block are ignored.
				try {	
					// Split into x, y and map name.
					String[] coords = parts[4].split(":");
					// x coordinate.
					this.currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
					// y coordinate.
					this.currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
					// Map name.
					this.currentPassedStop.setMapName(coords[2]);
				} catch (Exception e) {
					// do nothing
				}
			}
			
			
			// Arrival delay in minutes added as milliseconds; a delay of 3 gives planned + 180000.
			if(parts.length > 5) {
				// Non-numeric delay is ignored.
				try {	
					
					// Delay in minutes.
					int delay = Integer.parseInt(parts[5]);
					// Real time is planned plus delay.
					this.currentPassedStop.setRealTime(timeStamp + (delay * 60000));
			        // Also stored as real arrival.
			        this.currentPassedStop.getAdditionalStopInformation().arrivalRealTime = this.currentPassedStop.getRealTime();
				} catch (Exception e) {
					// do nothing
				}
			}
			
			// Area, platform and departure data are read only with more than 8 fields; failures
			// are printed by the outer catch.
			if(parts.length > 8) {
				// The outer catch covers the rest of this block.
				try {
					// Area field.
					this.currentPassedStop.setArea(parts[6]);
					// Raw platform field.
					this.currentPassedStop.setDivaPlatform(parts[7]);
					
			        // Departure date and time
					if(!"0000-1".equalsIgnoreCase(parts[8]) || !"000-1".equalsIgnoreCase(parts[9])) {
				        // Departure stamp from date and time fields.
				        long stampDeparture = DateTimeHelper.getStamp(parts[8], parts[9]);
				        // "00" for both date and time copies the arrival times as departure times.
				        if ("00".equalsIgnoreCase(parts[8]) && "00".equalsIgnoreCase(parts[9])) {
				        	// Planned departure equals planned arrival.
				        	this.currentPassedStop.getAdditionalStopInformation().departurePlannedTime = this.currentPassedStop.getAdditionalStopInformation().arrivalPlannedTime;
				        	// Real departure equals real arrival.
				        	this.currentPassedStop.getAdditionalStopInformation().departureRealTime = this.currentPassedStop.getAdditionalStopInformation().arrivalRealTime;
				        } else {
				        	// Otherwise the parsed stamp is the planned departure.
				        	this.currentPassedStop.getAdditionalStopInformation().departurePlannedTime = stampDeparture;
				        	// With a delay field, a non-empty value shifts the real departure by
				        	// delay minutes; an empty one leaves it unchanged.
				        	if(parts.length > 10) {
					        	// Non-numeric delay is printed.
					        	try {
							        // Empty delay text is skipped.
							        if(!parts[10].isEmpty()) {
							        	// Delay in minutes.
							        	int delay = Integer.parseInt(parts[10]);
										// Real departure is planned plus delay.
										this.currentPassedStop.getAdditionalStopInformation().departureRealTime = stampDeparture + (delay * 60000);
							        }
					        	} catch(NumberFormatException ex) {
					        		// The parse failure is printed.
					        		ex.printStackTrace();
					        	}
							} else {
								// Without a delay field the real departure equals the planned one.
								this.currentPassedStop.getAdditionalStopInformation().departureRealTime = stampDeparture;
							}
				        }
				    }
			        
			        // 11 -> floor number
			        if (parts.length > 11){
			        	// Non-numeric levels are printed and ignored.
			        	try {
			            	// Trimmed before parsing.
			            	int level = Integer.parseInt(parts[11].trim());
			            	// Stored as floor level.
			            	currentPassedStop.setLevel(level);
			            } catch (NumberFormatException e) {
			                // The parse failure is printed.
			                e.printStackTrace();
			            }
			        }
			        
			        if(parts.length > 12) {
			        	// The same global id fills both id fields.
			        	try {
			        		// Stored as global id.
			        		this.currentPassedStop.getAdditionalStopInformation().globalId = parts[12];
			        		// Stored as point global id too.
			        		this.currentPassedStop.getAdditionalStopInformation().pointGlobalId = parts[12];
			            } catch (NumberFormatException e) {
			                // Printed on failure.
			                e.printStackTrace();
			            }

				        // Field 14 is the real-time description; field 13 is not read.
				        if(parts.length > 14)
				        	this.currentPassedStop.setRealTimeDescription(parts[14]);
			        }
				} catch (Exception t) {
					// Any failure in the block is printed and parsing continues.
					t.printStackTrace();
				}
			}
			
	        /*
	    	 * Update the real time of the origin or of the destination,
	    	 * if the passed stop is one of them
	    	 */
	    	if(!this.currentPartialTrip.isIndividualTransport()) {
	    	
		    	// A passed stop with the origin's id and a real departure updates the origin's
		    	// real time; -1 marks an absent value.
		    	if (currentPartialTrip.getOrigin().getID().equals(currentPassedStop.getID()) && this.currentPassedStop.getAdditionalStopInformation().departureRealTime != -1) {
		    		// Update initial stop
		    		currentPartialTrip.getOrigin().setRealTime(this.currentPassedStop.getAdditionalStopInformation().departureRealTime);   
		    	} else if(currentPartialTrip.getDestination().getID().equals(currentPassedStop.getID()) && this.currentPassedStop.getAdditionalStopInformation().arrivalRealTime != -1) {
		    		// Update final destination
		    		currentPartialTrip.getDestination().setRealTime(this.currentPassedStop.getAdditionalStopInformation().arrivalRealTime);            
		    	}
	    	}

			// When configured, any passed stop with an id is kept.
			if(AppConfig.getInstance().TripCalculation_ParseNotStoppedPassedStops && this.currentPassedStop.getID() != null) {			
				// Added to the leg.
				currentPartialTrip.getPassedStops().add(this.currentPassedStop);
			} else {
	        	// Track passed stops only that we do consider at all (valid ID and a SERVER arrival time)
	        	if(this.currentPassedStop.getID() != null && this.currentPassedStop.getID().equals("-1") == false && timeStamp != -1){
	        		// Added to the leg.
	        		currentPartialTrip.getPassedStops().add(this.currentPassedStop);	        		
	        	}
	        }
			
			// Cleared after it has been added or dropped.
			this.currentPassedStop = null;  // Allows GC to collect the temp object
			
		} else if (xPath.endsWith("/tp/ls/l/bk/lk")) {
			
			String value = innerText;
			
			// Add http:// to link, if not already there
			if(innerText.contains("://") == false)
				value = "http://" + value; 
			
			// Each lk creates a new BookingInfo, replacing a previous one on the leg.
			currentPartialTrip.setBookingInfo(new BookingInfo());
			// Label is the localized booking-required text.
			currentPartialTrip.getBookingInfo().setLabel(ContextProvider.getInstance().getContext().getString(R.string.booking_required));
			// The possibly prefixed link.
			currentPartialTrip.getBookingInfo().setBookingLink(value);
		
		} else if (xPath.endsWith("/tp/ls/l/attrs/attr/n")) {

			this.currentAttributeKey = innerText;

		} else if (xPath.endsWith("/tp/ls/l/attrs/attr/v")) {
			
			this.genericAttributes.put(this.currentAttributeKey, innerText);
			
		} else if (xPath.endsWith("/tp/ls/l/attrs")) {
			
			// The leg keeps the attrs map itself, not a copy.
			this.currentPartialTrip.setGenericAttributes(this.genericAttributes);			
		}
        
		// Removes the last path segment to match the append in startElement, e.g. "/efa/tp/ls"
		// becomes "/efa/tp".
		StringBuilder sb = new StringBuilder(xPath);
		// Deletes from the last '/' to the end.
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
        // The shortened path is stored.
        xPath = sb.toString();   
	}
		
	/**
	 * Shifts the real times of the current individual transport partial trip
	 * by the delay of the preceding partial trip, if that one is not individual transport.
	 */
	private void updateRealtimeForIndividualTransport() {
	   	
    	// With no earlier leg there is no delay to take over.
    	if(currentTrip.getPartialTrips().isEmpty())
    		return;
    	
    	// The last leg in the list is the predecessor, because this runs before the current leg is
    	// added.
    	PartialTrip parent = currentTrip.getPartialTrips().get(currentTrip.getPartialTripCount()-1);
    	// Only a preceding public transport leg passes its delay on.
    	if(!parent.isIndividualTransport()) {
    	     // Set planned times
            long duration = currentPartialTrip.getPlannedArrivalStamp()-currentPartialTrip.getPlannedDepartureStamp();
           
            // Predecessor delay; 10:00 planned and 10:05 real gives 300000 ms.
            long delay = parent.getDestination().getRealTime()-parent.getDestination().getPlannedTime();
    
            // The origin is shifted by that delay; a leg planned 10:02 to 10:10 starts at 10:07.
            currentPartialTrip.getOrigin().setRealTime(currentPartialTrip.getOrigin().getPlannedTime()+delay);
            // The destination keeps the planned duration after the shifted origin, here 10:15.
            currentPartialTrip.getDestination().setRealTime(currentPartialTrip.getOrigin().getRealTime()+duration);
    	}
    	
    }
	

    /**
     * Makes last fixes to a trip before adding it to the trips list.
     * @param trip the trip to be fixed.
     */
	private void fixSpecificCases(Trip trip) {		
		
		// Walks each pair of neighbouring legs; the last leg has no successor here.
		for(int iPartialTrip =0; iPartialTrip < trip.getPartialTripCount()-1; iPartialTrip++) {

        	// Earlier leg of the pair.
        	PartialTrip parent = trip.getPartialTrip(iPartialTrip);
        	// Later leg of the pair.
        	PartialTrip child = trip.getPartialTrip(iPartialTrip+1);
        	
        	// Artifical connection!
        	if(parent.isArtificialInterchange()) {
        		
        		// Base times come from the interchange's own destination, or the next origin if it
        		// has none.
        		long plannedBaseTime = (parent.getDestination() != null ? parent.getDestination() : child.getOrigin()).getPlannedTime();
        		// Real base time from the same source.
        		long realBaseTime = (parent.getDestination() != null ? parent.getDestination() : child.getOrigin()).getRealTime();
        		// The walk points towards the next leg's origin.
        		parent.setTowardsText(child.getOrigin().getName());
        		// Its destination becomes a copy of the next origin, carrying name and position.
        		parent.setDestination(child.getOrigin().copy());
        		// The copied destination keeps the walk's planned end time.
        		parent.getDestination().setPlannedTime(plannedBaseTime);
        		// And its real end time.
        		parent.getDestination().setRealTime(realBaseTime);
        	}
        	
        	// Set correct platform string for every trip
        	String platform;
        	// Footwalk codes 99 and 100 have no platform wrapper of their own, so the next leg's
        	// mot is used.
        	if(parent.getMot() == 99 || parent.getMot() == 100)
        		platform = this.determinePlatformText(parent.getDestination().getPlatformString(), child.getMot());
        	else
        		platform = this.determinePlatformText(parent.getDestination().getPlatformString(), parent.getMot());
        	// Empty results leave the platform string unchanged.
        	if(platform.length() > 0)
        		parent.getDestination().setPlatformString(platform);
        		
        	// Move the turn instructions to the following individual transport
        	if (!parent.isIndividualTransport() && parent.getTurnInstructions().size() > 0 && child.isIndividualTransport() && !AppConfig.getInstance().PartialTrip_Custom_IndividualTransport_MotList.contains(parent.getMot())) {        		
        		
        		// Put pedestrian / bike ti's to next part
        		child.getTurnInstructions().addAll(parent.getTurnInstructions());
        		// Instructions move from a public transport leg to the following individual leg
        		// and are cleared on the earlier one.
        		parent.getTurnInstructions().clear();
        		// A following leg with mot 99 is changed to 100 when it receives them.
        		if(child.getMot() == 99)
        			child.setMot(100);
        	}
        	
        }
		
        // set platform information
        if (trip.getPartialTrips().size() > 0){
        	
        	// add/format platform information for destination of last trip
        	PartialTrip destinationTrip = trip.getPartialTrip(trip.getPartialTripCount()-1);
            // The last leg's destination is not handled in the pair loop, so it is formatted here.
            String platform = this.determinePlatformText(destinationTrip.getDestination().getPlatformString(), destinationTrip.getMot());
            // Only a non-empty result is stored.
            if(platform.length() > 0)
        		destinationTrip.getDestination().setPlatformString(platform);
            
            // add/format platform information for origin of all trips
            for(int i = 0; i < trip.getPartialTripCount();i++) {
            	
            	// Each leg's origin platform is formatted with that leg's own mot.
            	PartialTrip partialTrip = trip.getPartialTrip(i);
            	
            	// Formatted origin platform.
            	platform  = this.determinePlatformText(partialTrip.getOrigin().getPlatformString(), partialTrip.getMot());
            	// Only non-empty results are stored.
            	if(platform.length() > 0)
            		partialTrip.getOrigin().setPlatformString(platform);
            }
        }
        
        // A leading individual leg followed by a monitored public transport leg is shifted by that
        // leg's departure delay.
        if(trip.getPartialTrips().size() > 1 && trip.getPartialTrip(0).isIndividualTransport() && !trip.getPartialTrip(1).isIndividualTransport() && trip.getPartialTrip(1).isRealtimeMonitored()) {
        	// The monitored second leg.
        	PartialTrip child = trip.getPartialTrip(1);
        	// Delay of the second leg; three minutes late gives 180000.
        	long delay = child.getDepartureStamp() - child.getPlannedDepartureStamp();
        	// Only positive delays shift the first leg.
        	if(delay > 0) {
        		// The leading individual leg.
        		PartialTrip parent = trip.getPartialTrip(0);
        		// Origin real time moved by the delay.
        		parent.getOrigin().setRealTime(parent.getDepartureStamp()+delay);
        		// Destination real time moved by the same delay.
        		parent.getDestination().setRealTime(parent.getArrivalStamp()+delay);
        	}

        }
        
        
        // if trip has no tickets but ticket combinations then delete ticket combinations
        if(trip.getTickets().isEmpty() && !trip.getTicketCombinations().isEmpty())
        	trip.getTicketCombinations().clear();
        
	}

    /**
     * Create turn instructions for indoor navigation
     * @param data '#'-separated instruction data: index 3 holds the direction sign, 4 the text, 6 the distance and 8 the image path.
     * @return the turn instruction, or null if the data could not be parsed.
     */
    protected TurnInstruction generateIndoorTurnInstruction(String data) {
    	
    	// Any failure in decoding or splitting returns null.
    	try {
	    	// Entity decoding before splitting on '#'.
	    	data = data.replaceAll("&gt;", ">");
	    	// Quote entity decoded.
	    	data = data.replaceAll("&quot;", "\"");
	    	// &amp; is decoded last, so "&amp;gt;" ends up as "&gt;", not ">".
	    	data = data.replaceAll("&amp;","&");
    		// The leading '#' makes element 0 empty, so the sign is at index 3 and the text at
    		// index 4.
    		String[] elements = data.split("#");
    		
       		//# XXX 1 # - # 0 # Gerade aus # 1209 # 313 # /diva/gen/TIS2/Img_Directions/0-0.png 
    		
    		/*
    		 * direction sign
    		 */
    		String sign = elements[3];
    		// -1 means no usable sign.
    		int intSign = -1;
    		// Non-numeric signs leave -1.
    		try {
    			// Parsed sign.
    			intSign = Integer.parseInt(sign);
    		} catch (Exception ex) {
    			// do nothing
    		}
    		
    		/*
    		 * Gerade aus
    		 */
    		String direction = elements[4].trim();
    		// Element 5 is read but not used.
    		if (elements.length > 5){
    			// Not used further.
    			String customMeters = elements[5];
    		}
    		
    		/*
    		 * distance in meter
    		 */
    		String distance = elements.length > 6 ? elements[6] : "";
    		
    		/*
    		 * link to image
    		 */
    		String imageLink = elements.length > 8 && elements[8].length() > 0 ? AppConfig.getInstance().TripEvents_IndoorImagesBaseURL + elements[8] : null;
    		
    		// Stays 0 if the distance cannot be parsed.
    		float fDistance = 0;
    		
    		// Parse failures are ignored.
    		try {
    			// Removes spaces and the letters k, m and i, so "313" stays 313 and "1.5 km"
    			// becomes 1.5 with the unit lost.
    			distance = distance.replaceAll("[ kmi]", "");
    			// Parsed distance.
    			fDistance = Float.parseFloat(distance);
    		} catch (Exception ex) {
    			// do nothing
    		}
    		
    		// Built from an optional sign label and the direction text.
    		String action = "";
    		// New instruction for this indoor step.
    		TurnInstruction ti = new TurnInstruction();
    		// Parsed or zero distance.
    		ti.setDistance(fDistance);
    		// Null when no image path was given.
    		ti.setImageURL(imageLink);

    		// Mapped signs give a localized direction label; other values add none.
    		if(intSign != -1) {
    			
	    		// 361 maps to straight.
	    		if(intSign == 361) {
	    			// Straight label.
	    			action = I18n.getTripAction(TripEvent.Action.STRAIGHT);
	    		} else if(intSign == 45) {
					// Slight right label.
					action = I18n.get("TripAction.SLIGHT_RIGHT");
	    		} else if(intSign == 90) {
					// Right label.
					action = I18n.getTripAction(TripEvent.Action.RIGHT);
	    		} else if(intSign == 270) {
					// Left label.
					action = I18n.getTripAction(TripEvent.Action.LEFT);
	    		} else if(intSign == 315) {
					// Slight left label.
					action = I18n.get("TripAction.SLIGHT_LEFT");
	    		}
    		}
			// The text follows the label after ", "; with sign 1, unmapped, only the text remains.
			if(direction != null && direction.length() > 0) {
				// A separator is added only after a label.
				if(action.length() > 0) {
					// Separator.
					action += ", ";
				}
				// Text appended.
				action += direction;
			}

    		
    		// Trimmed action.
    		ti.setAction(action.trim());
	
    		// The finished instruction.
    		return ti;
    	} catch (Exception ex) {
    		// The failure is printed.
    		ex.printStackTrace();
    		
    		// The caller skips null results.
    		return null;
    	}

    }
    
    /**
     * Returns the live trip update listener.
     * @return This can be null by default.
     */
	public LiveUpdateListener getLiveListener() {
		// Null unless setLiveListener was called.
		return liveListener;
	}

    
	/**
	 * Returns the request id.
	 */
	public String getRequestID() {
		// Set from the parameter block, or by setRequestID.
		return requestID;
	}

	
	/**
	 * Returns the server id.
	 */
	public String getServerID() {
		// Set only from the parameter block.
		return serverID;
	}

	
	/**
	 * Returns the session id.
	 */
	public String getSessionID() {
		// Set from the parameter block, or by setSessionID.
		return sessionID;
	}
    
 
    
	/**
	 * False after abort.
	 */
	public boolean isActive() {
		// Current flag value.
		return active;
	}

    
	/**
	 * Should be set before parsing so each trip is reported when its /tp closes.
	 */
	public void setLiveListener(LiveUpdateListener liveListener) {
		// Replaces any earlier listener.
		this.liveListener = liveListener;
	}

    
	/**
	 * Overwritten if the response contains a requestID parameter.
	 */
	public void setRequestID(String requestID) {
		// Stored value.
		this.requestID = requestID;
	}

    
	/**
	 * Overwritten if the response contains a sessionID parameter.
	 */
	public void setSessionID(String sessionID) {
		// Stored value.
		this.sessionID = sessionID;
	}

    /**
     * Sets the parser to the start of the document.
     */
	@Override
	public void startDocument() throws SAXException {

		// After abort the document start is ignored.
		if(!active) {
			return;
		}		
		
        // The base handler starts the document.
        super.startDocument();
        
    }
	
	/**
     * Prepares the objects for the element that starts.
     * @param uri The namespace URI.
     * @param localName The name of the tag.
     * @param qName The namespace-qualified (prefixed) name of the tag.
     * @param attributes The attributes found in the element matching the given tag.
     */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// After abort no element is prepared and xPath stays unchanged.
		if(!active) {
			return;
		}		
		
        // The base handler sees the element first.
        super.startElement(uri, localName, qName, attributes);
		
		// Text of the new element starts empty.
		innerText = "";

        // Path grows by the local name; endElement removes it again.
        xPath += "/" + localName;
		
		if (xPath.endsWith("/tp")) {
			
			// Each trip starts fresh.
			currentTrip = new Trip();
			// Per-leg tickets of the previous trip are dropped.
			partialTripTickets.clear();
			// The next parking element creates new parking data.
			currentParkingData = null;
		} else if (xPath.endsWith("/tp/ls/l")) {
			
			
			// New leg.
			currentPartialTrip = new PartialTrip();
            // No interchange until this leg's own interchange element opens.
            interchangeFootwalk = null;
            
		}  else if (xPath.endsWith("/tp/ls/l/interchange")) {
			
			// The walk is marked artificial so ticket mapping and via indexes skip it.
			this.interchangeFootwalk = new PartialTrip();
			// Artificial flag.
			this.interchangeFootwalk.setArtificialInterchange(true);
			
			// Both ends start as copies of the leg's destination, so the leg's points must be
			// parsed first.
			this.interchangeFootwalk.setOrigin(this.currentPartialTrip.getDestination().copy());
			// Destination copy; times are set from d and later by fixSpecificCases.
			this.interchangeFootwalk.setDestination(this.currentPartialTrip.getDestination().copy());
			// Footwalk code 99.
			this.interchangeFootwalk.setMot(99);
			// Empty line name.
			this.interchangeFootwalk.setLineName("");
			
		} else if (xPath.endsWith("/tp/ls/l/ps/p")) {
			
			// New point.
			currentPoint = new Odv();
			
		} else if (xPath.endsWith("/tp/ns/no")) {
			
			// New trip note.
			this.currentTripNote = new Note();
			
		} else if (xPath.endsWith("/tp/ls/l/ns/no")) {
			
			// New leg note.
			this.currentNote= new Note();
			
		} else if (xPath.endsWith("/tp/ls/l/ti/i")) {
			
			// New turn instruction.
			this.currentTurnInstruction = new TurnInstruction();
			
			// Get the distance to the last turn instruction
			if(this.previousTurnInstruction != null) {
				// distanceTo is the previous kept instruction's distance.
				this.currentTurnInstruction.setDistanceTo(this.previousTurnInstruction.getDistance());
			}
			
		} else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign")){
			
			// New sign.
			this.currentSign = new Sign();
			// Added to the instruction at once.
			this.currentTurnInstruction.getSigns().add(this.currentSign);
			
		} else if (xPath.endsWith("/tp/tcs/tc")) {
			
			// New adult ticket.
			this.currentTicketAdult = new Ticket();
			// New child ticket.
			this.currentTicketChild = new Ticket();
			
		} else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc")) {
			
			// New combination adult ticket.
			this.currentTicketCombinationAdult = new Ticket();
			// New combination child ticket.
			this.currentTicketCombinationChild = new Ticket();
			
        } else if (xPath.endsWith("/tp/ls/l/pss/s")) {

			// New passed stop.
			this.currentPassedStop = new Odv();
			// Passed stops are typed as stops.
			this.currentPassedStop.setType("stop");
			
      	} else if(xPath.endsWith("/tc/attrs")) {

			// This check must stay before the generic /attrs one, as both end with /attrs.
			this.ticketAttributes = new HashMap<String, String>();
			
      	}  else if(xPath.endsWith("/attrs")) {

			// Any other attrs element gets a new generic map.
			this.genericAttributes = new HashMap<String, String>();
			
		} else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk")) {

			// New point link.
			this.currentLink = new Link();
			
        }  else if (xPath.endsWith("/tp/ls/l/m")) {

			// Just prepare the "line" information resp. partial trip type
			this.currentMotHelperObject = new MotObject();
			
		} else if(xPath.endsWith("/tp/dts") || xPath.endsWith("/tp/dtd") || xPath.endsWith("/tp/std")) {
			
			// A new Trip has no add data, so this creates a fresh container per trip although
			// currentAddData outlives trips.
			if(this.currentAddData == null || currentTrip.getAddData() == null){
				
				// New container.
				this.currentAddData = new TripAddData();
				
				// currentTrip is checked for null before use.
				if (currentTrip != null) {
					// Attached to the trip.
					currentTrip.setAddData(this.currentAddData);
				}
			}
			
			// Parking data is created once per trip, as it is reset at /tp start.
			if(this.currentParkingData == null) {
				
				// Inner class instance bound to the container.
				this.currentParkingData = this.currentAddData.new TripAddParkingData();
				// Attached to the container.
				currentAddData.setParkingData(this.currentParkingData);
				
			}
			
		}  else if (xPath.endsWith("/tp/addData")) {
            
            // Same on-demand creation as for parking elements.
            if (currentTrip.getAddData() == null || this.currentAddData == null){
                
                // New container.
                this.currentAddData = new TripAddData();
                
                // currentTrip is checked for null before use.
                if (currentTrip != null) {
                    // Attached to the trip.
                    currentTrip.setAddData(this.currentAddData);
                }
                
            }
			
		}  else if (xPath.endsWith("/tp/addData/cals/cal")) {
			
			// Appended at once, so later children fill the entry already in the list.
			this.currentEnergyConsumption = this.currentAddData.new TripAddDataEnergyConsumption();
			// Added to the energy list.
			this.currentAddData.getEnergyConsumption().add(this.currentEnergyConsumption);
			
		}   else if (xPath.endsWith("/tp/addData/co2Data/co2")) {
			
			// New CO2 entry.
			this.currentCO2Data = this.currentAddData.new TripAddCO2Data();
			// Added to the CO2 list.
			this.currentAddData.getCo2Data().add(this.currentCO2Data);
			
		}   else if (xPath.endsWith("/tp/addData/carCosts/carCost")) {
			
			// New car cost entry.
			this.currentCarCosts = this.currentAddData.new TripAddDataCarCosts();
			// Added to the car cost list.
			this.currentAddData.getCarCosts().add(this.currentCarCosts);
			
		} else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk")) {
			
			// New note link.
			this.currentNoteLink= new Link();
			
		} else if (xPath.endsWith("/tp/ls/l/elevationData")) {
			
			// New per-leg elevation object.
			this.currentPTElevationData = new ElevationData();
			
			// The trip-level object is created once per trip and cleared when /tp closes.
			if(this.currentTripElevationData == null) {
				// New trip-level object.
				this.currentTripElevationData  = new ElevationData();
			}
		}
        
	}

	
}
