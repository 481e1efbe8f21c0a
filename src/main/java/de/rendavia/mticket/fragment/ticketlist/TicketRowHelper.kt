package de.rendavia.mticket.fragment.ticketlist

import android.content.Context
import android.content.Intent
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.ticket.ClaimTicketCallback
import de.rendavia.mticket.ticket.RenteroTicketActivity
import de.rendavia.mticket.tracking.Tracking
import eos.uptrade.ui_components.EosUiTicket

/**
 * Shows a ticket as one row of the ticket list or the dashboard: its title, validity and state;
 * a tap opens the ticket.
 */
object TicketRowHelper {
    @JvmStatic
    fun updateViewHolder(
        context: Context,
        ticketView: EosUiTicket,
        ticket: BaseTicketMeta,
        trackingIdent: String,
        claimTicketCallback: ClaimTicketCallback,
        ticketCallback: TicketViewHolderCallback,
    ) {
        ticketView.headlineText = ticket.title
        ticketView.subtitleText = ticket.validDatetimeString ?: ticket.description
        ticketView.ticketState = getState(context, ticket)
        ticketView.setOnClickListener {
            Tracking.getTracker().trackListItemEvent(trackingIdent, null)
            // A ticket that is still loading or failed to load has nothing to show yet.
            if (!ticket.isLoading && !ticket.hasDownloadError()) {
                context.startActivity(
                    Intent(context, RenteroTicketActivity::class.java)
                        .putExtra(RenteroTicketActivity.TICKET_ID, ticket.purchaseId),
                )
            }
        }
    }

    /**
     * The row's state: loading and download errors first, then a ticket bound to another device,
     * then its validity at network time.
     */
    @JvmStatic
    fun getState(context: Context, ticket: BaseTicketMeta): EosUiTicket.TicketState {
        val now = MainComponentLocator.getMainComponent(context).networkTimeUtils.networkTime
        return when {
            ticket.isLoading -> EosUiTicket.TicketState.DOWNLOADING
            ticket.hasDownloadError() -> EosUiTicket.TicketState.DOWNLOAD_FAILED
            ticket.hasAnyDeviceId() && !ticket.isTicketForThisDevice(context) -> EosUiTicket.TicketState.IN_USE_ON_OTHER_DEVICE
            ticket.isFuture(now) -> EosUiTicket.TicketState.UPCOMING
            ticket.isValid(now) -> EosUiTicket.TicketState.ACTIVE
            else -> EosUiTicket.TicketState.BUY_AGAIN
        }
    }
}
