package eos.uptrade.ui_components

/**
 * Style resource the views fall back to: none, so their defaults come from the style their
 * default style attribute points at in the theme.
 */
internal const val DEF_STYLE_RES = 0
