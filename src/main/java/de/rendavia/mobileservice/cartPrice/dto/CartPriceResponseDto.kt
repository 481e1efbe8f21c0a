package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.payment.dto.PaymentDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The priced cart with its transaction key, the payment methods offered for it and errors by area.
 */
@Serializable
data class CartPriceResponseDto(
    @SerialName("transaction_key") val transactionKey: String? = null,
    val errors: List<ValidationErrorDto> = emptyList(),
    @SerialName("account_errors") val accountErrors: List<ValidationErrorDto> = emptyList(),
    @SerialName("account_fields") val accountFields: List<LayoutBlockDto> = emptyList(),
    @SerialName("payment_errors") val paymentErrors: List<ValidationErrorDto> = emptyList(),
    @SerialName("payment_methods") val payments: List<PaymentDto> = emptyList(),
    val cart: CartDto,
)
