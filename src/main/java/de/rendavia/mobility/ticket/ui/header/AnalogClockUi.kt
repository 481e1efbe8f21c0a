/*
 * Data holder for an analog clock header element: face colour, time provider and zone, plus a row
 * weight (default 1) and padding (default none).
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import de.rendavia.networktime.TimeProvider
import java.time.ZoneId

data class AnalogClockUi(
    val faceColor: Color,
    val timeProvider: TimeProvider,
    val zoneId: ZoneId,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement
