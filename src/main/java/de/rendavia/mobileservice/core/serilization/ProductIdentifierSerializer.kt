/*
 * Maps ProductIdentifierDto to a JSON object with the string fields "type", "id" and "service".
 * Writing goes through the descriptor's three elements by index. Reading bypasses the descriptor
 * and looks the keys up in the decoded JSON object, so input key order does not matter and extra
 * keys are ignored.
 */
package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Responsible for serialization and deserialization of ProductIdentifierDto.
 */
object ProductIdentifierSerializer : KSerializer<ProductIdentifierDto> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("de.rendavia.mobileservice.payment.dto.ProductIdentifierDto") {
            // Element indices follow declaration order: type 0, id 1, service 2. serialize relies
            // on exactly these indices.
            element<String>("type")
            element<String>("id")
            element<String>("service")
        }

    override fun deserialize(decoder: Decoder): ProductIdentifierDto {
        val jsonObject = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        val type = jsonObject["type"]?.jsonPrimitive?.content
        val id = jsonObject["id"]?.jsonPrimitive?.content
        val service = jsonObject["service"]?.jsonPrimitive?.content
        // A missing key makes the matching !! throw NullPointerException. An explicit JSON null
        // yields the text null, since that is JsonNull's content.
        return ProductIdentifierDto(type!!, service!!, id!!)
    }

    override fun serialize(encoder: Encoder, value: ProductIdentifierDto) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeStringElement(descriptor, 0, value.type)
        compositeEncoder.encodeStringElement(descriptor, 1, value.id)
        compositeEncoder.encodeStringElement(descriptor, 2, value.service)
        compositeEncoder.endStructure(descriptor)
    }
}
