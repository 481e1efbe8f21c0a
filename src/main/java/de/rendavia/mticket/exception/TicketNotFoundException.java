package de.rendavia.mticket.exception;

/**
 * Thrown when no stored ticket has the asked purchase id.
 */
public class TicketNotFoundException extends Exception {

    public TicketNotFoundException(String purchaseId) {
        super("No ticket found for purchase id " + purchaseId);
    }
}
