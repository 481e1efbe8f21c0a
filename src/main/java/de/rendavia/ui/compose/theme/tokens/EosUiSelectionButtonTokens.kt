/*
 * Holds selection button container and content colors, defaulting to Primary and OnPrimary, the
 * same pair as the primary button tokens.
 */
package de.rendavia.ui.compose.theme.tokens

import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

data class EosUiSelectionButtonTokens(
    val containerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorPrimary,
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorOnPrimary,
)
