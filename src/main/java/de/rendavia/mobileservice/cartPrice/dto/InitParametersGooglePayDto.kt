/*
 * Carries Google Pay gateway, merchant, currency and card-network values as a serializable
 * InitParametersDto subtype.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In JSON the card list travels under the key supportedCardNetworks, not cardNetworks.
 */
@Serializable
data class InitParametersGooglePayDto(
    override val type: String,
    val gateway: String,
    val gatewayMerchantId: String,
    val merchantId: String,
    val merchantName: String,
    val currency: String,
    @SerialName("supportedCardNetworks")
    val cardNetworks: List<String>
) : InitParametersDto()
