package de.rendavia.mobility.ticket.api

import android.content.Context

/**
 * Runs a [TicketAction] the user picked in the ticket's top bar.
 */
interface TicketActionUseCase {
    suspend fun onTicketAction(context: Context, sourceKey: String, ticketId: String, actionId: String)
}
