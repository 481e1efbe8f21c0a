package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.TicketHeaderContent;

import java.lang.reflect.Type;

public class TicketHeaderContentDeserializer implements JsonDeserializer<TicketHeaderContent> {

    @Override
    public TicketHeaderContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        return new TicketHeaderContent(object.has("type") ? object.get("type").getAsString() : null, object);
    }
}
