package de.rendavia.mticket.model.ticket;

/**
 * The header of a ticket template as the server describes it. Its type selects the layout:
 * "eos2.0" is a {@link TicketHeader2} of rows and columns, any other type a {@link TicketHeader}
 * with five areas.
 */
public abstract class Header {
    private String type;

    /**
     * Seconds after the purchase in which the ticket is shown in its warn state.
     */
    private int warnTime = 120;

    public String getType() {
        return type;
    }

    public int getWarnTime() {
        return warnTime;
    }
}
