package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState.Kind;

import java.util.Date;

public final class TicketStateFactory {

    private TicketStateFactory() {
    }

    /**
     * The ticket's state at the date. An activated return trip is valid until its end; before,
     * a ticket is in the future until its validity begins, shows the purchase warning for the
     * given seconds after the purchase, is valid until its validity ends, and then waits for its
     * return trip until its display end. A future or warn state begins at the purchase, a valid
     * one at the validity begin, the others at the validity end.
     */
    public static TicketState getCurrentState(final Context context, final Date currentDate,
                                              final BaseTicketMeta meta, final int notifyOnExpiredWarnTime) {
        final long now = currentDate.getTime();
        if (meta.isReturnTripActivated()) {
            return meta.isReturnTripValid(currentDate)
                    ? new TicketState(Kind.VALID, meta.getReturnTripValidityBegin(), meta.getReturnTripValidityEnd())
                    : new TicketState(Kind.INVALID, meta.getReturnTripValidityEnd(), null);
        }
        if (meta.isFuture(now)) {
            return new TicketState(Kind.FUTURE, meta.getPurchaseDatetimeAsDate(), new Date(meta.getValidityBegin()));
        }
        if (meta.hasActivation() && meta.isReturnTripPending(now)) {
            return new TicketState(Kind.RETURN_TRIP_PENDING, new Date(meta.getEffectiveValidityEnd()), new Date(meta.getDisplayValidEnd()));
        }
        if (meta.isWarn(now, notifyOnExpiredWarnTime)) {
            return new TicketState(Kind.WARN, meta.getPurchaseDatetimeAsDate(), new Date(meta.getWarnTimeEnd(notifyOnExpiredWarnTime)));
        }
        if (meta.isValid(now)) {
            return new TicketState(Kind.VALID, new Date(meta.getValidityBegin()), new Date(meta.getEffectiveValidityEnd()));
        }
        return new TicketState(Kind.INVALID, new Date(meta.getEffectiveValidityEnd()), null);
    }
}
