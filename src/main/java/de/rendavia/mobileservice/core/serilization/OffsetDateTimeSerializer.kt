/*
 * Writes OffsetDateTime as its ISO-8601 text with offset and parses that text back with
 * OffsetDateTime's default ISO parser.
 */
package de.rendavia.mobileservice.core.serilization

import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for an [OffsetDateTime] into a JSON string and reverse.
 */
object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "java.time.OffsetDateTime",
            PrimitiveKind.STRING
        )

    override fun serialize(encoder: Encoder, value: OffsetDateTime) {
        // toString drops zero seconds, so 10:15:00 at offset +01:00 prints its time as
        // 10:15+01:00. The default parser accepts that shorter form, so the value round-trips.
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): OffsetDateTime =
        OffsetDateTime.parse(decoder.decodeString())
}
