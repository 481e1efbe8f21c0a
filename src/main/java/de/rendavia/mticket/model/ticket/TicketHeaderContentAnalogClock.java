package de.rendavia.mticket.model.ticket;

/**
 * An analog clock showing the current time.
 */
public class TicketHeaderContentAnalogClock extends TicketHeaderContent {
    private String color;

    public String getColor() {
        return color;
    }
}
