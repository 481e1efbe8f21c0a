/*
 * Renders three primary buttons stacked in a themed column with 16 dp gaps. The first button flips
 * a remembered loading flag, and that flag drives the loading parameter of the second button. The
 * third button is always passed enabled = false, so the column shows a toggle, a loading-capable
 * button and a disabled one together.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.rendavia.ui.compose.theme.EosUiTheme

internal object EosUiButtonsStatesPreview {
    @Composable
    fun Content() {
        // Starts true, so the second button first renders with loading = true; remember keeps the
        // flag across recompositions, and each write recomposes.
        var loading by remember { mutableStateOf(true) }
        // Background is applied before padding, so the theme color also fills the 16 dp padded
        // area.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier =
                Modifier
                    .background(EosUiTheme.colors.eosUiColorBackground)
                    .padding(16.dp),
        ) {
            // Each click inverts the flag, for example true becomes false, so the second button
            // alternates between its two states.
            EosUiPrimaryButton(
                onClick = {
                    loading = !loading
                },
            ) {
                Text(
                    "Toggle loading"
                        .uppercase(),
                )
            }
            // fillMaxWidth makes this button's width follow the column rather than its label.
            EosUiPrimaryButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                loading = loading,
            ) {
                Text(
                    "I am a loading button"
                        .uppercase(),
                )
            }
            EosUiPrimaryButton(
                onClick = { },
                enabled = false,
            ) {
                Text(
                    "I am disabled"
                        .uppercase(),
                )
            }
        }
    }
}
