/*
 * Serializable sealed base; every subclass must supply a type string.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.Serializable

@Serializable
sealed class InitParametersDto {

    abstract val type: String
}
