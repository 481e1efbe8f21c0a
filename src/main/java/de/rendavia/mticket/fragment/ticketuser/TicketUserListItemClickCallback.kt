package de.rendavia.mticket.fragment.ticketuser

import de.rendavia.mticket.model.ticketuser.TicketUser

/**
 * A tap on a ticket user of the list, or an entry of its long-press menu.
 */
interface TicketUserListItemClickCallback {
    fun onClick(ticketUser: TicketUser)

    fun onPopupEntryEdit(ticketUser: TicketUser)

    fun onPopupEntryDelete(ticketUser: TicketUser)
}
