/*
 * Renders a ticket header as a vertical stack of rows, each row laying out its elements side by
 * side according to their weights. The header composable applies its background through
 * addBackground and hands each row, in list order, to the row composable, so the first row appears
 * at the top. The row composable fixes the row's height, applies the row background, builds one
 * modifier per element and picks the matching element composable by the element's type. A preview
 * at the end assembles three sample rows that cover text, counter, gradient, animated image,
 * analog clock and plain colour elements.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.CounterElement
import de.rendavia.mobility.ticket.api.GradientElement
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.api.TextProperties
import de.rendavia.mobility.ticket.ui.R
import de.rendavia.networktime.FakeTimeProvider
import java.time.Instant
import java.time.ZoneId
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Rows are aligned to the top and start and keep their own heights, so without a size from the
 * caller's modifier the header is as tall as its rows together; an empty rows list leaves only the
 * background-modified column.
 */
@Composable
fun TicketHeaderTwoComposable(
    ticketHeader: HeaderVariant.Two,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.addBackground(ticketHeader.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ticketHeader.rows.forEach {
            TicketHeaderRowComposable(it)
        }
    }
}

/**
 * Each element gets a share of the row width in proportion to its rowWeight: with weights 4 and 1,
 * as in the first preview row, the text takes 4/5 of the width and the counter 1/5. rowWeight must
 * be positive, because Compose's weight rejects zero or negative values.
 */
@Composable
fun TicketHeaderRowComposable(
    row: HeaderRow,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.addBackground(row.background)
            .height(row.height)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        row.elements.forEach {
            // This starts from a fresh Modifier so the caller's modifier applies only to the row
            // itself. Padding comes after weight and fillMaxHeight, so it sits inside the
            // element's weighted share and the element's content is shrunk by it.
            val elementModifier = Modifier
                .weight(it.rowWeight.toFloat())
                .fillMaxHeight()
                .padding(it.padding)
            // Colour and spacer elements need no composable of their own: a colour becomes a Box
            // filled with it, and a spacer only takes up its weighted slot. The accelerometer and
            // static image cases pass only the image, not the whole element.
            when (it) {
                is AnalogClockUi -> AnalogClockComposable(it, elementModifier)
                is AnimatedImageUi -> AnimatedImageComposable(it, elementModifier)
                is ColorUi -> Box(modifier = elementModifier.background(it.color))
                is CounterUi -> CounterComposable(it, elementModifier)
                is GradientUi -> GradientComposable(it, elementModifier)
                is AccelerometerImageUi -> AccelerometerImageComposable(it.image, elementModifier)
                is SecurityDotsUi -> SecurityDotsComposable(it, elementModifier)
                is StaticImageUi -> StaticImageComposable(it.image, elementModifier)
                is TextUi -> TextComposable(it, elementModifier)
                is SpacerUi -> Spacer(modifier = elementModifier)
            }
        }
    }
}

/**
 * Studio preview that is not reachable from app code; it exists only to show the header layout in
 * the editor.
 */
@Preview
@Composable
private fun TicketHeaderRowPreview() {
    // The first row puts weighted text and a counter on a gradient. The second row is 80 dp tall
    // with an orange background and holds an animated bus icon and a clock. The third row passes a
    // null background, so that path through addBackground appears in the preview too.
    val rows = listOf(
        HeaderRow(
            elements = listOf(
                TextUi(
                    text = "Demo Text",
                    textProperties = TextPropertiesUi(
                        color = Color.Black,
                        size = 12.sp,
                        bold = false,
                        italic = true,
                        alignment = TextAlign.Center,
                        fading = TextProperties.Fading.On(1.seconds),
                        border = TextProperties.Border.None
                    ),
                    rowWeight = 4,
                    padding = PaddingValues(4.dp)
                ),
                CounterUi(
                    sortedFormats = listOf(
                        CounterElement.Format(Duration.ZERO, "%ss%")
                    ),
                    CounterTiming.Up(0),
                    textProperties = TextPropertiesUi(
                        color = Color.Red,
                        size = 14.sp,
                        bold = true,
                        italic = false,
                        alignment = TextAlign.Left,
                        fading = TextProperties.Fading.Off,
                        border = TextProperties.Border.None
                    ),
                    rowWeight = 1,
                    padding = PaddingValues(2.dp)
                )
            ),
            height = 30.dp,
            background = GradientUi(
                rowWeight = 1,
                colors = listOf(Color(0xFFC2E59C), Color(0xFF64B3F4)),
                direction = GradientElement.Direction.HORIZONTAL,
                padding = PaddingValues()
            )
        ),
        HeaderRow(
            elements = listOf(
                AnimatedImageUi(
                    animationType = AnimatedImageElement.AnimationType.LINEAR ,
                    image = ImageData.Resource(R.drawable.eos_ui_ic_transport_bus),
                    repeatMode = RepeatMode.Reverse,
                    rowWeight = 1,
                    padding = PaddingValues(8.dp)
                ),
                AnalogClockUi(
                    faceColor = Color.White,
                    timeProvider = FakeTimeProvider(instantProvider = remember { { Instant.now() } }),
                    zoneId = ZoneId.of("Europe/Berlin"),
                    rowWeight =  1,
                    padding = PaddingValues()
                )
            ),
            height = 80.dp,
            background = ColorUi(
                rowWeight = 1,
                color = Color(0xFFFF8000),
                padding = PaddingValues()
            )
        ),
        HeaderRow(
            elements = listOf(
                TextUi(
                    text = "Bli bla blub row tatütata",
                    TextPropertiesUi(
                        color = Color.Black,
                        size = 14.sp,
                        bold = false,
                        italic = false,
                        alignment = TextAlign.Left,
                        fading = TextProperties.Fading.Off,
                        border = TextProperties.Border.None
                    ),
                    rowWeight = 3,
                    padding = PaddingValues(5.dp)
                ),
                ColorUi(
                    rowWeight = 2,
                    color = Color.Magenta,
                    padding = PaddingValues(2.dp)
                )
            ),
            height = 40.dp,
            background = null
        )
    )

    // The three rows are wrapped in a Two header with a light grey background, so all three rows
    // are shown together on top of the header's own background.
    TicketHeaderTwoComposable(
        ticketHeader = HeaderVariant.Two(
            background = ColorUi(
                rowWeight = 1,
                color = Color.LightGray,
                padding = PaddingValues()
            ),
            rows = rows
        )
    )
}
