package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues

/**
 * One element of a rendered ticket header, with its share of the row width and its padding.
 */
sealed interface HeaderElement {
    val rowWeight: Int
    val padding: PaddingValues
}

/**
 * What can be drawn behind a header or a header row.
 */
sealed interface HeaderBackgroundElement
