package de.rendavia.mticket.model.ticketuser

/**
 * The icon bytes are not held here. hasIcon only says whether they exist.
 */
data class TicketUserEntity(
    /** Long identifier of the TicketUser. */
    val id: Long,
    /** user data as a serialised json object. */
    val data: String,
    /** boolean flag indicating if a separateBlob with an avatar icon exists. */
    val hasIcon: Boolean
)
