package de.rendavia.mobileservice.buy.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.payment.dto.PaymentDto
import de.rendavia.mobileservice.sync.dto.CreditDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to a buy request: error lists by area, and the order, browser step, payment app or
 * payment when the server sends them.
 */
@Serializable
data class BuyResponseDto(
    @SerialName("product_errors") val productErrors: List<ValidationErrorDto> = emptyList(),
    @SerialName("account_errors") val accountErrors: List<ValidationErrorDto> = emptyList(),
    @SerialName("account_fields") val accountFields: List<LayoutBlockDto> = emptyList(),
    @SerialName("customer_consent_errors") val customerConsentErrors: List<ValidationErrorDto> = emptyList(),
    @SerialName("payment_errors") val paymentErrors: List<ValidationErrorDto> = emptyList(),
    val errors: List<ValidationErrorDto> = emptyList(),
    val order: OrderDto? = null,
    val browser: BrowserDataDto? = null,
    val app: PaymentAppDto? = null,
    val payment: PaymentDto? = null,
    val credits: List<CreditDto> = emptyList(),
)
