/*
 * Feeds a RecyclerView with rows that are all EosUiTicket views: an optional XiXo overview ticket
 * comes first, followed by the list of trips and tickets. The adapter holds these two pieces of
 * state, and every position in the trip and ticket list is shifted by one whenever the overview is
 * present. Binding works by model type: XiXoAccessor fills the overview row, while TripRowHelper
 * or TicketRowHelper fill the others, using the tracking ident and callbacks given to the
 * constructor.
 */
package de.rendavia.mticket.fragment.ticketlist

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.rendavia.mticket.XiXoTicketOverview
import de.rendavia.mticket.model.BaseModel
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.ticket.ClaimTicketCallback
import de.rendavia.mticket.xixo.XiXoAccessor
import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiTicket

class TicketListAdapter(
    private val trackingIdent: String,
    private val ticketCallback: TicketViewHolderCallback,
    private val claimTicketCallback: ClaimTicketCallback,
    private val tripCallback: TripViewHolderCallback,
    private val onXiXoTicketClick: Runnable
) : RecyclerView.Adapter<TicketListAdapter.TicketListViewHolder>() {
    private var xiXoTicketOverview: XiXoTicketOverview? = null
    private var ticketsAndTrips: List<BaseModel> = emptyList()

    /**
     * Compares the old and new overview to pick the matching row-0 notification: changed when both
     * exist, removed when only the old one exists, inserted when only the new one exists, and none
     * when both are null.
     */
    fun setXiXoTicket(xiXoTicketOverview: XiXoTicketOverview?) {
        this.xiXoTicketOverview?.let {
            if (xiXoTicketOverview != null) {
                notifyItemChanged(0)
            } else {
                notifyItemRemoved(0)
            }
        } ?: if (xiXoTicketOverview != null) {
            notifyItemInserted(0)
        } else null

        this.xiXoTicketOverview = xiXoTicketOverview
    }

    /**
     * Replaces the whole list and refreshes every row, including the overview row.
     */
    fun setTicketsAndTrips(ticketsAndTrips: List<BaseModel>) {
        this.ticketsAndTrips = ticketsAndTrips
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // For example, an overview plus three trips and tickets gives a count of 4.
        return (xiXoTicketOverview?.let { 1 } ?: 0) + ticketsAndTrips.size
    }

    /**
     * There is only one view type, so every holder wraps a full-width EosUiTicket with padding
     * from dimension resources.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketListViewHolder {
        val ticket = EosUiTicket(parent.context)
        ticket.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        ticket.setPadding(
            parent.context.resources
                .getDimension(R.dimen.eos_ms_eos_ticket_list_ticket_padding_horizontal).toInt(),
            parent.context.resources
                .getDimension(R.dimen.eos_ms_eos_ticket_list_ticket_padding_vertical).toInt(),
            parent.context.resources
                .getDimension(R.dimen.eos_ms_eos_ticket_list_ticket_padding_horizontal).toInt(),
            parent.context.resources
                .getDimension(R.dimen.eos_ms_eos_ticket_list_ticket_padding_vertical).toInt()
        )

        return TicketListViewHolder(ticket)
    }

    override fun onBindViewHolder(holder: TicketListViewHolder, position: Int) {
        var calculatedPosition = position

        // the XiXo ticket, if present, occupies the first row
        xiXoTicketOverview?.let {
            if (calculatedPosition == 0) {
                holder.bindXiXoTicket(it)
                return
            } else {
                // For example, position 2 with an overview present maps to ticketsAndTrips[1].
                calculatedPosition -= 1
            }
        }

        holder.bind(ticketsAndTrips[calculatedPosition])
    }

    inner class TicketListViewHolder(private val ticketView: EosUiTicket) : RecyclerView.ViewHolder(ticketView) {

        fun bindXiXoTicket(ticket: XiXoTicketOverview) {
            XiXoAccessor.updateTicketView(ticketView, ticket, trackingIdent, onXiXoTicketClick)
        }

        fun bind(model : BaseModel) {
            // Trips and ticket metadata go to their own helpers; any other BaseModel subtype is
            // not bound.
            if (model is Trip) {
                TripRowHelper.updateViewHolder(ticketView.context, ticketView, model, trackingIdent, tripCallback)
            } else if (model is BaseTicketMeta) {
                TicketRowHelper.updateViewHolder(ticketView.context, ticketView, model, trackingIdent, claimTicketCallback, ticketCallback)
            }
        }
    }
}
