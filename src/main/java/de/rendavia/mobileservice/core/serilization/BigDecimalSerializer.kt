/*
 * Converts BigDecimal values to and from JSON numbers through the JSON element tree, so the digits
 * never pass through a double. It works only with the Json format, because both methods cast to
 * its encoder or decoder.
 */
package de.rendavia.mobileservice.core.serilization

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive

object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "java.math.BigDecimal",
            PrimitiveKind.DOUBLE
        )

    override fun deserialize(decoder: Decoder): BigDecimal {
        val jsonElement = (decoder as JsonDecoder).decodeJsonElement()
        // A number 1.50 and a quoted "1.50" both give the text 1.50 here, so the scale is kept.
        val valueString = jsonElement.jsonPrimitive.content
        return BigDecimal(valueString)
    }

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        (encoder as JsonEncoder).encodeJsonElement(JsonUnquotedLiteral(value.toString()))
    }
}
