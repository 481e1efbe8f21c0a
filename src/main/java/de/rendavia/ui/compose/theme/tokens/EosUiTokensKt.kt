@file:JvmName("EosUiTokensKt")

package de.rendavia.ui.compose.theme.tokens

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Der CompositionLocal für die [EosUiTokens] nach dem Token-System.
 */
val LocalEosUiTokens = staticCompositionLocalOf<EosUiTokens> { EosUiTokens() }
