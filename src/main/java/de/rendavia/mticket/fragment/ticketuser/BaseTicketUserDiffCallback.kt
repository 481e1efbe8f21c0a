package de.rendavia.mticket.fragment.ticketuser

import androidx.recyclerview.widget.DiffUtil
import de.rendavia.mticket.model.ticketuser.TicketUser

/**
 * Ticket users are the same item when their ids match and unchanged when their data matches too.
 */
class BaseTicketUserDiffCallback : DiffUtil.ItemCallback<TicketUser>() {
    override fun areItemsTheSame(oldItem: TicketUser, newItem: TicketUser) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: TicketUser, newItem: TicketUser) =
        oldItem.data == newItem.data && oldItem.decodedIcon == newItem.decodedIcon
}
