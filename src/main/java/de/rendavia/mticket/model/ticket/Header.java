package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonObject;

/**
 * A header of a ticket template as the server describes it: its type and its content.
 */
public class Header {
    private final String type;
    private final JsonObject content;

    public Header(String type, JsonObject content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public JsonObject getContent() {
        return content;
    }
}
