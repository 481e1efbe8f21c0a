/*
 * Holds an icon's container and content color tokens, with the same Primary100 and Primary
 * defaults as the avatar tokens.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiIconTokens(
    val containerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary100,
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
)
