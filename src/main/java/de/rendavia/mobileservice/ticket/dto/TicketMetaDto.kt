package de.rendavia.mobileservice.ticket.dto

import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import de.rendavia.mobileservice.core.serilization.LocalDateTimeSerializer
import java.math.BigDecimal
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ticket metadata: validity, purchase, price and the actions offered on the ticket. Times are the
 * backend's local wall-clock times.
 */
@Serializable
data class TicketMetaDto(
    @SerialName("purchase_id") val purchaseId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val anonymous: Boolean = false,
    @SerialName("customer_code") val customerCode: String? = null,
    @SerialName("validity_begin") @Serializable(with = LocalDateTimeSerializer::class) val validityBegin: LocalDateTime? = null,
    @SerialName("validity_end") @Serializable(with = LocalDateTimeSerializer::class) val validityEnd: LocalDateTime? = null,
    @SerialName("display_valid_end") @Serializable(with = LocalDateTimeSerializer::class) val displayValidEnd: LocalDateTime? = null,
    @SerialName("display_ticket_template_end") @Serializable(with = LocalDateTimeSerializer::class) val displayTicketTemplateEnd: LocalDateTime? = null,
    @SerialName("valid_datetime_string") val validDateTime: String? = null,
    @SerialName("purchase_datetime") @Serializable(with = LocalDateTimeSerializer::class) val purchaseDateTime: LocalDateTime? = null,
    @SerialName("distribution_method") val distributionMethod: String? = null,
    @SerialName("next_actions") val ticketActions: List<TicketActionDto> = emptyList(),
    @Serializable(with = BigDecimalSerializer::class) val price: BigDecimal? = null,
    @Serializable(with = BigDecimalSerializer::class) val vat: BigDecimal? = null,
    val currency: String? = null,
    @SerialName("device_identifier") val deviceIdentifier: String? = null,
    val activation: TicketActivationDto? = null,
    @SerialName("return_trip_validity_begin") @Serializable(with = LocalDateTimeSerializer::class) val returnTripValidityBegin: LocalDateTime? = null,
    @SerialName("return_trip_validity_end") @Serializable(with = LocalDateTimeSerializer::class) val returnTripValidityEnd: LocalDateTime? = null,
    @SerialName("ticket_security_enabled") val ticketSecurityEnabled: Boolean = false,
    @SerialName("ticket_security_fallback") val ticketSecurityFallback: Boolean = false,
)
