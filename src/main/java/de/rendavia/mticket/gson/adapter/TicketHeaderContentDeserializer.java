/*
 * Maps a header content's "type" string to one of the TicketHeaderContent subclasses and lets Gson
 * read the object as that class. Types outside the switch are not read further, and only their
 * type name is kept in a plain TicketHeaderContent.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;

import java.lang.reflect.Type;

/**
 * Reads a header content as the subclass its "type" names. A content without a type inherits;
 * an unknown type gives a plain content that shows nothing.
 */
public class TicketHeaderContentDeserializer implements JsonDeserializer<TicketHeaderContent> {

    @Override
    public TicketHeaderContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            // A value that is not a JSON object gives null.
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        // A missing or JSON null type is replaced with TicketHeaderContent.TYPE_INHERIT, which
        // then goes through the same switch as any type that was sent.
        final String type = object.has("type") && !object.get("type").isJsonNull()
                ? object.get("type").getAsString() : TicketHeaderContent.TYPE_INHERIT;
        final Class<? extends TicketHeaderContent> contentClass;
        // Cases match exactly, so "Text" or "TEXT" falls to the default branch.
        switch (type) {
            case "text":
                contentClass = TicketHeaderContentText.class;
                break;
            case "image":
            // Both image types share one class, so a "gyroscope_image" content is read with the
            // same fields as an "image" one.
            case "gyroscope_image":
                contentClass = TicketHeaderContentImage.class;
                break;
            case "animated_image":
                contentClass = TicketHeaderContentAnimatedImage.class;
                break;
            case "color":
                contentClass = TicketHeaderContentColor.class;
                break;
            case "gradient_color":
                contentClass = TicketHeaderContentGradient.class;
                break;
            case "analog_clock":
                contentClass = TicketHeaderContentAnalogClock.class;
                break;
            case "countup_security_method":
                contentClass = TicketHeaderContentCountUp.class;
                break;
            case "countdown_security_method":
                contentClass = TicketHeaderContentCountDown.class;
                break;
            default:
                // Returning here skips the context, so no other member of the object is read. For
                // example, type "video" gives a content that holds the type "video" and nothing
                // else.
                return new TicketHeaderContent(type);
        }
        // The concrete class is passed so Gson fills its fields instead of asking for
        // TicketHeaderContent again.
        return context.deserialize(object, contentClass);
    }
}
