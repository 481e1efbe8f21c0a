/*
 * Items of a trip ticket list: a ticket, or a title given either as a string resource id or as
 * literal text.
 */
package de.rendavia.mticket.fragment.trip

import androidx.annotation.StringRes
import de.rendavia.mticket.model.ticket.BaseTicketMeta

sealed class TripTicketListElement {
    data class Ticket(val baseTicketMeta: BaseTicketMeta) : TripTicketListElement()

    data class InvalidTitle(
        @StringRes val invalidStringRes: Int
    ) : TripTicketListElement()

    data class Title(
        val title: String
    ) : TripTicketListElement()
}
