/*
 * Maps each of the four ticket states to the matching value held by either header configuration
 * variant or by a CSS injection. Callers can then pick the header and styling for one ticket from
 * its state.
 */
package de.rendavia.mobility.ticket.ui.common

import de.rendavia.mobility.ticket.api.CascadingStyleSheetInjection
import de.rendavia.mobility.ticket.api.HeaderConfiguration

/**
 * The when has no else branch, so adding a state breaks compilation until every mapping in this
 * file handles it.
 */
internal fun HeaderConfiguration.One.getHeaderForState(state: TicketState) = when (state) {
    TicketState.VALID -> valid
    TicketState.WARN -> warn
    TicketState.FUTURE -> future
    TicketState.INVALID -> invalid
}

internal fun HeaderConfiguration.Two.getHeaderForState(state: TicketState) = when (state) {
    TicketState.VALID -> valid
    TicketState.WARN -> warn
    TicketState.FUTURE -> future
    TicketState.INVALID -> invalid
}

internal fun CascadingStyleSheetInjection.getCssForState(state: TicketState) = when (state) {
    TicketState.VALID -> valid
    TicketState.WARN -> warn
    TicketState.FUTURE -> future
    TicketState.INVALID -> invalid
}
