package de.rendavia.mobility.ticket.api

/**
 * Configuration for the top bar: title and actions.
 */
data class TopBarConfig(
    val title: String,
    val actions: List<TicketAction> = emptyList(),
)
