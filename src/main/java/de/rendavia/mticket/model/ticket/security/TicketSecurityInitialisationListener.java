package de.rendavia.mticket.model.ticket.security;

/**
 * Told by a {@link TicketSecurityProvider} whether its initialisation succeeded.
 */
public interface TicketSecurityInitialisationListener {

    void onTicketSecurityInitialisationSuccessful();

    void onTicketSecurityInitialisationFailed(int errorCode, String errorMessage);
}
