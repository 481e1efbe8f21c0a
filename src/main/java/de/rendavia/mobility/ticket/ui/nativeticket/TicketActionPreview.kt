/*
 * Forwards a ticket action, named by its id, to the view model together with the context.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import android.content.Context

import de.rendavia.mobility.ticket.ui.common.TicketViewModel

private suspend fun performTicketAction(
    model: TicketViewModel,
    context: Context,
    actionId: String,
) {
    model.onTicketAction(context, actionId)
}
