package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EosUiButtonsNormalLabel {
    @Composable
    fun RowScope.Content() {
        // The RowScope receiver means this can only be called inside a row-scoped content slot.
        Text(
            text =
                "I am a normal button"
                    .uppercase(),
        )
    }
}
