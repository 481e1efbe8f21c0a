package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EosUiButtonsLoadingLabel {
    @Composable
    fun RowScope.Content() {
        // The label is uppercased at runtime, not stored in capitals in the literal.
        Text(
            text =
                "I am a loading button"
                    .uppercase(),
        )
    }
}
