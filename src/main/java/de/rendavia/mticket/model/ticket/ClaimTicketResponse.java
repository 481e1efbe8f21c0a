package de.rendavia.mticket.model.ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The server's answer to claiming a ticket: the tickets it hands out, keyed by purchase id, and a
 * message for the user.
 */
public class ClaimTicketResponse {
    private Map<String, BaseTicket> tickets;
    private String message;

    public Map<String, BaseTicket> getTickets() {
        return tickets == null ? Collections.emptyMap() : tickets;
    }

    public List<String> getTicketIds() {
        return new ArrayList<>(getTickets().keySet());
    }

    public boolean hasTickets() {
        return !getTickets().isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        return message != null && !message.isEmpty();
    }
}
