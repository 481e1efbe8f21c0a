/*
 * Pairs a transaction key with a cart; null defaults let either key be omitted.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CartPriceRequestDto(

    @SerialName("transaction_key")
    var transactionKey: String? = null,

    var cart: CartDto? = null,
)
