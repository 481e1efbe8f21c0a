package de.rendavia.mticket.ticket

import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate

/**
 * The screen of one ticket as its [TicketPresenter] drives it.
 */
interface TicketView {
    /**
     * Chooses the layout for the ticket's template; called once the ticket is loaded.
     */
    fun setTemplate(meta: BaseTicketMeta, template: BaseTicketTemplate)

    /**
     * Shows the current state of the ticket with the given barcode content.
     */
    fun updateTicketTemplate(meta: BaseTicketMeta, template: BaseTicketTemplate, aztecContent: String?)

    fun setActivationPossible(possible: Boolean)

    fun setActivationLoading(loading: Boolean)

    fun showLoading(loading: Boolean)

    fun showErrorDialog(message: DisplayableText, finishActivity: Boolean)

    fun finish()
}
