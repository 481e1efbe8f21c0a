package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonObject;

/**
 * One element of a ticket header (text, colour, counter, ...): its type and its values.
 */
public class TicketHeaderContent {
    private final String type;
    private final JsonObject values;

    public TicketHeaderContent(String type, JsonObject values) {
        this.type = type;
        this.values = values;
    }

    public String getType() {
        return type;
    }

    public JsonObject getValues() {
        return values;
    }
}
