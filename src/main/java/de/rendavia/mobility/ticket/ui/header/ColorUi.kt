/*
 * Holds a single Compose color that can serve both as a header element and as a header background.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Defaults match AnimatedImageUi: weight 1, zero padding.
 */
data class ColorUi(
    val color: Color,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(0.dp, 0.dp)
) : HeaderElement, HeaderBackgroundElement
