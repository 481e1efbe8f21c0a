package de.rendavia.mobility.ticket.common

import kotlinx.serialization.modules.SerializersModule

/**
 * Takes effect only when set as serializersModule of the decoding Json.
 */
internal val ticketSerializersModule = SerializersModule {
    // Entries without type information fall back to these deserializers.
    this.polymorphicDefaultDeserializer(HeaderDto::class) { HeaderOneDto.serializer() }
    // Content without a type decodes as Inherit.
    this.polymorphicDefaultDeserializer(HeaderContentDto::class) { HeaderContentDto.Inherit.serializer() }
}
