package de.rendavia.ui.compose.theme.tokens

import androidx.compose.runtime.Immutable

/**
 * Du kannst die Komponententokens in Verwendungskontext ("Primary/Secondary Button Tokens", "Icon Tokens", "User Card
 * Tokens", ...) oder nach UI-Struktur ("Button Tokens", "Card Tokens", ...) gliedern. Letzteres integriert sich gut mit
 * Komponentenvarianten.
 *
 * Hier sind die Tokens nach Verwendungskontext gegliedert; jedes Feld hat die Standardwerte seiner Tokenklasse.
 */
@Immutable
data class EosUiTokens(
    val primaryButton: EosUiPrimaryButtonTokens = EosUiPrimaryButtonTokens(),

    val secondaryButton: EosUiSecondaryButtonTokens = EosUiSecondaryButtonTokens(),

    val selectionButton: EosUiSelectionButtonTokens = EosUiSelectionButtonTokens(),

    val icon: EosUiIconTokens = EosUiIconTokens(),
    val avatar: EosUiAvatarTokens = EosUiAvatarTokens(),
    val userCard: EosUiUserCardTokens = EosUiUserCardTokens(),
    val progressBar: EosUiProgressBarTokens = EosUiProgressBarTokens(),
)
