/*
 * Picks which of a trip's tickets to feature by checking fixed rules in priority order, and
 * supplies the ticket list fragment.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.TicketListFragment;

/**
 * Override base class to get adjustions for SJP
 */
public class SJPTicketingCustomizer extends TicketingCustomizer {

    /**
     * Each rule scans the whole list, so the rule's rank decides, not list position. For tickets
     * [EinzelTicket Mobil, Kurzstrecke], the Kurzstrecke ticket wins.
     */
    @Override
    public Ticket getMostImportantTicket(Trip trip) {
        //is there a "Bestpreisgarantie" ticket, then use that one...
        for (Ticket ticket : trip.getTicketsOrTicketCombinations()) {
            if ("29".equals(ticket.getUid())) return ticket; //Bestpreisgarantie
        }
        //special case feinstaub ticket - use default
        for (Ticket ticket : trip.getTicketsOrTicketCombinations()) {
            if ("Feinstaubticket".equals(ticket.getKey())) return ticket;
        }
        for (Ticket ticket : trip.getTicketsOrTicketCombinations()) {
            if ("Kurzstrecke".equals(ticket.getKey())) return ticket; //Kurzstrecke
            if (ticket.getUid().startsWith("026111")) return ticket; //Kurzstrecke
        }
        for (Ticket ticket : trip.getTicketsOrTicketCombinations()) {
            if ("EinzelTicket Mobil".equals(ticket.getKey())) return ticket;
        }
        // Fallback when no rule matches. The list must hold at least one ticket, since get(0) on
        // an empty list throws IndexOutOfBoundsException.
        return trip.getTicketsOrTicketCombinations().get(0);
    }

    public SJPFragment getTicketListFragment(){
        return new TicketListFragment();
    }

}
