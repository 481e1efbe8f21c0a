/*
 * Binds one trip to a ticket row view. It sets the headline, the subtitle and a stacked look for
 * multi-ticket trips, and derives a state from the trip's validity window at network time. A tap
 * is tracked and then handed to the callback with the trip's database id.
 */
package de.rendavia.mticket.fragment.ticketlist

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.tracking.Tracking
import eos.uptrade.ui_components.EosUiTicket

/**
 * Shows a trip (several tickets of one journey) as one row of the ticket list or the dashboard.
 */
object TripRowHelper {
    @JvmStatic
    fun updateViewHolder(
        context: Context,
        ticketView: EosUiTicket,
        trip: Trip,
        trackingIdent: String,
        callback: TripViewHolderCallback,
    ) {
        ticketView.headlineText = trip.name
        ticketView.subtitleText = trip.validityText ?: trip.description
        // Only more than one ticket shows a stack; a trip with one or no tickets looks like a
        // single ticket.
        ticketView.hasTicketStack = trip.tickets.size > 1
        val now = MainComponentLocator.getMainComponent(context).networkTimeUtils.currentDate
        // UPCOMING is checked first, and a null bound counts as open. For example, validFrom
        // tomorrow gives UPCOMING; validFrom null with validTo yesterday gives BUY_AGAIN; both
        // null gives ACTIVE.
        ticketView.ticketState = when {
            trip.validFrom?.after(now) == true -> EosUiTicket.TicketState.UPCOMING
            trip.validTo?.before(now) == true -> EosUiTicket.TicketState.BUY_AGAIN
            else -> EosUiTicket.TicketState.ACTIVE
        }
        ticketView.setOnClickListener {
            Tracking.getTracker().trackListItemEvent(trackingIdent, null)
            callback.onTripClicked(trip.databaseId)
        }
    }
}
