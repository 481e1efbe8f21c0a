/*
 * Exception handler that turns ticket failures into an expired-ticket dialog and returns null for
 * every other error.
 */
package de.rendavia.mobility.ticket.ui

import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.core.exceptionhandling.HandleResult
import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mobility.ticket.api.TicketException

internal class TicketExceptionHandler : ExceptionUiHandler {

    /**
     * The match is by type, so subclasses of TicketException get the same dialog, and the original
     * throwable is attached to the result.
     */
    override suspend fun handle(throwable: Throwable): HandleResult? {
        return when (throwable) {
            is TicketException -> HandleResult.DialogError(
                title = ResourceText(R.string.eos_mob_ticket__ticket_expired_title),
                message = ResourceText(R.string.eos_mob_ticket__ticket_expired_message),
                throwable = throwable,
            )

            else -> null
        }
    }

    override fun order() = 400
}
