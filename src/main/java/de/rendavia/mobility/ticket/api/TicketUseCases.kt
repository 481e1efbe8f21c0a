package de.rendavia.mobility.ticket.api

/**
 * What the host app provides to the ticket screens.
 */
interface TicketUseCases {
    val getTicketUseCase: GetTicketUseCase
    val ticketActionUseCase: TicketActionUseCase
}
