/*
 * Holds a header counter's formats, timing and text style, and turns a counter value in
 * milliseconds into display text. It picks a format by the value and fills it with whole seconds
 * from the timing: rounded down when counting up, rounded up when counting down.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import de.rendavia.mobility.ticket.api.CounterElement
import kotlin.time.Duration.Companion.milliseconds

data class CounterUi(
    val sortedFormats: List<CounterElement.Format>,
    val counterTiming: CounterTiming,
    val textProperties: TextPropertiesUi,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement {
    fun format(millis: Long): String {
        // Takes the last format whose minimum the value reaches, which is the largest such minimum
        // if the list is ascending. With minimums 0 and 60 s, 90000 ms picks the second. A value
        // below every minimum falls back to the Duration text.
        return sortedFormats.findLast {
            millis >= it.minimumDuration.inWholeMilliseconds
        }?.let { minimumFormat ->
            fillSchema(minimumFormat.formatPattern, counterTiming.getDisplaySeconds(millis))
        } ?: millis.milliseconds.toString() // Fall back to the default duration text if no fitting format was provided
    }
}
