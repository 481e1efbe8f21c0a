/*
 * Wraps one fixed Compose Color as an EosUiColorToken value with data-class equality.
 */
package de.rendavia.ui.compose.theme

import androidx.compose.ui.graphics.Color

internal data class EosUiColorValueToken(val color: Color) : EosUiColorToken
