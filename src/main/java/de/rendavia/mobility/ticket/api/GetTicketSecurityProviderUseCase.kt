package de.rendavia.mobility.ticket.api

/**
 * One ticket security provider, registered in the host's map under its [TicketSecurityProviderKey]
 * class; the host hands the rendering a [GetSecuredTicketUseCase] that picks from that map.
 */
interface GetTicketSecurityProviderUseCase : GetSecuredTicketUseCase
