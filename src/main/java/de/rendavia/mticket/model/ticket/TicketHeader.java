package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.ticket.ticketstate.TicketState;

/**
 * A ticket header of five areas (background, left, top, right, bottom). The global compilation
 * holds the contents; the compilation of each ticket state (valid, warn, future, invalid)
 * replaces the areas it sets.
 */
public class TicketHeader extends Header {
    private TicketHeaderCompilation global;
    private TicketHeaderCompilation valid;
    private TicketHeaderCompilation warn;
    private TicketHeaderCompilation future;
    private TicketHeaderCompilation invalid;
    private int height = 50;
    private boolean fixed;

    /**
     * Height of the header rows in pixels of the template.
     */
    public int getHeight() {
        return height;
    }

    /**
     * A fixed header stays over the pages instead of above them.
     */
    public boolean isFixed() {
        return fixed;
    }

    public TicketHeaderCompilation getGlobal() {
        return global;
    }

    /**
     * The compilation shown in the given state. A ticket waiting for its return trip is no longer
     * valid and is shown as invalid.
     */
    public TicketHeaderCompilation getCompilation(TicketState.Kind kind) {
        final TicketHeaderCompilation state;
        switch (kind) {
            case VALID:
                state = valid;
                break;
            case WARN:
                state = warn;
                break;
            case FUTURE:
                state = future;
                break;
            default:
                state = invalid;
                break;
        }
        if (state == null) {
            return new TicketHeaderCompilation().combineWith(global);
        }
        return state.combineWith(global);
    }

    /**
     * Drops the backgrounds of all compilations, so the pages show through the header that lies
     * over them.
     */
    void removeBackgrounds() {
        for (TicketHeaderCompilation compilation : new TicketHeaderCompilation[]{global, valid, warn, future, invalid}) {
            if (compilation != null) {
                compilation.setBackground(null);
            }
        }
    }
}
