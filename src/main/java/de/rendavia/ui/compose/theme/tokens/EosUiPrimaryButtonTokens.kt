/*
 * Pairs a Primary container with OnPrimary content by default; as a data class, copy can replace
 * either color alone.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiPrimaryButtonTokens(
    val containerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorOnPrimary,
)
