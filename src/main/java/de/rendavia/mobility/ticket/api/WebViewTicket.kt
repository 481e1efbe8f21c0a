package de.rendavia.mobility.ticket.api

import java.time.Duration
import java.time.Instant

/**
 * Renders the ticket inside an embedded web view.
 */
data class WebViewTicket(
    val ticketId: String,
    val validityStart: Instant,
    val validityEnd: Instant,
    val timeOfPurchase: Instant,
    val holdOffDuration: Duration,
    val header: HeaderConfiguration,

    val pages: List<String>,
    val css: CascadingStyleSheetInjection,
    val backgroundImage: ImageData?,

    val barcodeConfiguration: BarcodeConfiguration = BarcodeConfiguration.Embedded,
    val headerAsOverlay: Boolean = false,
    val needsJavaScript: Boolean = false,
    val topBar: TopBarConfig? = null,
) : DisplayTicket
