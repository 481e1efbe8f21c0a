/*
 * A header element with no content of its own, holding only a row weight (default 1) and zero
 * padding.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues

data class SpacerUi(
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement
