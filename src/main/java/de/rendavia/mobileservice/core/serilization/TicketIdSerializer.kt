/*
 * Reads a ticket id that arrives either as a bare JSON string or as a structured value, and writes
 * each form back the way it came. A string becomes TicketIdDto.Plain. Anything else is passed,
 * already decoded, to TicketIdDto.Complex's serializer through the same Json instance.
 */
package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.ticket.dto.TicketIdDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

object TicketIdSerializer : KSerializer<TicketIdDto> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("de.rendavia.mobileservice.ticket.dto.TicketIdDto") {}

    override fun deserialize(decoder: Decoder): TicketIdDto {
        val jsonDecoder = decoder as JsonDecoder
        val jsonElement = jsonDecoder.decodeJsonElement()

        return if (isPrimitiveString(jsonElement)) {
            TicketIdDto.Plain(jsonElement.jsonPrimitive.content)
        } else {
            // A number such as 42 is a primitive but not a string, so it is also passed to the
            // Complex serializer here.
            jsonDecoder.json.decodeFromJsonElement(TicketIdDto.Complex.serializer(), jsonElement)
        }
    }

    override fun serialize(encoder: Encoder, value: TicketIdDto) {
        when (value) {
            is TicketIdDto.Plain -> encoder.encodeString(value.ticketId)
            is TicketIdDto.Complex -> encoder.encodeSerializableValue(TicketIdDto.Complex.serializer(), value)
        }
    }

    /**
     * jsonPrimitive throws IllegalArgumentException for objects and arrays, and this turns that
     * into false. JSON null is a primitive whose isString is false.
     */
    private fun isPrimitiveString(jsonElement: JsonElement): Boolean {
        return try {
            jsonElement.jsonPrimitive.isString
        } catch (e: IllegalArgumentException) {
            false  // The element was not a primitive string.
        }
    }
}
