/*
 * Implements ShowTicketUseCase by passing each request to the injected TicketIntentProvider, with
 * the source key, ticket id and optional colours unchanged.
 */
package de.rendavia.mobility.ticket.ui

import android.content.Intent

import de.rendavia.mobility.ticket.api.ShowTicketUseCase
import de.rendavia.mobility.ticket.api.TicketIntentProvider

import javax.inject.Inject

internal class ShowTicketUseCaseImpl @Inject constructor(
    private val ticketIntentProvider: TicketIntentProvider,
) : ShowTicketUseCase {
    /**
     * Null colours are forwarded as they are, and the provider implementation shown adds no extra
     * for them.
     */
    override fun showNativeTicket(
        sourceKey: String,
        ticketId: String,
        primaryColor: Int?,
        onPrimaryColor: Int?,
    ): Intent {
        return ticketIntentProvider.createTicketIntent(sourceKey, ticketId, primaryColor, onPrimaryColor)
    }

    /**
     * Uses the same delegation and arguments as the native variant.
     */
    override fun showWebViewTicket(
        sourceKey: String,
        ticketId: String,
        primaryColor: Int?,
        onPrimaryColor: Int?,
    ): Intent {
        return ticketIntentProvider.createTicketIntent(sourceKey, ticketId, primaryColor, onPrimaryColor)
    }
}
