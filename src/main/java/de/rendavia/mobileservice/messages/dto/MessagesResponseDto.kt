/*
 * Serializable response wrapping message items; items has no default, so decoding requires it.
 */
package de.rendavia.mobileservice.messages.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponseDto(
    val items: List<MessageDto>,
)
