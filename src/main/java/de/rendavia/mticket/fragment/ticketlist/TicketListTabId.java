/*
 * Maps the ticket list tabs to fixed page numbers 0 to 2 and back.
 */
package de.rendavia.mticket.fragment.ticketlist;

public enum TicketListTabId {
    VALID(0), CREDIT(1), EXPIRED(2);

    private final int page;

    TicketListTabId(final int page) {
        this.page = page;
    }

    public int toInt() {
        return page;
    }

    /**
     * Searches values in order; a number with no tab, such as 5, returns null.
     */
    public static TicketListTabId fromInt(final int page) {
        for (TicketListTabId id : values()) {
            if (id.page == page) {
                return id;
            }
        }

        return null;
    }
}
