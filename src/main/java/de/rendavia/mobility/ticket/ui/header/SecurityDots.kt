/*
 * Animates a row of security dots: a state producer advances the active index on a timer, and each
 * tick redraws every dot, the active one in its own size and colour. When a different element is
 * passed, the producer restarts at index 0.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/**
 * Draws the dots of a [SecurityDotsUi]; the active dot moves one place on every shift, backwards
 * when the element is reversed.
 */
@Composable
fun SecurityDotsComposable(element: SecurityDotsUi, modifier: Modifier = Modifier) {
    // There is always at least one dot, so the modulo below never divides by zero.
    val count = element.dotCount.coerceAtLeast(1)
    val activeIndex by produceState(initialValue = 0, element) {
        while (true) {
            // The delay has a 16 ms floor, so a zero or tiny duration cannot spin the loop.
            delay(element.shiftDuration.inWholeMilliseconds.coerceAtLeast(16))
            // Adding count before the modulo keeps a reversed index non-negative: with 7 dots,
            // index 0 moves to 6.
            value = if (element.reversed) (value - 1 + count) % count else (value + 1) % count
        }
    }
    // The gap is centerDistance minus the default diameter, so default dots sit centerDistance
    // apart centre to centre; the larger active dot pushes its neighbours slightly further out.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(element.centerDistance - element.diameterDefault, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { index ->
            val active = index == activeIndex
            Box(
                Modifier
                    .size(if (active) element.diameterActive else element.diameterDefault)
                    .background(if (active) element.colorActive else element.colorDefault, CircleShape),
            )
        }
    }
}
