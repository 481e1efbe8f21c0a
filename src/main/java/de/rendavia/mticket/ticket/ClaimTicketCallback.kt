package de.rendavia.mticket.ticket

/**
 * Told about claiming a ticket that was transferred to this device.
 */
interface ClaimTicketCallback {
    fun onClaiming()

    /**
     * @param message the server's message on success, else null
     * @param error the error text, else null
     */
    fun onClaimed(message: String?, error: String?)
}
