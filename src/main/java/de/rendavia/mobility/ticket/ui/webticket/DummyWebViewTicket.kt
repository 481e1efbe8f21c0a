/*
 * Builds a fixed web view ticket for the web ticket screen preview, entirely from literal values
 * with no host data involved.
 */
package de.rendavia.mobility.ticket.ui.webticket

import de.rendavia.mobility.ticket.api.CascadingStyleSheetInjection
import de.rendavia.mobility.ticket.api.HeaderConfiguration
import de.rendavia.mobility.ticket.api.TicketHeaderOne
import de.rendavia.mobility.ticket.api.TicketHeaderSlot
import de.rendavia.mobility.ticket.api.WebViewTicket
import java.time.Duration
import java.time.Instant

/**
 * A web view ticket for the screen preview: one page with the barcode place holder, valid for an
 * hour from now.
 */
internal fun createDummyWebViewTicket(): WebViewTicket {
    // One timestamp serves as validity start and purchase time, so the ticket is valid from the
    // moment it is built and stays valid for one hour, with a two-minute hold-off.
    val now = Instant.now()
    // All four header slots are Empty rather than Inherit, so the preview header takes nothing
    // from a global header.
    return WebViewTicket(
        ticketId = "preview",
        validityStart = now,
        validityEnd = now.plus(Duration.ofHours(1)),
        timeOfPurchase = now,
        holdOffDuration = Duration.ofMinutes(2),
        header = HeaderConfiguration.One(
            TicketHeaderOne(null, TicketHeaderSlot.Empty, TicketHeaderSlot.Empty, TicketHeaderSlot.Empty, TicketHeaderSlot.Empty),
        ),
        pages = listOf("<html><body><h1>Preview ticket</h1><p>{aztec_barcode}</p></body></html>"),
        css = CascadingStyleSheetInjection(),
        backgroundImage = null,
    )
}
