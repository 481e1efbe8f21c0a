/*
 * A header area filled with one colour string. The second constructor sets the type to "color"
 * itself.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A solid colour filling a header area.
 */
public class TicketHeaderContentColor extends TicketHeaderContent {
    private String color;

    public TicketHeaderContentColor() {
    }

    public TicketHeaderContentColor(String color) {
        super("color");
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
