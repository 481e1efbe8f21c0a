package de.rendavia.mticket.model.ticket;

import java.util.List;

/**
 * A colour gradient filling a header area, "vertical" (top to bottom) or "horizontal".
 */
public class TicketHeaderContentGradient extends TicketHeaderContent {
    private List<String> color;
    private String direction = "vertical";

    public List<String> getColors() {
        return color;
    }

    public String getDirection() {
        return direction;
    }
}
