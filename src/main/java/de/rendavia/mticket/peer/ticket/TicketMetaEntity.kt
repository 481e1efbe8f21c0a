/*
 * Holds one ticket's stored metadata as a row of the "ticket_meta" table. Every property is
 * read-only except hasTemplate.
 */
package de.rendavia.mticket.peer.ticket

/**
 * Being a data class, its equals, hashCode and copy cover every constructor property, including
 * the mutable hasTemplate.
 */
data class TicketMetaEntity(

    val metaId: String,

    val purchaseId: String,

    val title: String,

    val description: String?,

    val anonymous: Boolean,

    val customerCode: String,

    val validityBegin: Long,

    val validityEnd: Long,

    val displayValidityEnd: Long,

    val displayTicketTemplateEnd: Long,

    val validDateTime: String?,

    val purchaseTimestamp: Long,

    val distributionMethod: String,

    val nextActions: String,

    val price: String?,

    val vat: String?,

    val currency: String?,

    val deviceIdentifier: String?,

    val activation: String,

    val returnTripValidityBegin: Long?,

    val returnTripValidityEnd: Long?,

    var hasTemplate: Boolean,

    val loading: Boolean,

    val hasDownloadError: Boolean,

    val ticketSecurityEnabled: Boolean,

    val ticketSecurityFallback: Boolean
) {
    companion object {
        /**
         * Declaring this const makes it a compile-time constant, usable where one is required,
         * such as annotation arguments.
         */
        const val TABLE_NAME = "ticket_meta"
    }
}
