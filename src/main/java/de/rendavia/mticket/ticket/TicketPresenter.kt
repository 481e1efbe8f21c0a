/*
 * Declares what a ticket screen asks of its presenter: loading the ticket, reading its meta data
 * and template, checking whether a receipt or a repeat purchase is possible, activating the return
 * trip and refreshing on resume.
 */
package de.rendavia.mticket.ticket

import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.model.ticket.action.TicketAction

/**
 * Loads one ticket and keeps its screen ([TicketView]) up to date.
 */
interface TicketPresenter {
    fun getPurchaseIdForReceipt(): String

    fun getTicketMeta(): BaseTicketMeta?

    fun getTicketTemplate(): BaseTicketTemplate?

    fun getRebuyNextAction(): TicketAction?

    fun isRequestReceiptPossible(): Boolean

    fun isBuyAgainPossible(): Boolean

    fun loadTicket()

    fun activateReturnTrip()

    fun tryUpdateTicketTemplate()

    fun onResume()
}
