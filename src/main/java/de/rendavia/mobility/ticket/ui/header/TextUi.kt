/*
 * Header text paired with its drawing properties; by default it takes one share of the row width.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues

data class TextUi(
    val text: String,
    val textProperties: TextPropertiesUi,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement
