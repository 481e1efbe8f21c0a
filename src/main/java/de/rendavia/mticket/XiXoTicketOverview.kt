package de.rendavia.mticket

import de.rendavia.mobility.core.ui.DisplayableText

import eos.uptrade.ui_components.EosUiTicket

import java.time.Instant

/**
 * Provides the data for a XiXo ticket widget in a non-XiXo ticket environment
 * like a bundled ticket list.
 *
 * @property ticketName User visible name of the ticket.
 * @property startName User visible name of the checkin location.
 * @property checkInTime Time and Date of when the checkin happened.
 * @property userInitials Initials of the user, if available.
 * @property additionalPassengers Number of additional people added to the ticket.
 * @property ticketState Simplified state of the XiXo ticket for displaying via [EosUiTicket.setState].
 */
data class XiXoTicketOverview(
    val ticketName: DisplayableText,
    val startName: String,
    val checkInTime: Instant,
    val userInitials: String?,
    val additionalPassengers: Int,
    val ticketState: EosUiTicket.TicketState,
)
