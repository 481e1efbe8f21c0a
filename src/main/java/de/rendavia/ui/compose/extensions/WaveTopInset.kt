package de.rendavia.ui.compose.extensions

import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.R

/**
 * Resolves [R.attr.eosUiWaveTopInset] from the applied theme and returns it as [Dp].
 *
 * The attribute must be resolvable in the current theme.
 *
 * Falls back to `0.dp` if the attribute is not found.
 *
 * Usage (LazyColumn full-bleed use-case):
 * ```kotlin
 * LazyColumn(
 *     contentPadding = PaddingValues(
 *         top = waveTopInset(),
 *     ),
 *     modifier = Modifier.fillMaxSize(),
 * ) { ... }
 * ```
 *
 * @return [Dp] of [R.attr.eosUiWaveTopInset] resolved from the theme.
 */
@Composable
fun waveTopInset(): Dp {
    // The result is ignored; a missing attribute leaves data at 0, giving 0.dp.
    val typedValue = TypedValue()

    LocalContext.current.theme.resolveAttribute(
        R.attr.eosUiWaveTopInset,
        typedValue,
        true,
    )

    // Only the number is kept and the unit dropped; 24dp in the theme gives 24.dp.
    return TypedValue.complexToFloat(typedValue.data).dp
}
