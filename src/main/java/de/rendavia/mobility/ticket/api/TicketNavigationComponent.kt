package de.rendavia.mobility.ticket.api

/**
 * Navigation component interface for integrating apps
 */
interface TicketNavigationComponent {
    val ticketIntentProvider: TicketIntentProvider

    /**
     * Deprecated in favour of ticketIntentProvider, which the IDE offers as replacement.
     */
    @Deprecated("use ticketIntentProvider", ReplaceWith("ticketIntentProvider"))
    val showTicketUseCase: ShowTicketUseCase
}
