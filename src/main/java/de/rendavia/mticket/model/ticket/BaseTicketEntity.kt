/*
 * Value holder for a ticket; ticketId, purchaseId and meta are non-null, the other strings
 * nullable.
 */
package de.rendavia.mticket.model.ticket

data class BaseTicketEntity(
    val ticketId: String,
    val purchaseId: String,
    val meta: String,
    val metaSignature: String?,
    val template: String?,
    val templateSignature: String?,
    val certificate: String?,
    val aztecContent: String?
)
