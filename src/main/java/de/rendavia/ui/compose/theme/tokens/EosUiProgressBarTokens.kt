/*
 * Holds the single color token a progress bar uses, defaulting to the Primary scheme key.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiProgressBarTokens(
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
)
