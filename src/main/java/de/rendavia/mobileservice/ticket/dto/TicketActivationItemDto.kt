/*
 * Holds one activation entry's button text, duration and optional validity end for kotlinx
 * serialization, mapping the JSON key button_text to buttonText.
 */
package de.rendavia.mobileservice.ticket.dto

import de.rendavia.mobileservice.core.serilization.LocalDateTimeSerializer
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * maxValidityEnd may be null; LocalDateTimeSerializer converts its LocalDateTime value.
 */
@Serializable
data class TicketActivationItemDto(
    @SerialName("button_text") val buttonText: String,
    val duration: Long,
    @Serializable(with = LocalDateTimeSerializer::class) val maxValidityEnd: LocalDateTime?
)
