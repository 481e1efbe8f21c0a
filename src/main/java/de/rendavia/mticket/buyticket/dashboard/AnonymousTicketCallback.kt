package de.rendavia.mticket.buyticket.dashboard

/**
 * Told whether tickets bought without an account are stored on the device.
 */
interface AnonymousTicketCallback {
    fun onHasAnonymousTickets(hasAnonymousTickets: Boolean)
}
