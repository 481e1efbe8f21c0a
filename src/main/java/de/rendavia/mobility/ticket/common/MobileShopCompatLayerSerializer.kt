package de.rendavia.mobility.ticket.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Reads a mobile shop ticket template: the ticket itself stands under its "content" key, next to
 * the template's ids. A bare ticket object is read as it is.
 */
internal object MobileShopCompatLayerSerializer : JsonTransformingSerializer<TicketDto>(TicketDto.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        ((element as? JsonObject)?.get("content") as? JsonObject) ?: element
}
