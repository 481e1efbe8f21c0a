package de.rendavia.mobileservice.buy.dto

import de.rendavia.mobileservice.payment.dto.ParametersDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Browser step of a payment: the page to open with its parameters, and the URLs that end it.
 */
@Serializable
data class BrowserDataDto(
    val type: String? = null,
    @SerialName("redirect_url") val redirectUrl: String? = null,
    @SerialName("done_url") val doneUrl: String? = null,
    @SerialName("cancel_url") val cancelUrl: String? = null,
    @SerialName("redirect_parameters") val redirectParameters: ParametersDto? = null,
    val parameters: ParametersDto? = null,
)
