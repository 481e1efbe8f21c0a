package de.rendavia.mobility.ticket.api

import java.time.Duration
import java.time.Instant

/**
 * Renders the ticket inside an embedded web view.
 */
data class WebViewTicket(
    override val ticketId: String,
    override val validityStart: Instant,
    override val validityEnd: Instant,
    override val timeOfPurchase: Instant,
    override val holdOffDuration: Duration,
    override val header: HeaderConfiguration,

    val pages: List<String>,
    val css: CascadingStyleSheetInjection,
    val backgroundImage: ImageData?,

    val barcodeConfiguration: BarcodeConfiguration = BarcodeConfiguration.Embedded,
    val headerAsOverlay: Boolean = false,
    val needsJavaScript: Boolean = false,
    val topBar: TopBarConfig? = null,
) : DisplayTicket
