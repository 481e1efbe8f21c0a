/*
 * Lays out a ticket header as one row 50dp tall, with a fixed-width slot at each end and a middle
 * column split into a top and a bottom slot. The public entry takes a HeaderVariant.One and passes
 * each of its four slot elements to the layout as a lambda. The layout hands each lambda the
 * Modifier that sets its size, and SlotComposable chooses what to draw inside it. Two previews
 * show the slot geometry as coloured blocks and then with sample content.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.api.TextProperties
import de.rendavia.mobility.ticket.ui.R
import de.rendavia.networktime.FakeTimeProvider
import de.rendavia.networktime.TimeProvider

import java.time.Instant
import java.time.ZoneId

 /**
  * Passes the header's background to the outer row modifier through addBackground. Inside each
  * lambda the parameter named modifier hides the caller's modifier, so a slot gets only the sizing
  * modifier built by the layout.
  */
 @Composable
 fun TicketHeaderOneComposable(
     ticketHeader: HeaderVariant.One,
     modifier: Modifier = Modifier
 ) {
     TicketHeaderOneComposable(
         left = { modifier -> SlotComposable(element = ticketHeader.left, modifier = modifier) },
         right = { modifier -> SlotComposable(element = ticketHeader.right, modifier = modifier) },
         top = { modifier -> SlotComposable(element = ticketHeader.top, modifier = modifier) },
         bottom = { modifier -> SlotComposable(element = ticketHeader.bottom, modifier = modifier) },
         modifier = modifier.addBackground(ticketHeader.background)
     )
 }

 /**
  * Picks the composable for a slot from the runtime type of its element and passes the layout's
  * modifier through unchanged, so the slot keeps its size whatever it shows.
  */
 @Composable
 private fun SlotComposable(element: HeaderElement?, modifier: Modifier) {
     when (element) {
         is AccelerometerImageUi -> AccelerometerImageComposable(
             element.image,
             modifier = modifier
         )

         is AnalogClockUi -> AnalogClockComposable(element = element, modifier = modifier)
         is AnimatedImageUi -> AnimatedImageComposable(element = element, modifier = modifier)
         is ColorUi -> Spacer(modifier = modifier.background(element.color))
         is CounterUi -> CounterComposable(counter = element, modifier = modifier)
         is GradientUi -> GradientComposable(element = element, modifier = modifier)
         is SecurityDotsUi -> SecurityDotsComposable(element, modifier = modifier)
         is SpacerUi -> Spacer(modifier = modifier)
         is StaticImageUi -> StaticImageComposable(
             imageData = element.image,
             modifier = modifier
                 .padding(2.dp) // a little gap between partitions
         )

         is TextUi -> TextComposable(element = element, modifier = modifier)
         // A missing element still fills its slot's area with an empty Spacer, so the other slots
         // do not shift.
         null -> Spacer(modifier = modifier)
     }
 }

 /**
  * The four slots receive modifiers in the order left, column (top, bottom), right, and that order
  * sets their positions in the row.
  */
 @Composable
 private fun TicketHeaderOneComposable(
     left: @Composable (Modifier) -> Unit,
     right: @Composable (Modifier) -> Unit,
     top: @Composable (Modifier) -> Unit,
     bottom: @Composable (Modifier) -> Unit,
     modifier: Modifier = Modifier,
 ) {
     Row(
         modifier = modifier
             .height(50.dp)
             .fillMaxWidth(),
         horizontalArrangement = Arrangement.Start,
         verticalAlignment = Alignment.Top,
     ) {
         // 50dp wide and the full 50dp row height gives a 50 by 50 dp left slot.
         left.invoke(Modifier
             .width(50.dp)
             .fillMaxHeight())
         // Weight 1f gives the column all width left after both fixed slots. On a 360dp wide row
         // that is 360 - 50 - 50 = 260dp.
         Column(
             // the rest of the row
             modifier = Modifier
                 .weight(1f)
                 .fillMaxHeight(),
             verticalArrangement = Arrangement.Top,
             horizontalAlignment = Alignment.Start
         ) {
             // top and bottom fill all the width
             top.invoke(Modifier
                 .weight(0.54f)
                 .fillMaxWidth())

             // With weights 0.54 and 0.46 in a 50dp column, top gets about 27dp and bottom about
             // 23dp.
             bottom.invoke(Modifier
                 .weight(0.46f)
                 .fillMaxWidth())
         }
         // Placed after the column, so this slot sits at the right end of the row.
         right.invoke(Modifier
             .width(50.dp)
             .fillMaxHeight())
     }
 }

 /**
  * Fills each slot with a flat colour (red left, blue right, green top, yellow bottom) so the slot
  * bounds are visible in the preview.
  */
 @Preview
 @Composable
 fun TicketHeaderOnePreview() {
     TicketHeaderOneComposable(
         left = { Spacer(modifier = it.background(Color.Red)) },
         right = { Spacer(modifier = it.background(Color.Blue)) },
         top = { Spacer(modifier = it.background(Color.Green)) },
         bottom = { Spacer(modifier = it.background(Color.Yellow)) }
     )
 }

 /**
  * Builds one element of each of several types and renders them through the public entry, so the
  * preview also exercises SlotComposable.
  */
 @Preview
 @Composable
 fun TicketHeaderOnePreviewWithContent() {
     val image = StaticImageUi(
         image = ImageData.Resource(R.drawable.eos_ui_ic_paperplane),
         1,
         PaddingValues(),
     )

     val text = TextUi(
         text = "Demo Text for Ticket Header One",
         textProperties = TextPropertiesUi(
             color = Color.Black,
             size = 14.sp,
             true,
             false,
             TextAlign.Left,
             TextProperties.Fading.Off,
             TextProperties.Border.None,
         ),
         1,
         PaddingValues(),
     )

     // just preview only
     val time: TimeProvider = FakeTimeProvider {
         // The lambda returns the current instant each time it is called, so the preview clock
         // shows real time.
         Instant.now()
     }
     val timezone = ZoneId.of("Europe/Berlin")
     val analogClock = AnalogClockUi(
         faceColor = Color.White,
         timeProvider = time,
         zoneId = timezone,
         1,
         PaddingValues(),
     )

     val bottomText = TextUi(
         text = "Einzelkarte",
         textProperties = TextPropertiesUi(
             color = Color.Black,
             size = 12.sp,
             true,
             false,
             TextAlign.Left,
             TextProperties.Fading.Off,
             TextProperties.Border.None,
         ),
         1,
         PaddingValues(),
     )
     // Given to the header as its background, not placed in any slot.
     val background = ColorUi(
         color = Color(0xFFDEDD00),
         1,
         PaddingValues(),
     )

     TicketHeaderOneComposable(
         HeaderVariant.One(
             left = image,
             right = text,
             top = analogClock,
             bottom = bottomText,
             background = background,
         )
     )
 }
