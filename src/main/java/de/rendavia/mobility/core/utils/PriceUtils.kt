/*
 * Formats an amount as currency text for the given locale.
 */
package de.rendavia.mobility.core.utils

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

fun formatPrice(amount: BigDecimal, currency: String, locale: Locale = Locale.getDefault(Locale.Category.FORMAT)): String {
    val priceFormat = NumberFormat.getCurrencyInstance(locale)
    priceFormat.currency = Currency.getInstance(currency)
    // Minimum and maximum both equal the currency's default digits, so for EUR (2 digits) 12.5
    // prints as 12.50 with the locale's separator and symbol.
    priceFormat.minimumFractionDigits = Currency.getInstance(currency).defaultFractionDigits
    priceFormat.maximumFractionDigits = Currency.getInstance(currency).defaultFractionDigits
    return priceFormat.format(amount.toDouble())
}
