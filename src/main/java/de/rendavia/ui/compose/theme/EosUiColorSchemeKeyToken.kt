package de.rendavia.ui.compose.theme

/**
 * Set of theme-aware color key tokens.
 *
 * Unlike [EosUiColorValueToken] values, these tokens resolve to theme-specific
 * colors (light vs. dark) at runtime through [EosUiTheme.colors].
 *
 * Use these when a component needs to reference a color that must adapt
 * automatically to the active [EosUiTheme].
 *
 * Example:
 * ```kotlin
 * val color = EosUiTheme.colors.fromToken(EosUiColorSchemeKeyToken.EosUiColorPrimary)
 * ```
 *
 * When the token does not need to be theme-dependent, consider using
 * [EosUiColorValueToken] instead.
 */
enum class EosUiColorSchemeKeyToken : EosUiColorToken {
    /**
     * Each entry needs its own branch in EosUiColorScheme.fromToken, whose when has no else, so an
     * unmapped entry stops the build.
     */
    EosUiColorPrimary,
    EosUiColorPrimaryVariant,
    EosUiColorPrimary400,
    EosUiColorPrimary200,
    EosUiColorPrimary100,
    EosUiColorOnPrimary,
    EosUiColorSecondary,
    EosUiColorOnSecondary,
    EosUiColorBackground,
    EosUiColorOnBackground,
}
