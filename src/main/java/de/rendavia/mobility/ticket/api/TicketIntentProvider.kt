package de.rendavia.mobility.ticket.api

import android.content.Intent

/**
 * Facade for creating Android Intent to display tickets
 */
interface TicketIntentProvider {
    /**
     * Create Intent to display a ticket
     */
    fun createTicketIntent(
        sourceKey: String,
        ticketId: String,
        primaryColor: Int? = null,
        onPrimaryColor: Int? = null,
    ): Intent
}
