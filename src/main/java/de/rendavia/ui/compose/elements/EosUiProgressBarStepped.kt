package de.rendavia.ui.compose.elements

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * EOS UI Progress Bar.
 *
 * This convenience method does not accept generic composable content but requires only
 * the [progress], max [count] and optionally a [modifier]. Using this convenience composable
 * it is easy to create a horizontal stepped progress bar shaped like a thick-line pill.
 *
 * @param colors the colors for the progress elements.
 * @param progress the progress level.
 * @param count the number of progress sections total.
 * @param modifier Optional modifier chain.
 */
@Composable
fun EosUiProgressBarStepped(
    progress: Int,
    count: Int,
    modifier: Modifier = Modifier,
    colors: EosUiProgressBarSteppedColors = EosUiProgressBarSteppedDefaults.colors(),
) {
    // Each section owns an equal slot of canvasWidth / count; a count of zero or less draws
    // nothing, and a count of one gives a single pill with both end arcs.
    Canvas(modifier = modifier) {
        val canvasWidth = size.width
        val canvasHeight = size.height

        for (i in 0 until count) {
            val color = getColor(colors, i, progress)
            val path =
                androidx.compose.ui.graphics
                    .Path()

            // Inset of the straight section edges
            val radius = canvasHeight / 4f
            // Start drawing the path
            if (i != count - 1) {
                // The right edge sits radius left of the slot boundary and the next left edge sits
                // radius right of it, leaving a gap of canvasHeight / 2. Width 400, height 8,
                // count 4: section 0 ends at 98 and section 1 starts at 102.
                val xStart = (i + 1) * canvasWidth / count - radius
                path.moveTo(xStart, 0f)
                path.lineTo(xStart, canvasHeight) // First line which will be starting top to bottom
            } else {
                // Right end arc
                path.arcTo(
                    rect =
                        Rect(
                            Offset(canvasWidth - canvasHeight, 0f),
                            Offset(canvasWidth, canvasHeight),
                        ),
                    startAngleDegrees = 270f,
                    sweepAngleDegrees = 180f,
                    forceMoveTo = false,
                )
            }

            // > Start side
            if (i == 0) {
                // Left end arc
                path.arcTo(
                    rect = Rect(Offset(0f, 0f), Offset(canvasHeight, canvasHeight)),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = 180f,
                    forceMoveTo = false,
                )
            } else {
                val xEnd = i * canvasWidth / count + radius
                // Straight bottom edge
                path.lineTo(xEnd, canvasHeight)
                // Straight left edge
                path.lineTo(xEnd, 0f)
            }

            // The fill closes the path from its last point back to its first, completing the
            // section's outline.
            drawPath(path = path, color = color)
        }
    }
}

private fun getColor(
    colors: EosUiProgressBarSteppedColors,
    drawingSectionIndex: Int,
    progress: Int,
): Color =
    when (colors) {
        is EosUiProgressBarSteppedColors.Simple -> {
            // Sections below progress are active, so progress of count or more fills all and zero
            // or less fills none.
            if (drawingSectionIndex < progress) {
                colors.activeColor
            } else {
                colors.inactiveColor
            }
        }

        is EosUiProgressBarSteppedColors.ProgressIndex -> {
            // All active sections share one color picked by progress, not by their own index:
            // progress 2 gives the second entry. Past the end the last entry is used, and an empty
            // list gives Magenta.
            if (drawingSectionIndex < progress) {
                val colorIndex = progress - 1
                colors.indexColorList.getOrNull(colorIndex.coerceAtLeast(0))
                    ?: colors.indexColorList.lastOrNull()
                    ?: Color.Magenta
            } else {
                colors.inactiveColor
            }
        }
    }

/**
 * Preview for [EosUiProgressBarStepped].
 */
@Preview
@Composable
private fun EosUiSteppedProgressBarPreview() {
    EosUiPreviewTheme {
        EosUiProgressBarStepped(
            progress = 2,
            count = 4,
        )
    }
}

@Preview
@Composable
private fun EosUiSteppedProgressBarPreviewIndexedColor() {
    EosUiPreviewTheme {
        EosUiProgressBarStepped(
            progress = 2,
            count = 4,
            colors =
                EosUiProgressBarSteppedColors.ProgressIndex(
                    indexColorList =
                        listOf(
                            Color.Cyan,
                            Color.Magenta,
                            Color.Yellow,
                        ),
                    inactiveColor = EosUiTheme.colors.eosUiColorGrey200,
                ),
        )
    }
}
