/*
 * Parses ticket template JSON with the shop's Gson and checks the header model it yields. A header
 * with global and per-state areas becomes a TicketHeader. Its compilation for a state takes each
 * area that state sets, resolves an inherit entry and unset areas to the global one, and falls
 * back to the global compilation for a state without an entry. A header typed eos2.0 becomes a
 * TicketHeader2, whose row layout per state falls back to the global rows the same way.
 */
package de.rendavia.mticket.model.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;

import org.junit.Test;

/**
 * A downloaded ticket template is read with the shop's Gson, and its header shows per ticket state
 * the contents that state sets over the global ones.
 */
public class TicketTemplateHeaderTest {

    /**
     * A global compilation with background, left and top, and a warn compilation that sets
     * background and right and marks left as inherit.
     */
    private static final String TEMPLATE = "{\"purchase_id\":\"P1\",\"content\":{\"pages\":[\"<html></html>\"],"
            + "\"header\":{\"warnTime\":30,\"height\":60,"
            + "\"global\":{\"background\":{\"type\":\"color\",\"color\":\"FF0000\"},"
            + "\"left\":{\"type\":\"text\",\"text\":\"Zone 1\"},\"top\":{\"type\":\"analog_clock\",\"color\":\"000000\"}},"
            + "\"warn\":{\"background\":{\"type\":\"gradient_color\",\"color\":[\"000000\",\"FFFFFF\"]},"
            + "\"left\":{\"type\":\"inherit\"},"
            + "\"right\":{\"type\":\"countup_security_method\",\"schemata\":{\"60\":\"%s%\"},\"use_warn_time\":true}}}}}";

    private static final String TEMPLATE_2 = "{\"content\":{\"header\":{\"type\":\"eos2.0\","
            + "\"global\":{\"rows\":[{\"height\":40,\"columns\":[{\"type\":\"text\",\"text\":\"A\"}]}]},"
            + "\"valid\":{\"rows\":[]}}}}";

    @Test
    public void stateCompilationTakesTheGlobalAreasItDoesNotSet() {
        final BaseTicketTemplate template = GsonUtils.getGson().fromJson(TEMPLATE, BaseTicketTemplate.class);
        final TicketHeader header = (TicketHeader) template.getContent().getHeader();
        assertEquals(30, header.getWarnTime());

        // A WARN state built with its other two arguments null is enough to pick the warn
        // compilation.
        final TicketHeaderCompilation warn = new TicketState(TicketState.Kind.WARN, null, null)
                .getTicketHeaderCompilation(header);
        assertTrue(warn.getBackground() instanceof TicketHeaderContentGradient);
        // Left is inherit in warn, so the global text Zone 1 shows.
        assertEquals("Zone 1", ((TicketHeaderContentText) warn.getLeft()).getText());
        // Warn sets no top area, so the global analog clock fills it.
        assertTrue(warn.getTop() instanceof TicketHeaderContentAnalogClock);
        assertTrue(((TicketHeaderContentCountUp) warn.getRight()).isUseWarnTime());
        assertEquals("%s%", ((TicketHeaderContentCountUp) warn.getRight()).getSchemata().get("60"));

        // a state without its own compilation shows the global one
        final TicketHeaderCompilation valid = header.getCompilation(TicketState.Kind.VALID);
        assertEquals("FF0000", ((TicketHeaderContentColor) valid.getBackground()).getColor());
        // The global compilation sets no right area, so VALID has none.
        assertNull(valid.getRight());
    }

    @Test
    public void headerOfTypeEos2IsReadAsRowsWithTheGlobalLayoutAsFallback() {
        final Header header = GsonUtils.getGson().fromJson(TEMPLATE_2, BaseTicketTemplate.class).getContent().getHeader();
        assertTrue(header instanceof TicketHeader2);
        final TicketHeader2 header2 = (TicketHeader2) header;
        // VALID has its own, empty row list, and that wins over the global rows.
        assertEquals(0, header2.getLayout(TicketState.Kind.VALID).getRows().size());
        // FUTURE has no entry of its own, so it gets the global layout with its single 40-high
        // row.
        final TicketHeader2.Row row = header2.getLayout(TicketState.Kind.FUTURE).getRows().get(0);
        assertEquals(40, row.getHeight());
        assertEquals("A", ((TicketHeaderContentText) row.getColumns().get(0)).getText());
    }
}
