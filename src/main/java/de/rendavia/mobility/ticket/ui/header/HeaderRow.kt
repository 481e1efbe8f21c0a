package de.rendavia.mobility.ticket.ui.header

import androidx.compose.ui.unit.Dp

data class HeaderRow(
    val height: Dp,
    /**
     * All header elements of this row.
     */
    val elements: List<HeaderElement>,
    /**
     * A possible background element for this row, such as a gradient that stretches through the entire row.
     */
    val background: HeaderBackgroundElement? = null,
)
