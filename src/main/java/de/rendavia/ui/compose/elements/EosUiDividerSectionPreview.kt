/*
 * Shows one EosUiDivider labeled "Section 1", setting no other parameters.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.runtime.Composable

internal object EosUiDividerSectionPreview {
    @Composable
    fun Content() {
        EosUiDivider(text = "Section 1")
    }
}
