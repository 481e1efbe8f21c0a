package de.rendavia.mobileservice.core.serilization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads any JSON value as text: a string, number or boolean as its content ("5" for 5), an object
 * or array as its JSON text. Used for the values of layout fields, which the server sends in the
 * field's own type. Written back as a string.
 */
object JsonTextSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("de.rendavia.mobileservice.core.JsonText", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String =
        when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonPrimitive -> element.content
            else -> element.toString()
        }

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
