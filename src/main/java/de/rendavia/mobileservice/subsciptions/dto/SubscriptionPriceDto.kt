/*
 * Serializable price: the BigDecimal amount goes through BigDecimalSerializer, because
 * kotlinx.serialization has no built-in serializer for BigDecimal.
 */
package de.rendavia.mobileservice.subsciptions.dto

import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPriceDto(
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    val currency: String
)
