package de.rendavia.ui.compose.theme

/**
 * Base interface for all eos UI color tokens.
 *
 * A color token is a symbolic reference to a color used by the eos UI design system.
 *
 * Tokens allow colors to be referenced in a consistent and type-safe way
 * across the eos UI library.
 *
 * Use [EosUiColorValueToken] for colors that stay the same in every theme.
 * If your color should change with the theme, use [EosUiColorSchemeKeyToken] instead.
 *
 * @see EosUiColorValueToken
 * @see EosUiColorSchemeKeyToken
 */
sealed interface EosUiColorToken
