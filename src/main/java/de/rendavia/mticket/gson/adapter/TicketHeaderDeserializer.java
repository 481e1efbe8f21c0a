package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.Header;

import java.lang.reflect.Type;

public class TicketHeaderDeserializer implements JsonDeserializer<Header> {

    @Override
    public Header deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        return new Header(object.has("type") ? object.get("type").getAsString() : null,
                object.has("content") && object.get("content").isJsonObject() ? object.getAsJsonObject("content") : object);
    }
}
