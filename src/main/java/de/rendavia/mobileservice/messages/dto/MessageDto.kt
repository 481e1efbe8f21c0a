/*
 * Serializable message record that holds an optional list of action entries; its from and to
 * timestamps are converted by LocalDateTimeSerializer.
 */
package de.rendavia.mobileservice.messages.dto

import de.rendavia.mobileservice.core.serilization.LocalDateTimeSerializer
import kotlinx.serialization.Serializable
import java.time.LocalDateTime

/**
 * Only id, type, interval and content have no default, so decoding fails unless those four are
 * present.
 */
@Serializable
data class MessageDto(
    val id: String,
    val type: String,
    val interval: String,
    @Serializable(with = LocalDateTimeSerializer::class)
    val from: LocalDateTime? = null,
    @Serializable(with = LocalDateTimeSerializer::class)
    val to: LocalDateTime? = null,
    val title: String? = null,
    val content: String,
    val actions: List<MessageActionDto>? = null
)
