/*
 * Receives the list of ticket metadata once the tickets have been loaded.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public interface GetTicketsCallback {
    void onTicketsLoaded(List<BaseTicketMeta> tickets);
}
