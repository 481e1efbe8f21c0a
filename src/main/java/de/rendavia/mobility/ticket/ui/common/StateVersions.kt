package de.rendavia.mobility.ticket.ui.common

import de.rendavia.mobility.ticket.api.CascadingStyleSheetInjection
import de.rendavia.mobility.ticket.api.HeaderConfiguration
import de.rendavia.mobility.ticket.api.TicketHeaderOne
import de.rendavia.mobility.ticket.api.TicketHeaderTwo

/** The stylesheet of the ticket's current state, if the ticket has one for it. */
internal fun getCssForState(css: CascadingStyleSheetInjection, state: TicketState): String? = when (state) {
    TicketState.VALID -> css.valid
    TicketState.WARN -> css.warn
    TicketState.FUTURE -> css.future
    TicketState.INVALID -> css.invalid
}

/** The header version of the current state, if the configuration has one for it. */
internal fun getHeaderForState(config: HeaderConfiguration.One, state: TicketState): TicketHeaderOne? = when (state) {
    TicketState.VALID -> config.valid
    TicketState.WARN -> config.warn
    TicketState.FUTURE -> config.future
    TicketState.INVALID -> config.invalid
}

internal fun getHeaderForState(config: HeaderConfiguration.Two, state: TicketState): TicketHeaderTwo? = when (state) {
    TicketState.VALID -> config.valid
    TicketState.WARN -> config.warn
    TicketState.FUTURE -> config.future
    TicketState.INVALID -> config.invalid
}
