/*
 * Pairs a required success URL string with a required cancel URL.
 */
package de.rendavia.mobility.payment.api

data class CallbackUrls(
    val success: String,
    val cancel: String,
)
