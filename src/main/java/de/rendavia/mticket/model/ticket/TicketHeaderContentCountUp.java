package de.rendavia.mticket.model.ticket;

/**
 * Counts up from the begin of the ticket's current state. With use_warn_time it shows the
 * header's warn time instead and blinks.
 */
public class TicketHeaderContentCountUp extends TicketHeaderContentCount {
    private boolean use_warn_time;

    public boolean isUseWarnTime() {
        return use_warn_time;
    }
}
