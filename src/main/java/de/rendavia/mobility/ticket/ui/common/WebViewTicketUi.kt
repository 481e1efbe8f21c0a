package de.rendavia.mobility.ticket.ui.common

import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.api.TopBarConfig
import de.rendavia.mobility.ticket.ui.header.HeaderVariant

/**
 * UI model for displaying a ticket in a web view.
 */
internal data class WebViewTicketUi(
    val header: HeaderVariant,
    val pageContent: List<String>,
    val backgroundImage: ImageData?,
    val headerAsOverlay: Boolean,
    val topBar: TopBarConfig?,
    val needsJavaScript: Boolean = false,
) : DisplayTicketUi
