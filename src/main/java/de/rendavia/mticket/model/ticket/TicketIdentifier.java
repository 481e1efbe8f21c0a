package de.rendavia.mticket.model.ticket;

/**
 * What the server needs to find a ticket: its purchase id, and for an anonymous ticket the
 * customer code.
 */
public class TicketIdentifier {
    private String ticketId;
    private String customerCode;
    private boolean anonymous;

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
