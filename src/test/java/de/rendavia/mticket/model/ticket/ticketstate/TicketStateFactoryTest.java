/*
 * Checks TicketStateFactory.getCurrentState on one ticket meta at several instants, in whole hours
 * from the epoch: purchase at 10, validity from 12 to 14. Before the begin the state is FUTURE
 * from purchase to begin. Inside the validity it is VALID from begin to end. After it, the state
 * is INVALID from the end with no end of its own. A ticket bought after its validity began is in
 * WARN for the warn seconds after purchase.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.test.core.app.ApplicationProvider;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The state of a ticket at a time, with the begin its header's count-up starts from and the end
 * its count-down runs to.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketStateFactoryTest {

    /**
     * One hour in milliseconds; each instant below is built from it.
     */
    private static final long HOUR = 3600_000L;
    private static final int WARN_SECONDS = 120;

    @Test
    public void eachStateBeginsAndEndsWhereTheTicketChanges() {
        final BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseDatetime(10 * HOUR);
        meta.setValidityBegin(12 * HOUR);
        meta.setValidityEnd(14 * HOUR);

        TicketState state = state(meta, 11 * HOUR);
        assertEquals(TicketState.Kind.FUTURE, state.getKind());
        assertEquals(10 * HOUR, state.getBegin().getTime());
        assertEquals(12 * HOUR, state.getEnd().getTime());

        state = state(meta, 13 * HOUR);
        assertEquals(TicketState.Kind.VALID, state.getKind());
        assertEquals(12 * HOUR, state.getBegin().getTime());
        assertEquals(14 * HOUR, state.getEnd().getTime());

        state = state(meta, 15 * HOUR);
        assertEquals(TicketState.Kind.INVALID, state.getKind());
        assertEquals(14 * HOUR, state.getBegin().getTime());
        assertNull(state.getEnd());

        // bought while already valid: the warning runs from the purchase
        meta.setPurchaseDatetime(13 * HOUR);
        state = state(meta, 13 * HOUR + 1000);
        assertEquals(TicketState.Kind.WARN, state.getKind());
        assertEquals(13 * HOUR, state.getBegin().getTime());
        // 13 hours plus 120 warn seconds: 46800000 + 120000 = 46920000 ms.
        assertEquals(13 * HOUR + WARN_SECONDS * 1000L, state.getEnd().getTime());
    }

    /**
     * Asks for the state at the given millisecond with the Robolectric application context and the
     * fixed warn time of 120 seconds.
     */
    private static TicketState state(BaseTicketMeta meta, long now) {
        return TicketStateFactory.getCurrentState(ApplicationProvider.getApplicationContext(), new Date(now), meta, WARN_SECONDS);
    }
}
