package de.rendavia.mticket.model.ticket;

/**
 * The colour of the ticket templates in one calendar week of a year.
 */
public class TicketTemplateDynamicColor {
    private int year;
    private int week;
    private String color;

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public String getColor() {
        return color;
    }
}
