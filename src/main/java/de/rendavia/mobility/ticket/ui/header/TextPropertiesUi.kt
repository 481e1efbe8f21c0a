/*
 * Bundles the styling that SimpleTextComposable applies to a header text; fading and border stay
 * as TextProperties variants that it branches on.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

import de.rendavia.mobility.ticket.api.TextProperties

/**
 * size is divided by the system font scale before drawing, so it keeps the same on-screen size
 * whatever the user's font setting.
 */
data class TextPropertiesUi(
    val color: Color,
    val size: TextUnit,
    val bold: Boolean,
    val italic: Boolean,
    val alignment: TextAlign,
    val fading: TextProperties.Fading,
    val border: TextProperties.Border,
)
