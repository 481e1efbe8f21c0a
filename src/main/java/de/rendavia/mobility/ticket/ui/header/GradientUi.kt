/*
 * Describes a gradient by its colours and direction. It implements both element interfaces, so it
 * can sit in a row's element list or serve as that row's background.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import de.rendavia.mobility.ticket.api.GradientElement.Direction

data class GradientUi(
    val colors: List<Color>,
    val direction: Direction,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement, HeaderBackgroundElement
