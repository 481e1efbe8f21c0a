/*
 * Collects fare tickets from a trip XML response while a SAX parser walks it, and adds them to a
 * list the caller passes in. startElement appends each element's local name to xPath and opens a
 * new Trip, or a new pair of adult and child Tickets, at the matching paths. characters gathers
 * the element's text into innerText. endElement picks a branch by the suffix of xPath, copies that
 * text into the open Ticket or Trip, then removes the last path segment. When a ts/tp/tcs/tc
 * element closes, each of its two tickets is added to the list if its fare is above zero, and
 * after abort every callback returns at once.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Each overridden SAX callback checks the active flag first and only then calls the superclass, so
 * an aborted handler also stops feeding EfaResponseHandler.
 */
public class TripWithFilteredFaresResponseHandler extends EfaResponseHandler {

    /**
     * Cleared by abort. No code in this class sets it back to true, so after an abort the handler
     * ignores the rest of the document.
     */
    private boolean active = true;

    /**
     * The caller's list, held by reference, so tickets added during parsing are visible to the
     * caller without a getter.
     */
    private final ArrayList<Ticket> tickets;
    /**
     * Replaced by a new Trip each time a ts/tp element opens. The zone, ix and fromPR branches
     * read it, so they expect to be inside an open tp element.
     */
    private Trip currentTrip = null;
    private String currentDateString;
    private String currentTimeString;
    private String currentRTDateString;
    private String currentRTTimeString;
    private String nextDepDateString;
    private String nextDepTimeString;
    private Odv currentPoint;
    private Odv currentPassedStop;
    private PartialTrip currentPartialTrip;
    private final TurnInstruction currentTurnInstruction = null;
    private final HashMap<String, String> genericAttributes = null;
    private Link currentLink;
    private PartialTrip interchangeFootwalk;
    private final LiveUpdateListener liveListener = null;
    private Note currentNote;
    /**
     * Maps a partial-trip index to the adult tickets valid on that partial trip. The ix and fromPR
     * branches fill it, and it is cleared whenever a new trip opens.
     */
    private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
    private final TurnInstruction previousTurnInstruction = null;
    /**
     * The adult and child tickets of the tc element being read. Both are created together when tc
     * opens, and each child element writes into one or both of them.
     */
    private Ticket currentTicketAdult;
    private Ticket currentTicketChild;
    /**
     * The same adult and child pair for a tc inside ticketCombinations/ticketCombination, filled
     * by the second group of branches in endElement.
     */
    private Ticket currentTicketCombinationAdult;
    private Ticket currentTicketCombinationChild;
    /**
     * Text of the element being read. It is reset to empty in startElement and grows in
     * characters.
     */
    private String innerText;
    private String currentParameterName;
    private String currentAttributeKey;
    private HttpRequest request;
    private String requestID;
    private String serverID;
    private String sessionID;

    /**
     * Slash-joined local names of the open elements, for example /ts/tp/tcs/tc inside a ticket.
     * Each startElement adds one segment and each endElement removes one.
     */
    private String xPath = "";

    public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> listTicketAdult) {
        super();

        tickets = listTicketAdult;
    }

    /**
     * Stores the request beside the ticket list; the parsing callbacks behave the same as with the
     * one-argument constructor.
     */
    public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> listTicketAdult, HttpRequest request) {
        this(listTicketAdult);
        this.request = request;
    }

    /**
     * Stops the handler from inside or outside the parse; every later callback returns
     * immediately.
     */
    public void abort() {
        active = false;
    }

    @Override
    public void characters(final char[] ch, final int _start, final int _length) throws SAXException {
        if (!active) return;

        super.characters(ch, _start, _length);

        innerText += new String(ch, _start, _length);

    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) return;

        super.endDocument();
    }


    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (!active) return;

        super.endElement(uri, localName, name);

        if (xPath.endsWith("/ts/tp/tcs/tc/n")) {
            // The names come from Ticket's translation helpers, but the keys are built from the
            // raw text. Text X gives adult key X, or X.Taxi, and child key X.Child.
            final String ticketName = Ticket.getTranslatedName(innerText);
            final String ticketNameChild = Ticket.getTranslatedNameChild(innerText);
            String key2add = "";
            // Only the adult key gets the ".Taxi" suffix; the child key always ends in ".Child".
            // This reads currentPartialTrip; while that field is not set, no suffix is added.
            if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip != null && currentPartialTrip.getMot() == 105) {
                key2add = ".Taxi";
            }

            currentTicketAdult.setName(ticketName);
            currentTicketAdult.setKey(innerText + key2add);
            currentTicketChild.setName(ticketNameChild);
            currentTicketChild.setKey(innerText + ".Child");

        } else if (xPath.endsWith("/ts/tp/tcs/tc/fa")) {

            // Blank text leaves the fare as it was. Text that is not a number sets -1, which fails
            // the above-zero check when tc ends, so the adult ticket is not added.
            if (innerText.trim().length() > 0) {
                try {
                    final float fare = Float.parseFloat(innerText.trim());
                    currentTicketAdult.setFare(fare);
                } catch (final NumberFormatException ex) {
                    currentTicketAdult.setFare(-1);
                }
            }

        } else if (xPath.endsWith("/ts/tp/tcs/tc/net")) {
            final String ticketNetId = innerText.trim();
            currentTicketAdult.setTrafficNetworkId(ticketNetId);
            currentTicketChild.setTrafficNetworkId(ticketNetId);

        } else if (xPath.endsWith("/ts/tp/tcs/tc/pe")) {
            final String ticketPerson = innerText.trim();
            currentTicketAdult.setPerson(ticketPerson);
            currentTicketChild.setPerson(ticketPerson);

            // This compares the untrimmed text, while the person value above is trimmed. When the
            // adult entry is marked CHILD, its key gets .Child once, so key X becomes X.Child and
            // stays that way if pe repeats.
            if (innerText.equals("CHILD")) {
                if (!currentTicketAdult.getKey().endsWith(".Child")) {
                    currentTicketAdult.setKey(currentTicketAdult.getKey() + ".Child");
                }
            }
        } else if (xPath.endsWith("/ts/tp/tcs/tc/fc")) {

            if (innerText.trim().length() > 0) {
                try {
                    final float fare = Float.parseFloat(innerText.trim());
                    currentTicketChild.setFare(fare);
                } catch (final NumberFormatException ex) {
                    currentTicketChild.setFare(-1);
                }
            }

        } else if (xPath.endsWith("/ts/tp/tcs/tc/ua")) {

            // Units are stored as trimmed text, and blank text clears them to null.
            if (innerText.trim().length() > 0) {
                try {
                    final String units = innerText.trim();
                    currentTicketAdult.setUnits(units);
                } catch (final NumberFormatException ex) {
                    currentTicketAdult.setUnits(null);
                }
            } else {
                currentTicketAdult.setUnits(null);
            }

        } else if (xPath.endsWith("/ts/tp/tcs/tc/uc")) {

            // Mirrors ua for the child ticket; blank text clears the child's units.
            if (innerText.trim().length() > 0) {
                try {
                    final String units = innerText.trim();
                    currentTicketChild.setUnits(units);
                } catch (final NumberFormatException ex) {
                    currentTicketAdult.setUnits(null);
                }
            } else {
                currentTicketChild.setUnits(null);
            }

        } else if (xPath.endsWith("/ts/tp/tcs/tc/un")) {
            currentTicketAdult.setUnitName(innerText);
            currentTicketChild.setUnitName(innerText);
        } else if (xPath.endsWith("/ts/tp/tcs/tc/id")) {
            // Both id and ida write the adult uid, so whichever of them ends later wins.
            currentTicketAdult.setUid(innerText);
        } else if (xPath.endsWith("/ts/tp/tcs/tc/ida")) {
            currentTicketAdult.setUid(innerText);
        } else if (xPath.endsWith("/ts/tp/tcs/tc/idc")) {
            currentTicketChild.setUid(innerText);
        } else if (xPath.endsWith("/ts/tp/tcs/tc/cat")) {
            currentTicketAdult.setCategory(innerText);
            currentTicketChild.setCategory(innerText);
        } else if (xPath.endsWith("/ts/tp/zs/z")) { // z can occur multiple times
            // Each z element adds one zone, so zones are kept in document order.
            currentTrip.getTariffZones().add(innerText);
        } else if (xPath.endsWith("/ts/tp/tcs/tc/ix")) {
            try {
                // From this index up to getPartialTripCount, the adult ticket is added to each
                // partial trip's list. The loop stops at the first list that already holds it, as
                // judged by ArrayList.contains and so by Ticket's equals. For example, index 1
                // with 4 partial trips puts it in lists 1, 2 and 3. Any exception, such as text
                // that is not a whole number, is swallowed.
                int firstIndex = new Integer(innerText).intValue();

                if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
                    for (int index = firstIndex; index < this.currentTrip.getPartialTripCount(); index++) {
                        ArrayList<Ticket> ticketList;

                        if (!partialTripTickets.containsKey(index)) {
                            ticketList = new ArrayList<Ticket>();
                            partialTripTickets.put(index, ticketList);
                        } else {
                            ticketList = partialTripTickets.get(index);
                        }

                        if (ticketList.contains(currentTicketAdult)) {
                            break;
                        } else {
                            ticketList.add(currentTicketAdult);
                        }
                    }
                }
            } catch (final Exception ex) { }
        } else if (xPath.endsWith("/ts/tp/tcs/tc/fromPR")) {
            try {
                // Spreads the adult ticket in the same way as the ix branch, but starting at the
                // index given in fromPR.
                int fromPR = new Integer(innerText).intValue();
                if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
                    for (int index = fromPR; index < this.currentTrip.getPartialTripCount(); index++) {
                        ArrayList<Ticket> ticketList;

                        if (!partialTripTickets.containsKey(index)) {
                            ticketList = new ArrayList<Ticket>();
                            partialTripTickets.put(index, ticketList);
                        } else {
                            ticketList = partialTripTickets.get(index);
                        }

                        if (ticketList.contains(currentTicketAdult)) {
                            break;
                        } else {
                            ticketList.add(currentTicketAdult);
                        }
                    }
                }
            }
            catch (Exception ex) {}
        } else if (xPath.endsWith("/ts/tp/tcs/tc/toPR")) {
            try {
                if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
                    new Integer(innerText);
                }
            } catch (Exception ex) {}
        } else if (xPath.endsWith("/ts/tp/tcs/tc")) {
            // A ticket is kept only if its fare is above zero, so a zero fare or the -1 from
            // unparsable text drops it. An adult ticket whose name contains the configured
            // single-ticket identifier is inserted at index 0, ahead of all earlier tickets.
            if (currentTicketAdult.getFare() > 0.0f) {
                if ((AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) && (currentTicketAdult.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier))) {
                    tickets.add(0, this.currentTicketAdult);
                } else {
                    tickets.add(this.currentTicketAdult);
                }
            }
            if (currentTicketChild.getFare() > 0.0f) {
                // The child ticket is always appended, never moved to the front.
                tickets.add(this.currentTicketChild);
            }
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/n")) {
            // Builds names and keys for the combination pair in the same way as the ts/tp/tcs/tc/n
            // branch, including the Taxi suffix rule.
            final String ticketName = Ticket.getTranslatedName(innerText);
            final String ticketNameChild = Ticket.getTranslatedNameChild(innerText);
            String key2add = "";
            if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip != null && currentPartialTrip.getMot() == 105) {
                key2add = ".Taxi";
            }

            currentTicketCombinationAdult.setName(ticketName);
            currentTicketCombinationAdult.setKey(innerText + key2add);
            currentTicketCombinationChild.setName(ticketNameChild);
            currentTicketCombinationChild.setKey(innerText + ".Child");

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/fa")) {

            if (innerText.trim().length() > 0) {
                try {
                    final float fare = Float.parseFloat(innerText.trim());
                    currentTicketCombinationAdult.setFare(fare);
                } catch (final NumberFormatException ex) {
                    // Besides the -1 fare, the raw text is stored as an attribute under the
                    // ticket's current key, so non-numeric fare text is kept.
                    currentTicketCombinationAdult.setFare(-1);
                    currentTicketCombinationAdult.addAttribute(currentTicketCombinationAdult.getKey(), innerText);
                }
            }

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/faBr")) {
            try {
                // The gross fare applies only to the adult combination ticket. Text that is not a
                // number leaves the earlier value unchanged.
                float grossFare = Float.parseFloat(innerText);
                currentTicketCombinationAdult.setGrossFare(grossFare);
            } catch (final NumberFormatException ex) {

            }
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/com")) {
            // The comment text is stored as received, without trimming.
            currentTicketCombinationAdult.setComment(innerText);
        }
        else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/net")) {
            final String ticketNetId = innerText.trim();
            currentTicketCombinationAdult.setTrafficNetworkId(ticketNetId);
            currentTicketCombinationChild.setTrafficNetworkId(ticketNetId);

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/pe")) {
            final String ticketPerson = innerText.trim();
            currentTicketCombinationAdult.setPerson(ticketPerson);
            currentTicketCombinationChild.setPerson(ticketPerson);

            // Same CHILD handling as the plain ticket branch: the adult combination key gets
            // .Child once.
            if (innerText.equals("CHILD")) {
                if (!currentTicketCombinationAdult.getKey().endsWith(".Child")) {
                    currentTicketCombinationAdult.setKey(currentTicketCombinationAdult.getKey() + ".Child");
                }
            }
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/fc")) {

            if (innerText.trim().length() > 0) {
                try {
                    final float fare = Float.parseFloat(innerText.trim());
                    currentTicketCombinationChild.setFare(fare);
                } catch (final NumberFormatException ex) {
                    currentTicketCombinationChild.setFare(-1);
                }
            }

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/ua")) {

            if (innerText.trim().length() > 0) {
                try {
                    final String units = innerText.trim();
                    currentTicketCombinationAdult.setUnits(units);
                } catch (final NumberFormatException ex) {
                    currentTicketCombinationAdult.setUnits(null);
                }
            } else {
                currentTicketCombinationAdult.setUnits(null);
            }

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/uc")) {

            if (innerText.trim().length() > 0) {
                try {
                    final String units = innerText.trim();
                    currentTicketCombinationChild.setUnits(units);
                } catch (final NumberFormatException ex) {
                    currentTicketCombinationAdult.setUnits(null);
                }
            } else {
                currentTicketCombinationChild.setUnits(null);
            }

        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/un")) {
            currentTicketCombinationAdult.setUnitName(innerText);
            currentTicketCombinationChild.setUnitName(innerText);
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/id")) {
            // As with plain tickets, id and ida both set the adult uid, and the later one wins.
            currentTicketCombinationAdult.setUid(innerText);
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/ida")) {
            currentTicketCombinationAdult.setUid(innerText);
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/idc")) {
            currentTicketCombinationChild.setUid(innerText);
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc/cat")) {
            currentTicketCombinationAdult.setCategory(innerText);
            currentTicketCombinationChild.setCategory(innerText);
        } else if (xPath.endsWith("/tp/zs/z")) { // z can occur multiple times
            // Reached only for zone paths that do not end in /ts/tp/zs/z, which the earlier branch
            // takes.
            currentTrip.getTariffZones().add(innerText);
        } else if (xPath.endsWith("/tp/czs/z")) { // z can occur multiple times
            // Combined tariff zones go to their own list on the trip and are never mixed with
            // getTariffZones.
            currentTrip.getCombinedTariffZones().add(innerText);
        }

        // Drops the last segment, so /ts/tp/tcs becomes /ts/tp. Each endElement must match an
        // earlier startElement, because on an empty xPath lastIndexOf returns -1 and delete
        // throws.
        final StringBuilder pathBuilder = new StringBuilder(xPath);
        pathBuilder.delete(xPath.lastIndexOf("/"), xPath.length());
        xPath = pathBuilder.toString();
    }

    public String getRequestID() {
        return requestID;
    }

    public String getServerID() {
        return serverID;
    }
    public String getSessionID() {
        return sessionID;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void startDocument() throws SAXException {
        if (!active) return;

        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String name, final Attributes attributes) throws SAXException {
        if (!active) return;

        super.startElement(uri, localName, name, attributes);

        this.innerText = "";

        xPath = xPath + "/" + localName;

        if (xPath.endsWith("/ts/tp")) {
            // Clearing the map here keeps partial-trip indexes from a previous trip out of the new
            // one.
            currentTrip = new Trip();
            partialTripTickets.clear();
        } else if (xPath.endsWith("/ts/tp/tcs/tc")) {
            // A fresh pair per tc element means values never carry over between tickets. The
            // tickets already added to the list keep their own objects.
            currentTicketAdult = new Ticket();
            currentTicketChild = new Ticket();
        } else if (xPath.endsWith("/tp/tcs/ticketCombinations/ticketCombination/tc")) {
            currentTicketCombinationAdult = new Ticket();
            currentTicketCombinationChild = new Ticket();
        }
    }


}
