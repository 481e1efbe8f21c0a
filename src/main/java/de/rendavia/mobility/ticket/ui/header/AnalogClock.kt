/*
 * Draws an analog clock face with hour markers and hour, minute and second hands on a Compose
 * Canvas, for the time read from the element's time provider in its zone. The time is read once to
 * seed three integer states, so the first frame already shows the current time. While the
 * lifecycle is at least STARTED, a coroutine collects per-second emissions and writes the current
 * hour, minute and second into those states. Each change redraws the canvas, and the hour angle is
 * derived from the hour and minute states. A preview shows one white and one black face.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import de.rendavia.networktime.FakeTimeProvider
import de.rendavia.networktime.watchApproximate
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

/**
 * A clock face showing hours, minutes and seconds as analog clock.
 *
 * @param element ui params like [faceColor], [timeProvider] and the [zoneId]
 * @param modifier [Modifier] for the clock.
 */
@Composable
public fun AnalogClockComposable(element: AnalogClockUi, modifier: Modifier = Modifier) {
    // Picks black hands on faces with luminance above 0.5 and white otherwise, so Color.White
    // (luminance 1) gets black hands; keyed on faceColor, so it is recomputed when the face color
    // changes.
    val contentColor =
        remember(element.faceColor) { mutableStateOf(if (element.faceColor.luminance() > 0.5) Color.Black else Color.White) }
    val time = element.timeProvider.instant.atZone(element.zoneId).toLocalTime()
    // These states are remembered without keys, so they are seeded only on the first composition
    // and afterwards change only through the collector below.
    val secondsRotation = remember { mutableIntStateOf(time.second) }
    val minutesRotation = remember { mutableIntStateOf(time.minute) }
    val hoursRotation = remember { mutableIntStateOf(time.hour) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so the effect starts once per entry into composition and keeps using the
    // element it captured then.
    LaunchedEffect(Unit) {
        launch {
            // Collection is cancelled when the lifecycle drops below STARTED and restarted on
            // return, so no ticks are processed in the background.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                element.timeProvider.watchApproximate(Duration.ofSeconds(1)).collect {
                    val time = it.atZone(element.zoneId).toLocalTime()
                    if (secondsRotation.value != time.second) {
                        secondsRotation.value = time.second
                    }
                    if (minutesRotation.value != time.minute) {
                        minutesRotation.value = time.minute
                    }
                    if (hoursRotation.value != time.hour) {
                        hoursRotation.value = time.hour
                    }
                }
            }
        }
    }
    // The -90 turns the canvas's zero angle (pointing right, y down, clockwise) to 12 o'clock.
    // Example for 3:30: 30*3 + 0.5*30 - 90 = 15 degrees, halfway between the 3 and the 4.
    val hoursFull = remember {
        derivedStateOf {
            HOUR_DEGREES * hoursRotation.value + (minutesRotation.value / 60.0) * HOUR_DEGREES - 90
        }
    }

    // The square is sized from the width, and a radius of 45% of the width leaves a margin around
    // the face.
    Canvas(
        modifier = modifier.aspectRatio(1f, true),
        onDraw = {
            val radius = size.width * .45f

            // draw bg
            drawCircle(element.faceColor, radius, center)

            // draw hour markers
            for (i in 1..12) {
                // For i = 12 this is 360 - 90 = 270 degrees, straight up.
                val angle = (i * HOUR_DEGREES - 90).toRadians()
                // Each marker runs from 0.75 to 0.9 of the radius; the end is radius minus half of
                // 0.2 radius.
                val start = Offset(
                    x = center.x + cos(angle).toFloat() * (radius * 0.75f),
                    y = center.y + sin(angle).toFloat() * (radius * 0.75f),
                )
                val end = Offset(
                    x = center.x + cos(angle).toFloat() * (radius - (radius * 0.2f) / 2),
                    y = center.y + sin(angle).toFloat() * (radius - (radius * 0.2f) / 2),
                )
                drawLine(contentColor.value, start, end, radius * 0.05f)
            }

            // draw hour hand
            val hourscale = .5f
            val hourend = Offset(
                x = center.x + cos(hoursFull.value.toRadians()).toFloat() * (radius * hourscale),
                y = center.y + sin(hoursFull.value.toRadians()).toFloat() * (radius * hourscale),
            )
            drawLine(
                color = contentColor.value,
                start = center,
                end = hourend,
                strokeWidth = radius * 0.06f,
                cap = StrokeCap.Round,
            )

            // draw minute hand
            val minutesFull =
                MINUTE_DEGREES * minutesRotation.value + (secondsRotation.value / 60.0) * MINUTE_DEGREES - 90
            val minutesscale = .7f
            val minutesend = Offset(
                x = center.x + cos(minutesFull.toRadians()).toFloat() * (radius * minutesscale),
                y = center.y + sin(minutesFull.toRadians()).toFloat() * (radius * minutesscale),
            )
            drawLine(
                color = contentColor.value,
                start = center,
                end = minutesend,
                strokeWidth = radius * 0.035f,
                cap = StrokeCap.Round,
            )

            // draw second hand
            val hsecondsend = Offset(
                x = center.x + cos((SECOND_DEGREES * secondsRotation.value - 90f).toRadians()).toFloat() * (radius * 0.9f),
                y = center.y + sin((SECOND_DEGREES * secondsRotation.value - 90f).toRadians()).toFloat() * (radius * 0.9f),
            )
            drawLine(
                color = contentColor.value,
                start = center,
                end = hsecondsend,
                strokeWidth = radius * 0.02f,
                cap = StrokeCap.Round,
            )

            val centerCircleRadius = radius * 0.06f
            drawCircle(contentColor.value, centerCircleRadius, center)
        },
    )
}

/**
 * 360/12 degrees per hour. LocalTime.hour runs from 0 to 23, and angles above 360 wrap through cos
 * and sin.
 */
private const val HOUR_DEGREES = 30.0
/**
 * 360/60 degrees per minute. The minute hand adds the elapsed fraction of the minute, so 10:20:30
 * gives 6*20 + 0.5*6 - 90 = 33 degrees.
 */
private const val MINUTE_DEGREES = 6.0
/**
 * The second hand uses whole seconds only, so it jumps 6 degrees per tick.
 */
private const val SECOND_DEGREES = 6.0

/**
 * The cos and sin from kotlin.math take radians, and every angle above is computed in degrees.
 */
private fun Double.toRadians(): Double = Math.toRadians(this)

@Preview
@Composable
private fun AnalogClockPreview() {
    val fakeTimeProvider = FakeTimeProvider(instantProvider = { Instant.now() })
    val zoneId = ZoneId.of("Europe/Berlin")
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The white and black faces show both branches of the content color rule.
        AnalogClockComposable(
            element = AnalogClockUi(faceColor = Color.White, timeProvider = fakeTimeProvider, zoneId),
            modifier = Modifier.fillMaxWidth(),
        )
        AnalogClockComposable(
            element = AnalogClockUi(faceColor = Color.Black, timeProvider = fakeTimeProvider, zoneId),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
