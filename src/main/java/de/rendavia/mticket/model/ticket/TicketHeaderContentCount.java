package de.rendavia.mticket.model.ticket;

import java.util.Map;

/**
 * A running counter in a ticket header. The schemata map thresholds in seconds to the format
 * used below them (placeholders %d%, %H%, %m%, %s% and their two-digit forms); above every
 * threshold the default schema is used.
 */
public abstract class TicketHeaderContentCount extends TicketHeaderContentText {
    private Map<String, String> schemata;
    private String schemata_default;

    public Map<String, String> getSchemata() {
        return schemata;
    }

    public String getDefaultSchemata() {
        return schemata_default;
    }
}
