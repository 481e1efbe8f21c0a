package de.rendavia.mticket.services.sync.tickets

/**
 * Told how the download of the ticket templates proceeds.
 */
interface TicketDownloadStateReceiver {
    suspend fun updateState(ticketDownloadState: TicketDownloadState)
}
