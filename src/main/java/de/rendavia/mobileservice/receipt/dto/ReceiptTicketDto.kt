/*
 * Serializable payload with an optional purchase id and customer code, both defaulting to null.
 */
package de.rendavia.mobileservice.receipt.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptTicketDto(
    val purchase_id: String? = null,
    val customer_code: String? = null,
)
