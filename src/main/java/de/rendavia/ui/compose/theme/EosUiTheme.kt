/*
 * Exposes the design-system colours, typography and tokens to composables through composition
 * locals, and wraps content in a material theme built from the same colours. The EosUiTheme
 * composable provides the colours and typography, and the EosUiTheme object reads them back.
 */
package de.rendavia.ui.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import de.rendavia.ui.compose.theme.tokens.EosUiTokens
import de.rendavia.ui.compose.theme.tokens.LocalEosUiTokens

/**
 * Outside any EosUiTheme the default typography is returned; a static local recomposes the whole
 * provided content when its value changes, instead of tracking readers.
 */
private val LocalEosUiTypography = staticCompositionLocalOf { EosUiTypography() }

/**
 * Access to the current eos UI theme values inside a composition.
 */
object EosUiTheme {
    val colors: EosUiColorScheme
        /**
         * ReadOnlyComposable lets these getters be called cheaply from any composable, with no
         * group of their own.
         */
        @Composable @ReadOnlyComposable get() = LocalEosUiColors.current

    val typography: EosUiTypography
        @Composable @ReadOnlyComposable get() = LocalEosUiTypography.current

    val tokens: EosUiTokens
        @Composable @ReadOnlyComposable get() = LocalEosUiTokens.current
}

/**
 * Provides the eos UI theme to [content], and a material theme with the same main colours for the
 * material components inside it.
 */
@Composable
fun EosUiTheme(
    colors: EosUiColorScheme = eosUiLightColorScheme(),
    isLightTheme: Boolean = true,
    typography: EosUiTypography = EosUiTypography(),
    content: @Composable () -> Unit,
) {
    // isLightTheme only picks which material builder supplies the unmapped material colours; the
    // eos colours passed in are the same either way.
    val materialColors = if (isLightTheme) {
        lightColorScheme(primary = colors.eosUiColorPrimary, onPrimary = colors.eosUiColorOnPrimary, secondary = colors.eosUiColorSecondary,
            onSecondary = colors.eosUiColorOnSecondary, background = colors.eosUiColorBackground, onBackground = colors.eosUiColorOnBackground,
            surface = colors.eosUiColorBackground, onSurface = colors.eosUiColorFontPrimary, error = colors.eosUiColorError)
    } else {
        darkColorScheme(primary = colors.eosUiColorPrimary, onPrimary = colors.eosUiColorOnPrimary, secondary = colors.eosUiColorSecondary,
            onSecondary = colors.eosUiColorOnSecondary, background = colors.eosUiColorBackground, onBackground = colors.eosUiColorOnBackground,
            surface = colors.eosUiColorBackground, onSurface = colors.eosUiColorFontPrimary, error = colors.eosUiColorError)
    }
    CompositionLocalProvider(
        LocalEosUiColors provides colors,
        LocalEosUiTypography provides typography,
    ) {
        // Material content sits inside the providers, so it can read both the material and the eos
        // values.
        MaterialTheme(colorScheme = materialColors, content = content)
    }
}

/**
 * The theme for previews: the light scheme without an Android theme behind it.
 */
@Composable
fun EosUiPreviewTheme(content: @Composable () -> Unit) {
    // Uses every default: the light scheme, light material colours and the default typography.
    EosUiTheme(content = content)
}
