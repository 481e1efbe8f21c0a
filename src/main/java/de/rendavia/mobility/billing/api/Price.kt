/*
 * Pairs a BigDecimal amount, which avoids floating-point rounding, with a currency string.
 */
package de.rendavia.mobility.billing.api

import java.math.BigDecimal

data class Price(
    val amount: BigDecimal,
    val currency: String,
)
