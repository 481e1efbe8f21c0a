/*
 * Serializable payload carrying browser redirect, completion and cancel URLs, optional parameters
 * and a type.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses property names as JSON keys, so these snake_case names are the wire
 * keys.
 */
@Serializable
data class BrowserDto(
    val redirect_url: String,
    val done_url: String,
    val cancel_url: String,
    val parameters: ParametersDto?,
    val type: String
)
