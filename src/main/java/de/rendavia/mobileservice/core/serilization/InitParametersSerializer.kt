/*
 * Reads JSON into one of two InitParametersDto subtypes, picked by the string in the object's
 * "type" key, and writes a subtype back with that subtype's own serializer. Decoding first reads
 * the whole element and inspects it. It then hands that same element to the chosen subtype
 * serializer through the decoder's Json instance. Writing picks the serializer by a runtime type
 * check only, and any other value, null included, is written as JSON null.
 */
package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.cartPrice.dto.InitParametersDto
import de.rendavia.mobileservice.cartPrice.dto.InitParametersGooglePayDto
import de.rendavia.mobileservice.cartPrice.dto.InitParametersMobilePayDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TICKET_DTO_NAME = "de.rendavia.mobileservice.cartPrice.dto.InitParametersDto"

private const val TYPE = "type"
private const val TYPE_MOBILE_PAY = "MobilePay"
private const val TYPE_GOOGLE_PAY = "GooglePay"

/**
 * Responsible for serialization and deserialization of InitParametersDto, chosen by its "type" field.
 */
object InitParametersSerializer : KSerializer<InitParametersDto?> {

    /**
     * The descriptor declares only the "type" element. The subtype fields are read and written by
     * the subtype serializers, not through this descriptor.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(TICKET_DTO_NAME) {
            element<String>(TYPE)
        }

    override fun deserialize(decoder: Decoder): InitParametersDto? {
        val jsonElement = (decoder as JsonDecoder).decodeJsonElement()

        return when {
            // Several inputs decode to null: JSON null, an array, an object without "type", and a
            // "type" whose value is not a string, such as the number 5 or null. A bare string or
            // number at the top level makes jsonObject throw IllegalArgumentException.
            jsonElement is JsonNull -> null
            jsonElement is JsonArray -> null
            jsonElement.jsonObject.containsKey(TYPE) -> {
                jsonElement.jsonObject[TYPE]?.jsonPrimitive?.let {
                    when {
                        // Only "MobilePay" and "GooglePay" are accepted, and the match is
                        // case-sensitive. Any other string, "mobilepay" included, throws
                        // SerializationException instead of returning null.
                        it.isString -> when (jsonElement.jsonObject[TYPE]!!.jsonPrimitive.content) {
                            // This uses the calling decoder's Json instance, so its settings,
                            // such as ignoreUnknownKeys, also apply to the
                            // subtypes. The "type" key stays in the element passed on.
                            TYPE_MOBILE_PAY -> decoder.json.decodeFromJsonElement(
                                InitParametersMobilePayDto.serializer(),
                                jsonElement
                            )

                            TYPE_GOOGLE_PAY -> decoder.json.decodeFromJsonElement(
                                InitParametersGooglePayDto.serializer(),
                                jsonElement
                            )
                            else -> throw SerializationException("Initparameters: type not valid")
                        }

                        else -> null
                    }
                }
            }

            else -> null
        }
    }

    override fun serialize(encoder: Encoder, value: InitParametersDto?) {
        when (value) {
            is InitParametersMobilePayDto -> encoder.encodeSerializableValue(
                InitParametersMobilePayDto.serializer(),
                value
            )

            is InitParametersGooglePayDto -> encoder.encodeSerializableValue(
                InitParametersGooglePayDto.serializer(),
                value
            )

            else -> encoder.encodeNull()
        }
    }
}
