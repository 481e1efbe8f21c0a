/*
 * Reads a TicketAction as TicketActionExternal or TicketActionInternal depending on whether a
 * "params" member is present. It writes any action through its runtime class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;

import java.lang.reflect.Type;

/**
 * A ticket action with "params" (the external product) is external, every other one internal.
 */
public class TicketActionGsonAdapter implements JsonSerializer<TicketAction>, JsonDeserializer<TicketAction> {

    @Override
    public TicketAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Missing or JSON null input gives null.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // Presence alone decides, so "params" set to JSON null still counts as external. A value
        // that is not an object is read as internal.
        final boolean external = json.isJsonObject() && json.getAsJsonObject().has("params");
        return context.deserialize(json, external ? TicketActionExternal.class : TicketActionInternal.class);
    }

    @Override
    public JsonElement serialize(TicketAction src, Type typeOfSrc, JsonSerializationContext context) {
        // Using src.getClass() instead of TicketAction lets Gson write the fields of the concrete
        // subclass.
        return context.serialize(src, src.getClass());
    }
}
