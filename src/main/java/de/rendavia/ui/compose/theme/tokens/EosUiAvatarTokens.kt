/*
 * Holds an avatar's container and content color tokens, defaulting to the Primary100 and Primary
 * color scheme keys.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiAvatarTokens(
    val containerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary100,
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
)
