/*
 * Renders one EosUiIcon from the eos_ui_ic_analytics drawable resource, passing no other
 * arguments.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.runtime.Composable

import de.rendavia.ui.compose.R

internal object EosUiIconAnalyticsPreview {
    @Composable
    fun Content() {
        EosUiIcon(
            id = R.drawable.eos_ui_ic_analytics,
        )
    }
}
