/*
 * Turns the response to a ticket claim request into one onClaimed call on ClaimTicketCallback,
 * with either a message or an error text. When the response carries tickets, listeners hear that a
 * download started, the tickets are stored, the claimed ticket is deleted, and only then are
 * listeners told the download finished and stopped.
 */
package de.rendavia.mticket.ticket

import android.content.Context
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2
import de.rendavia.mticket.common.ListUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.ClaimTicketResponse
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.request.RequestResultCallback
import de.rentero.mobile.android.R

internal class ClaimTicketResultCallback(
    private val callback: ClaimTicketCallback,
    private val context: Context,
    private val listeners: Collection<RenteroLibraryTicketSyncEventListener2>,
    private val ticket: BaseTicketMeta
) : RequestResultCallback<ClaimTicketResponse> {


    override fun onSuccess(response: ClaimTicketResponse?) {
        // A successful request with no body is reported as the generic unknown error.
        if (response == null) {
            callback.onClaimed(null, context.getString(R.string.eos_ms_error_unknown_error_occured))
            return
        }
        if (response.hasTickets()) {
            for (listener in listeners) {
                listener.onTicketMetaDownloadStarted(response.tickets.size)
            }
            val ticketStorageHelper =
                MainComponentLocator.getMainComponent(context).ticketStorageHelper

            val tickets = response.tickets
            // The delete is nested in the store completion, so the claimed ticket is removed only
            // after its replacements are saved. The finish and stop events wait for the delete to
            // complete.
            ticketStorageHelper.storeTickets(tickets, {

                /* Remove the claimed ticket once the received tickets are stored */

                ticketStorageHelper.deleteTickets(ListUtils.list(
                    ticket
                ),
                    {
                        for (listener in listeners) {
                            listener.onTicketMetaDownloadFinished(response.ticketIds)
                            listener.onTicketMetaDownloadStopped()
                        }
                    }
                )
            })
            // The claim is reported as succeeded as soon as storeTickets returns, not after its
            // completion lambda runs.
            callback.onClaimed(response.message, null)
        } else if (response.hasMessage()) {
            // A message without tickets is passed as the error argument, so it counts as a failed
            // claim.
            callback.onClaimed(null, response.message)
        } else {
            callback.onClaimed(null, context.getString(R.string.eos_ms_error_unknown_error_occured))
        }
    }

    override fun onError(responseStatus: HttpResponseStatus) {
        LogCat.w("ClaimTicketUseCase", "onError status=$responseStatus")
        // The server message takes precedence over the exception message. With neither one, the
        // callback gets the generic unknown error.
        if (responseStatus.serverMessage != null) {
            callback.onClaimed(null, responseStatus.serverMessage)
        } else if (responseStatus.hasException()) {
            callback.onClaimed(null, responseStatus.exceptionMessage)
        } else {
            callback.onClaimed(null, context.getString(R.string.eos_ms_error_unknown_error_occured))
        }
    }
}
