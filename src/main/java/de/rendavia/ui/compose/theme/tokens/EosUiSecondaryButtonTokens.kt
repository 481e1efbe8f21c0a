/*
 * Gives secondary buttons only content and border color tokens, with no container color, both
 * defaulting to the Primary scheme key.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiSecondaryButtonTokens(
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
    val borderColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
)
