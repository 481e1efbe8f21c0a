package de.rendavia.ui.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Resolves [value] to a color: value tokens carry their own color, scheme key tokens
 * are looked up in this scheme.
 */
fun EosUiColorScheme.fromToken(value: EosUiColorToken): Color {
    // No else branch: the compiler checks that every token subtype and key entry is handled, so
    // new keys must be mapped here.
    return when (value) {
        is EosUiColorValueToken -> value.color
        // Keys are matched to properties by hand; a key mapped to the wrong property still
        // compiles.
        EosUiColorSchemeKeyToken.EosUiColorPrimary -> eosUiColorPrimary
        EosUiColorSchemeKeyToken.EosUiColorPrimaryVariant -> eosUiColorPrimaryVariant
        EosUiColorSchemeKeyToken.EosUiColorPrimary400 -> eosUiColorPrimary400
        EosUiColorSchemeKeyToken.EosUiColorPrimary200 -> eosUiColorPrimary200
        EosUiColorSchemeKeyToken.EosUiColorPrimary100 -> eosUiColorPrimary100
        EosUiColorSchemeKeyToken.EosUiColorOnPrimary -> eosUiColorOnPrimary
        EosUiColorSchemeKeyToken.EosUiColorSecondary -> eosUiColorSecondary
        EosUiColorSchemeKeyToken.EosUiColorOnSecondary -> eosUiColorOnSecondary
        EosUiColorSchemeKeyToken.EosUiColorBackground -> eosUiColorBackground
        EosUiColorSchemeKeyToken.EosUiColorOnBackground -> eosUiColorOnBackground
    }
}

/**
 * Composable because key tokens resolve against the active theme; value tokens return their own
 * color regardless.
 */
@Composable
fun EosUiColorToken.toColor(): Color = EosUiTheme.colors.fromToken(this)

/**
 * Backing composition local for [EosUiColorScheme].
 *
 * **Default value**: [eosUiLightColorScheme] — the light-theme scheme.
 *
 * Usage:
 * ```kotlin
 * val color = EosUiTheme.colors.fromToken(EosUiColorSchemeKeyToken.EosUiColorPrimary)
 * ```
 *
 * Do **not** access [LocalEosUiColors] directly in composable code.
 * Use [EosUiTheme.colors] instead.
 *
 * @see EosUiTheme
 * @see EosUiColorScheme
 */
val LocalEosUiColors = staticCompositionLocalOf { eosUiLightColorScheme() }
