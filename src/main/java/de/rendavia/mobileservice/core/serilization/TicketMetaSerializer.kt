/*
 * Stores TicketMetaDto as JSON text nested inside a JSON string. Writing encodes the value to a
 * JSON document and then writes it as one escaped string. Reading reverses both steps with the
 * same Json instance.
 */
package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.ticket.dto.TicketMetaDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.jsonPrimitive

object TicketMetaSerializer : KSerializer<TicketMetaDto> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("de.rendavia.mobileservice.ticket.dto.TicketMetaDto") {}

    override fun deserialize(decoder: Decoder): TicketMetaDto {
        val jsonDecoder = decoder as JsonDecoder
        val jsonElement = jsonDecoder.decodeJsonElement()
        // The string content is parsed a second time as a full document. An object given directly,
        // rather than as a string, makes jsonPrimitive throw IllegalArgumentException.
        val rawJson = jsonElement.jsonPrimitive.content
        return jsonDecoder.json.decodeFromString(TicketMetaDto.serializer(), rawJson)
    }

    override fun serialize(encoder: Encoder, value: TicketMetaDto) {
        val jsonEncoder = encoder as JsonEncoder
        val rawJson = jsonEncoder.json.encodeToString(TicketMetaDto.serializer(), value)
        encoder.encodeString(rawJson)
    }
}
