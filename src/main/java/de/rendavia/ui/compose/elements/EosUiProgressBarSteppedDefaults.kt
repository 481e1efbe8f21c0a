/*
 * Supplies the stepped progress bar's default colors: completed sections use the theme's progress
 * bar content color, remaining sections grey, both read from the theme during composition.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.runtime.Composable
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.toColor

object EosUiProgressBarSteppedDefaults {
    @Composable
    fun colors(): EosUiProgressBarSteppedColors =
        EosUiProgressBarSteppedColors.Simple(
            activeColor = EosUiTheme.tokens.progressBar.contentColor.toColor(),
            inactiveColor = EosUiTheme.colors.eosUiColorGrey200,
        )
}
