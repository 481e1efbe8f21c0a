/*
 * Decodes and encodes TicketActionDto by picking the concrete subtype by hand. deserialize reads
 * the whole JSON element first, looks at its "action" value, and then decodes that same element
 * again with the chosen subtype's generated serializer. serialize dispatches on the runtime
 * subtype, so the written JSON carries no type field.
 */
package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.ticket.dto.TicketActionDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ticket actions come without a type discriminator: an action named PRODUCT_EXTERNAL_* carries an
 * external product and its layout blocks, every other action an internal product.
 */
object TicketActionSerializer : KSerializer<TicketActionDto> {

    /**
     * An empty class descriptor: the real element layout comes from the subtype serializers chosen
     * at run time.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("de.rendavia.mobileservice.ticket.dto.TicketActionDto") {}

    override fun deserialize(decoder: Decoder): TicketActionDto {
        // Works only with a JSON decoder; any other format fails this cast with a
        // ClassCastException.
        val jsonDecoder = decoder as JsonDecoder
        val element = jsonDecoder.decodeJsonElement()
        // A missing "action" key gives an empty string, which falls to the internal branch. An
        // element that is not an object makes jsonObject throw.
        val action = element.jsonObject["action"]?.jsonPrimitive?.content.orEmpty()
        // This is a plain prefix test on PRODUCT_EXTERNAL with no trailing underscore, so an
        // action named exactly PRODUCT_EXTERNAL is also read as external.
        return if (action.startsWith("PRODUCT_EXTERNAL")) {
            // The decoder's own Json instance re-reads the element, so its settings, such as
            // unknown-key handling, apply here as well.
            jsonDecoder.json.decodeFromJsonElement(TicketActionDto.TicketActionExternalDto.serializer(), element)
        } else {
            jsonDecoder.json.decodeFromJsonElement(TicketActionDto.TicketActionInternalDto.serializer(), element)
        }
    }

    override fun serialize(encoder: Encoder, value: TicketActionDto) {
        // Each branch uses the subtype's generated serializer and never this object, so encoding
        // does not call back into itself.
        when (value) {
            is TicketActionDto.TicketActionInternalDto ->
                encoder.encodeSerializableValue(TicketActionDto.TicketActionInternalDto.serializer(), value)
            is TicketActionDto.TicketActionExternalDto ->
                encoder.encodeSerializableValue(TicketActionDto.TicketActionExternalDto.serializer(), value)
        }
    }
}
