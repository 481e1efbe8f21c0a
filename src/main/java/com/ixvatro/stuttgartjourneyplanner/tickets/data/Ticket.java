/*
 * Holds one of the user's tickets, keeping the validity bounds as Date values built from epoch
 * milliseconds and turning them and the zone list into display strings. The constructor and the
 * validity setters take milliseconds, while the validity getters return formatted text rather than
 * the dates.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Ticket {
    private String title;
    private String description;
    private Date validFrom;
    private Date validTo;
    /**
     * Zone numbers in list order; getValidZonesAsString reads only the first and last entries.
     */
    private int[] validZones;
    private String purchaseId;
    private String ticketId;

    public Ticket(String title, String description, long validFrom, long validTo, int[] validZones, String purchaseId, String ticketId) {
        this.title = title;
        this.description = description;
        this.validFrom = new Date(validFrom);
        this.validTo = new Date(validTo);
        this.validZones = validZones;
        this.purchaseId = purchaseId;
        this.ticketId = ticketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Formats as two-digit day, month, four-digit year and 24-hour time using the device default
     * locale and time zone; a new formatter is created per call.
     */
    public String getValidFrom() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return formatter.format(validFrom);
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = new Date(validFrom);
    }

    public String getValidTo() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return formatter.format(validTo);
    }

    public void setValidTo(long validTo) {
        this.validTo = new Date(validTo);
    }

    public int[] getValidZones() {
        return validZones;
    }

    public void setValidZones(int[] validZones) {
        this.validZones = validZones;
    }

    /**
     * Builds a short zone label: one zone prints alone, two print as a pair such as "1, 2", and
     * three or more print as a range from first to last, so {1, 2, 3, 4} gives "1 - 4"; an empty
     * array gives an empty string.
     */
    public String getValidZonesAsString() {
        StringBuilder validZonesString = new StringBuilder();
        if (validZones.length == 1) {
            validZonesString.append(validZones[0]);
        } else if (validZones.length > 1) {
            validZonesString.append(validZones[0]);
            if (validZones.length == 2) {
                validZonesString.append(", ");
            } else {
                validZonesString.append(" - ");
            }
            validZonesString.append(validZones[validZones.length - 1]);
        }
        return validZonesString.toString();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
