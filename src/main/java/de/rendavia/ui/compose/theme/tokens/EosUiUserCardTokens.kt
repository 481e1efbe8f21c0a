/*
 * Holds the color tokens for a user card; each default is a secondary color-scheme key, and the
 * avatar defaults swap the card's container and content colors.
 */
package de.rendavia.ui.compose.theme.tokens

import androidx.compose.runtime.Immutable
import de.rendavia.ui.compose.theme.EosUiColorSchemeKeyToken
import de.rendavia.ui.compose.theme.EosUiColorToken

/**
 * Overriding only the card colors leaves the avatar on its own defaults, so the two stop mirroring
 * each other.
 */
@Immutable
data class EosUiUserCardTokens(
    val containerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorSecondary,
    val contentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorOnSecondary,
    val avatarContainerColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorOnSecondary,
    val avatarContentColor: EosUiColorToken = EosUiColorSchemeKeyToken.EosUiColorSecondary,
)
