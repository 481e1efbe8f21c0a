/*
 * Serializable InitParametersDto subtype holding the MobilePay type and an optional redirect URI.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The URI uses the JSON key mobilePayAppRedirectUri and becomes null when that key is absent.
 */
@Serializable
data class InitParametersMobilePayDto(
    override val type: String,
    @SerialName("mobilePayAppRedirectUri")
    val redirectUri: String? = null
) : InitParametersDto()
