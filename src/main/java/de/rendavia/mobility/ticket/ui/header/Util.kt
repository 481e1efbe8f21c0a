/*
 * Converts ticket API header data into Compose values: padding in dp, image painters, background
 * modifiers and header column elements.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.rendavia.mobility.core.ui.BitmapHelper
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.api.Padding
import de.rendavia.mobility.ticket.api.TicketHeaderColumn
import de.rendavia.mobility.ticket.api.TicketHeaderElement

/**
 * Each side's number is taken as dp, so a start of 8 becomes 8.dp.
 */
fun Padding.toPaddingValues() = PaddingValues(
    start = start.dp,
    top = top.dp,
    end = end.dp,
    bottom = bottom.dp
)

@Composable
fun ImageData.asPainter(): Painter = when (this) {
    is ImageData.Raw -> remember(this) {
        // remember keyed on this Raw instance decodes the bytes once, blocking; when decoding
        // gives null, a transparent painter stands in so callers still get a Painter.
        BitmapHelper.createBitmapBlocking(rawData)?.asImageBitmap()?.let(::BitmapPainter)
            ?: ColorPainter(Color.Transparent)
    }
    is ImageData.Resource -> painterResource(resId)
}

fun Modifier.addBackground(background: HeaderBackgroundElement?) = when (background) {
    is ColorUi -> background(background.color)
    is GradientUi -> background(getGradientBrush(background))
    // With no background element the modifier chain is returned unchanged.
    null -> this
}



fun TicketHeaderElement.asHeaderTwoElement(rowWeight: Int = 1, padding: Padding = Padding.NONE) =
    TicketHeaderColumn.Element(this, rowWeight, padding)
