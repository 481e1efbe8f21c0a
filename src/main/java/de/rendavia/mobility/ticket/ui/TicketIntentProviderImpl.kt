package de.rendavia.mobility.ticket.ui

import android.content.Context
import android.content.Intent

import de.rendavia.mobility.ticket.api.TicketIntentProvider
import de.rendavia.mobility.ticket.ui.common.TicketActivity

import javax.inject.Inject

/**
 * Implementation of [TicketIntentProvider] that creates an [Intent] for [TicketActivity].
 *
 * @param context The context used to create the intent.
 */
internal class TicketIntentProviderImpl @Inject constructor(
    private val context: Context,
) : TicketIntentProvider {

    override fun createTicketIntent(
        sourceKey: String,
        ticketId: String,
        primaryColor: Int?,
        onPrimaryColor: Int?,
    ): Intent {
        return Intent(context, TicketActivity::class.java).apply {
            putExtra("sourceKey", sourceKey)
            putExtra("ticketId", ticketId)
            // Colours are added only when non-null, so a missing extra means "not given" and stays
            // distinct from any colour value, including 0.
            primaryColor?.let { putExtra("primaryColor", it) }
            onPrimaryColor?.let { putExtra("onPrimaryColor", it) }
        }
    }
}
