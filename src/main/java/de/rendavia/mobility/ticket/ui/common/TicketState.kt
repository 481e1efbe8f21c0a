package de.rendavia.mobility.ticket.ui.common

/**
 * Lists the four validity states a displayed ticket can be in.
 */
internal enum class TicketState {
    VALID,
    WARN,
    FUTURE,
    INVALID,
}
