package de.rendavia.mticket.model.ticket.ticketstate;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;

import java.util.Date;

/**
 * The state a ticket is in at a time, when that state began and when it ends (null when it
 * doesn't).
 */
public class TicketState {

    public enum Kind {
        /** Not yet valid. */
        FUTURE,
        /** Just bought: valid, shown with the warning of a fresh purchase. */
        WARN,
        VALID,
        /** The outward trip is over; the return trip can still be activated. */
        RETURN_TRIP_PENDING,
        INVALID
    }

    private final Kind kind;
    private final Date begin;
    private final Date end;

    public TicketState(Kind kind, Date begin, Date end) {
        this.kind = kind;
        this.begin = begin;
        this.end = end;
    }

    public Kind getKind() {
        return kind;
    }

    public Date getBegin() {
        return begin;
    }

    /**
     * The header areas to show in this state.
     */
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        return ticketHeader.getCompilation(kind);
    }

    public boolean hasEnd() {
        return end != null;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isActivationPossible(BaseTicketMeta ticketMeta) {
        return kind == Kind.RETURN_TRIP_PENDING && ticketMeta.hasActivation() && !ticketMeta.isReturnTripActivated();
    }
}
