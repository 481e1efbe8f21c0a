package de.rendavia.mobility.ticket.ui.common

import android.graphics.Bitmap
import de.rendavia.mobility.ticket.api.Ticket
import de.rendavia.mobility.ticket.ui.header.HeaderVariant

/**
 * Contains all data that has to be prepared in order to display the ticket.
 */
internal data class NativeTicketUi(
    val ticket: Ticket,
    val ticketState: TicketState,
    val nativeHeaderState: HeaderVariant.Native,
    val entitlementCodeBitmap: EntitlementCode,
    val animatedLogo: AnimatedLogoState,
    val securityImage: Bitmap?,
) : DisplayTicketUi
