package de.rendavia.mticket.model.ticket;

/**
 * An image of the template's image map (base64), named by its key.
 */
public class TicketHeaderContentImage extends TicketHeaderContent {
    private String key;

    public String getKey() {
        return key;
    }
}
