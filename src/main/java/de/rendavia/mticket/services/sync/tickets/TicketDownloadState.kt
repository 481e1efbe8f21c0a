/*
 * Closed set of ticket download states: per-ticket error with status code, start, success, and one
 * all-finished signal.
 */
package de.rendavia.mticket.services.sync.tickets

sealed class TicketDownloadState() {
    data class Error(val ticketId: String, val statusCode: Int) : TicketDownloadState()
    data class InProgress(val ticketId: String) : TicketDownloadState()
    data class Success(val ticketId: String) : TicketDownloadState()
    data object AllFinished : TicketDownloadState()
}
