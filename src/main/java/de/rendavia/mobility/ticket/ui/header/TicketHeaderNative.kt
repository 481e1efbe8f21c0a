/*
 * Draws the top bar of a native ticket in the theme's primary colour, reaching under the status
 * bar. A close button sits at the top left. The centre holds nothing, a seconds countdown or a
 * walking-dots animation, depending on the header variant. The onPrimary colour is read once and
 * used for the icon, the countdown and the dots.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rendavia.mobility.ticket.ui.R
import kotlin.time.Duration.Companion.seconds

/**
 * The header of a native ticket: a close button and, depending on the state, the seconds left
 * until the code shows or the walking dots that show the ticket is live.
 */
@Composable
fun TicketHeaderNativeComposable(headerState: HeaderVariant.Native, close: () -> Unit) {
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    // Background comes before statusBarsPadding, so the primary colour also fills behind the
    // status bar, and the dimension-resource height applies to the area below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary)
            .statusBarsPadding()
            .height(dimensionResource(id = R.dimen.eos_mob_ticket__ticket_header_height)),
    ) {
        // Aligned top start, so it stays in place whatever the centre content is.
        IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart)) {
            Icon(painter = painterResource(R.drawable.eos_ui_ic_close), contentDescription = null, tint = onPrimary)
        }
        // TimerSeconds shows its number as plain 32 sp text. WalkingDot builds a fixed seven-dot
        // setup here: 8 dp dots 20 dp apart centre to centre, which gives a 12 dp gap. The active
        // dot is 12 dp and fully opaque, the others are at 40% alpha, and the dots advance once a
        // second. The 48 dp side padding keeps the dots clear of the close button.
        when (headerState) {
            HeaderVariant.Native.None -> Unit
            is HeaderVariant.Native.TimerSeconds -> Text(
                text = headerState.seconds.toString(),
                color = onPrimary,
                fontSize = 32.sp,
                modifier = Modifier.align(Alignment.Center),
            )
            is HeaderVariant.Native.WalkingDot -> SecurityDotsComposable(
                SecurityDotsUi(
                    dotCount = 7,
                    colorDefault = onPrimary.copy(alpha = 0.4f),
                    colorActive = onPrimary,
                    diameterDefault = 8.dp,
                    diameterActive = 12.dp,
                    centerDistance = 20.dp,
                    shiftDuration = 1.seconds,
                    reversed = false,
                ),
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
            )
        }
    }
}
