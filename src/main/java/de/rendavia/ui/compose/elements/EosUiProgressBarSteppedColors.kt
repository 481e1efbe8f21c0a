/*
 * Two coloring schemes for a stepped progress bar: one shared active color, or a per-index color
 * list, each with an inactive color.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.ui.graphics.Color

sealed class EosUiProgressBarSteppedColors {
    data class Simple(
        val activeColor: Color,
        val inactiveColor: Color,
    ) : EosUiProgressBarSteppedColors()

    data class ProgressIndex(
        val indexColorList: List<Color>,
        val inactiveColor: Color,
    ) : EosUiProgressBarSteppedColors()
}
