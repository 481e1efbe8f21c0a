package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EosUiButtonsDisabledLabel {
    @Composable
    fun RowScope.Content() {
        // uppercase() ignores the device locale, so the label is the same in every language.
        Text(
            text =
                "I am disabled"
                    .uppercase(),
        )
    }
}
