package de.rendavia.mobileservice.subsciptions.dto

import de.rendavia.mobileservice.core.serilization.OffsetDateTimeSerializer
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

/**
 * One subscription of the customer. terminationDate is null while the subscription runs without
 * an end.
 */
@Serializable
data class SubscriptionDto(
    val id: Long,
    val status: SubscriptionStatusDto,
    val product: SubscriptionProductDto,
    val priceLong: String,
    val personalization: SubscriptionPersonalizationDto? = null,
    val paymentMethod: SubscriptionPaymentMethodDto? = null,
    val notes: List<SubscriptionNoteDto> = emptyList(),
    @Serializable(with = OffsetDateTimeSerializer::class) val terminationDate: OffsetDateTime? = null,
)
