package de.rendavia.mticket.model.ticket.security;

/**
 * Told by a {@link TicketSecurityProvider} whether it is ready to secure tickets of a validity span.
 */
public interface TicketSecurityReadyToSecureListener {

    void onReadyToSecureSuccessful();

    void onReadyToSecureFailed(int errorCode, String errorMessage);
}
