/*
 * Models the rows of a ticket-purchase list as one family of item types, so one list can mix
 * section headers, two button rows, single tickets wrapped by kind (PolygoTicket, DTTicket,
 * VVSTicket) and a grouped OtherTickets row holding several tickets. The static factories build
 * each row, and a list adapter can tell rows apart by their concrete subclass. The wrapped Ticket
 * is the one from the efa basic package, not the app's own tickets.data.Ticket.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter.buytickets;

import androidx.annotation.NonNull;

import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;

/**
 * Abstract base with no state of its own; it only serves as the shared element type of the list.
 */
public abstract class BuyTicketsItem {
    public static TicketTypeHeader newHeaderItem(String title) {
        return new TicketTypeHeader(title);
    }

    public static MoreTicketsButton newMoreTicketsButtonItem() {
        return new MoreTicketsButton();
    }

    public static PolyGoTicketsButton newPolyGoTicketsButton() {
        return new PolyGoTicketsButton();
    }

    public static PolygoTicket newPolygoTicketItem(Ticket ticket) {
        return new PolygoTicket(ticket);
    }

    public static DTTicket newDTTicketItem(Ticket ticket) {
        return new DTTicket(ticket);
    }

    public static VVSTicket newVVSTicketItem(Ticket ticket) {
        return new VVSTicket(ticket);
    }

    public static OtherTickets newOtherTicketsItem(ArrayList<Ticket> tickets) {
        return new OtherTickets(tickets);
    }

    public static class TicketTypeHeader extends BuyTicketsItem {
        public String title;

        public TicketTypeHeader(String title) {
            this.title = title;
        }
    }

    /**
     * Carries no data, so any two instances are interchangeable and the row type alone identifies
     * it.
     */
    public static class MoreTicketsButton extends BuyTicketsItem {
        public MoreTicketsButton() {
        }
    }

    public static class PolyGoTicketsButton extends BuyTicketsItem {
        public PolyGoTicketsButton() {
        }
    }

    public static class PolygoTicket extends BuyTicketsItem {
        public Ticket ticket;

        public PolygoTicket(Ticket ticket) {
            this.ticket = ticket;
        }

        /**
         * Requires a non-null ticket, since ticket.toString() is called directly.
         */
        @NonNull
        @Override
        public String toString() {
            return "PolygoTicket{" +
                    "ticket=" + ticket.toString() +
                    '}';
        }
    }

    public static class DTTicket extends BuyTicketsItem {
        public Ticket ticket;

        public DTTicket(Ticket ticket) {
            this.ticket = ticket;
        }

        /**
         * Like the other wrappers, this calls ticket.toString() directly, so a null ticket throws
         * here.
         */
        @NonNull
        @Override
        public String toString() {
            return "DTTicket{" +
                    "ticket=" + ticket.toString() +
                    '}';
        }
    }

    public static class VVSTicket extends BuyTicketsItem {
        public Ticket ticket;

        public VVSTicket(Ticket ticket) {
            this.ticket = ticket;
        }

        @NonNull
        @Override
        public String toString() {
            return "VVSTicket{" +
                    "ticket=" + ticket.toString() +
                    '}';
        }
    }

    /**
     * Groups the remaining tickets into one row; the list reference is stored as passed, so later
     * changes made by the caller show through.
     */
    public static class OtherTickets extends BuyTicketsItem {
        public ArrayList<Ticket> tickets;

        public OtherTickets(ArrayList<Ticket> tickets) {
            this.tickets = tickets;
        }
    }
}
