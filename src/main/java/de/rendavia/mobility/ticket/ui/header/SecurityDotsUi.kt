package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.time.Duration

/**
 * A row of dots of which one, in [colorActive], moves on every [shiftDuration] — a security feature
 * that a copied picture of the ticket lacks.
 */
data class SecurityDotsUi(
    val dotCount: Int,
    val colorDefault: Color,
    val colorActive: Color,
    val diameterDefault: Dp,
    val diameterActive: Dp,
    val centerDistance: Dp,
    val shiftDuration: Duration,
    val reversed: Boolean,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement
