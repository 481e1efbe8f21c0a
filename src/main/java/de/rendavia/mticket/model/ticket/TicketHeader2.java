package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.ticket.ticketstate.TicketState;

import java.util.List;

/**
 * A ticket header of type "eos2.0": rows of columns over an optional background, given
 * globally and, optionally, for each ticket state (valid, warn, future, invalid).
 */
public class TicketHeader2 extends Header {
    public static final String TYPE = "eos2.0";

    private Layout global;
    private Layout valid;
    private Layout warn;
    private Layout future;
    private Layout invalid;

    /**
     * The layout shown in the given state: the state's own one, or else the global one.
     */
    public Layout getLayout(TicketState.Kind kind) {
        final Layout state;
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
        return state != null ? state : global;
    }

    public static class Layout {
        private TicketHeaderContent background;
        private boolean overlay;
        private List<Row> rows;

        public TicketHeaderContent getBackground() {
            return background;
        }

        /**
         * An overlaying header lies over the pages.
         */
        public boolean isOverlay() {
            return overlay;
        }

        public List<Row> getRows() {
            return rows;
        }
    }

    public static class Row {
        private TicketHeaderContent background;
        private int height;
        private List<TicketHeaderContent> columns;

        public TicketHeaderContent getBackground() {
            return background;
        }

        /**
         * Height in pixels of the template.
         */
        public int getHeight() {
            return height;
        }

        public List<TicketHeaderContent> getColumns() {
            return columns;
        }
    }
}
