package de.rendavia.mobility.ticket.ui.header

import android.os.SystemClock

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.rendavia.mobility.ticket.api.CounterElement
import de.rendavia.mobility.ticket.api.TextProperties

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay

@Composable
fun CounterComposable(counter: CounterUi, modifier: Modifier = Modifier) {
    // Kept across recompositions. It stays empty until the first loop pass writes a value.
    val counterString = remember { mutableStateOf("") }
    // Keyed on the timing, so a new timing cancels this loop and starts a fresh one.
    LaunchedEffect(counter.counterTiming) {
        with(counter) {
            while (true) {
                // Elapsed realtime counts from boot and ignores wall-clock changes, so setting the
                // device clock cannot make the counter jump.
                val counterValue = counterTiming.getCounterValue(SystemClock.elapsedRealtime())
                val delayDuration = counterTiming.getDelayTime(counterValue)

                counterString.value = format(counterValue.coerceAtLeast(0))
                delay(delayDuration)
                // The check comes after rendering and waiting, so a negative value is still shown
                // once, clamped to 0, before the loop ends.
                if (counterValue < 0) {
                    break
                }
            }
        }
    }
    SimpleTextComposable(text = counterString.value, properties = counter.textProperties, modifier = modifier)
}

@Preview
@Composable
private fun CounterElementPreview() {
    CounterComposable(
        counter = CounterUi(
            listOf(
                CounterElement.Format(Duration.ZERO, "%s%"),
                CounterElement.Format(5.seconds, "%ss%"),
                CounterElement.Format(1.minutes, "%m%:%ss%"),
                CounterElement.Format(90.seconds, "%mm%:%ss%"),
            ),
            CounterTiming.Down(SystemClock.elapsedRealtime().plus(120_000)),
            TextPropertiesUi(Color.Magenta, 32.sp, true, false, TextAlign.Left, TextProperties.Fading.On(1.seconds), TextProperties.Border.None),
            1,
            padding = PaddingValues(16.dp)
        ),
        Modifier.fillMaxSize()
    )
}

/**
 * Takes a given [schema] that contains tags, i.e. %d% for days, %dd% for days with a leading 0, %H% for hours, etc.,
 * and fills in all values that can be derived from the seconds in [rawValue] according to the counter tags.
 *
 * Supported tags are: %d% and %dd% for days, %H% and %HH% for hours, %m% and %mm% for minutes, %s% and %ss% for seconds
 * The allowed tags are separated from each other, i.e. if you supply %d% then you must not supply %dd%, and vice versa.
 */
fun fillSchema(schema: String, rawValue: Long): String {
    var remainingSeconds = rawValue
    val counterDate = Calendar.getInstance(Locale.getDefault()).also { it.timeInMillis = rawValue }

    var finalString = schema
    // Days are necessary
    if (schema.contains("%d%") || schema.contains("%dd%")) {
        val calculatedDays = TimeUnit.SECONDS.toDays(remainingSeconds)

        remainingSeconds -= calculatedDays * SECONDS_PER_DAY
        finalString = if (schema.contains("%d%")) {
            // jemand explizit nur die Zahl ohne weitere Stellen
            finalString.replace("%d%", calculatedDays.toString())
        } else {
            // jemand hat nun den Parameter, der eine 0 am Anfang braucht wenn <= 9
            finalString.replace("%dd%", calculatedDays.addLeadingZero())
        }
    }
    if (finalString.contains("%H%") || finalString.contains("%HH%")) {
        val calculatedHours = TimeUnit.SECONDS.toHours(remainingSeconds)
        remainingSeconds -= calculatedHours * SECONDS_PER_HOUR
        finalString = if (finalString.contains("%H%")) {
            // jemand explizit nur die Zahl ohne weitere Stellen
            finalString.replace("%H%", calculatedHours.toString())
        } else {
            // jemand hat nun den Parameter, der eine 0 am Anfang braucht wenn <= 9
            finalString.replace("%HH%", calculatedHours.addLeadingZero())
        }
    }
    if (finalString.contains("%m%") || finalString.contains("%mm%")) {
        val calculatedMinutes = TimeUnit.SECONDS.toMinutes(remainingSeconds)
        remainingSeconds -= calculatedMinutes * SECONDS_PER_MINUTE
        finalString = if (finalString.contains("%m%")) {
            // jemand explizit nur die Zahl ohne weitere Stellen
            finalString.replace("%m%", calculatedMinutes.toString())
        } else {
            // jemand hat nun den Parameter, der eine 0 am Anfang braucht wenn <= 9
            finalString.replace("%mm%", calculatedMinutes.addLeadingZero())
        }
    }
    // Seconds are not divided; whatever remains after the larger units is used as is. Without
    // other tags, 125 s prints as "125".
    if (finalString.contains("%s%") || finalString.contains("%ss%")) {
        // restliche Sekunden, die nach Abzug der vorhergehenden bestimmten verbleiben
        finalString = if (finalString.contains("%s%")) {
            // jemand explizit nur die Zahl ohne weitere Stellen
            finalString.replace("%s%", remainingSeconds.toString())
        } else {
            // jemand hat nun den Parameter, der eine 0 am Anfang braucht wenn <= 9
            finalString.replace("%ss%", remainingSeconds.addLeadingZero())
        }
    }

    return finalString
}

/**
 * Pads single digits only: 7 gives "07" and 12 stays "12".
 */
private fun Long.addLeadingZero() = if (this <= 9) "0$this" else "$this"

private const val SECONDS_PER_DAY = 86400L
private const val SECONDS_PER_HOUR = 3600L
private const val SECONDS_PER_MINUTE = 60L
