package de.rendavia.mobileservice.sync.dto

import de.rendavia.mobileservice.core.serilization.LocalDateTimeSerializer
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A trip the customer bought tickets for, with the purchase ids of those tickets.
 */
@Serializable
data class TripDto(
    val name: String? = null,
    val description: String? = null,
    @SerialName("valid_from") @Serializable(with = LocalDateTimeSerializer::class) val validFrom: LocalDateTime? = null,
    @SerialName("valid_to") @Serializable(with = LocalDateTimeSerializer::class) val validTo: LocalDateTime? = null,
    @SerialName("validity_text") val validityText: String? = null,
    val tickets: MutableList<String> = ArrayList(),
)
