/*
 * Draws a gradient header element as a box filling the available height, painted with a brush
 * chosen from the element's direction. The preview renders a two-colour horizontal gradient across
 * the whole space.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import de.rendavia.mobility.ticket.api.GradientElement.Direction

@Composable
internal fun GradientComposable(
    element: GradientUi,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(getGradientBrush(element)).fillMaxHeight(),
    )
}

/**
 * Maps each direction to the matching Compose brush, with the colours spread evenly along the
 * width or height. The when has no else branch, so a new Direction value fails to compile here.
 */
internal fun getGradientBrush(element: GradientUi): Brush =
    when (element.direction) {
        Direction.HORIZONTAL -> {
            Brush.horizontalGradient(element.colors)
        }

        Direction.VERTICAL -> {
            Brush.verticalGradient(element.colors)
        }
    }

@Composable
private fun GradientPreview() {
    GradientComposable(
        element =
            GradientUi(
                colors = listOf(Color(0xFFC31432), Color(0xFF240B36)),
                direction = Direction.HORIZONTAL,
            ),
        modifier = Modifier.fillMaxSize(),
    )
}
