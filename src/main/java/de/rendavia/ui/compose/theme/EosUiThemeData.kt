/*
 * Pairs the parsed color scheme with the theme's light-or-dark flag.
 */
package de.rendavia.ui.compose.theme

internal data class EosUiThemeData(
    val colors: EosUiColorScheme,
    val isLightTheme: Boolean
)
