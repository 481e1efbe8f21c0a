/*
 * Pairs an exact decimal amount with a currency given as a plain string.
 */
package de.rendavia.mobility.subscription.api

import java.math.BigDecimal

data class Price(
    val amount: BigDecimal,
    val currency: String
)
