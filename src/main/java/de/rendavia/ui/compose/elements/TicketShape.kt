/*
 * Builds a card outline with rounded corners and a half-round notch cut into each side edge, for
 * use wherever a Shape is accepted. createOutline converts the fixed dp radii to pixels with the
 * given density. drawTicketPath then intersects a rounded rectangle with a notched polygon, so the
 * result keeps both the corners and the notches.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class TicketShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val cornerRadius = with(density) { 8.dp.toPx() }
        val notchRadius = with(density) { 12.dp.toPx() }

        return Outline.Generic(drawTicketPath(size, cornerRadius, notchRadius))
    }

    private fun drawTicketPath(
        size: Size,
        cornerRadius: Float,
        notchRadius: Float,
    ): Path {
        // The notch ovals run from 30% to 70% of the card height, so their vertical size follows
        // the card while their horizontal radius stays 12dp. For example, a card 100dp tall gets
        // notches 40dp tall, centred at 50dp.
        val notchPosition = (size.height * 0.3f)
        // notchRadius is 12dp in px, so notchRadius * 7f / 12f is 7dp: each notch's center sits 7dp
        // outside its edge, leaving a 5dp deep cut-out at any density.
        // Rect which provides the shape for the whole card
        val cardRect = Path().apply {
            addRoundRect(RoundRect(size.toRect(), cornerRadius, cornerRadius))

        }
        // The path starts at the top-left origin with square corners. The arc segments reach past
        // the card edges, but this does no harm because the intersection with cardRect removes
        // everything outside it.
        val rect = Path().apply {

            lineTo(size.width, 0f)
            lineTo(size.width, notchPosition)
            // Rect of the right notch
            arcTo(
                Rect(
                    left = size.width - notchRadius + notchRadius * 7f / 12f,
                    top = notchPosition,
                    right = size.width + notchRadius + notchRadius * 7f / 12f,
                    bottom = size.height - notchPosition
                ),
                270f,
                -270f,
                false
            )
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            // Rect of the left notch
            lineTo(0f, size.height - notchPosition)
            arcTo(
                Rect(
                    left = 0f - notchRadius - notchRadius * 7f / 12f,
                    top = notchPosition,
                    right = 0f + notchRadius - notchRadius * 7f / 12f,
                    bottom = size.height - notchPosition
                ),
                90f,
                -270f,
                false
            )
            close()

        }

        return Path.combine(PathOperation.Intersect, cardRect, rect)
    }
}
