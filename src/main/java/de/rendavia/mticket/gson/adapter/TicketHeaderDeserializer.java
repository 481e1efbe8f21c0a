/*
 * Picks TicketHeader2 or TicketHeader by the object's "type" member and lets Gson read the object
 * as that class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.Header;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;

import java.lang.reflect.Type;

/**
 * Reads a template header: type "eos2.0" as {@link TicketHeader2}, any other as
 * {@link TicketHeader}.
 */
public class TicketHeaderDeserializer implements JsonDeserializer<Header> {

    @Override
    public Header deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            // Values that are not JSON objects give null.
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        // Only an exact match with TicketHeader2.TYPE picks TicketHeader2; a missing, JSON null or
        // different type gives TicketHeader.
        final boolean header2 = object.has("type") && !object.get("type").isJsonNull()
                && TicketHeader2.TYPE.equals(object.get("type").getAsString());
        // The concrete class is passed so Gson reads its fields rather than asking for Header
        // again.
        return context.deserialize(object, header2 ? TicketHeader2.class : TicketHeader.class);
    }
}
