/*
 * Renders a native ticket with Jetpack Compose and picks what to show from the ticket's validity
 * state. An invalid ticket gets only the expired dialog. Any other state puts the scrolling ticket
 * body and the native header into one Box inside the optional top bar, and the header is drawn
 * over the body. The body shows logos, validity text, an entitlement area (nothing, a countdown or
 * a barcode bitmap), the ticket facts, an optional logo and a security image with the inspection
 * number on top of it. The two previews build a TicketViewModel from mock use cases and render the
 * countdown alone.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import de.rendavia.mobility.core.ui.BitmapHelper
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.DisplayTicket
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.GetTicketUseCase
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.api.InspectionData
import de.rendavia.mobility.ticket.api.Ticket
import de.rendavia.mobility.ticket.api.TicketActionUseCase
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.ui.common.AnimatedLogoState
import de.rendavia.mobility.ticket.ui.common.EntitlementCode
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator
import de.rendavia.mobility.ticket.ui.common.NativeTicketUi
import de.rendavia.mobility.ticket.ui.common.TicketState
import de.rendavia.mobility.ticket.ui.common.TicketViewModel
import de.rendavia.mobility.ticket.ui.elements.OptionalTicketTopBar
import de.rendavia.mobility.ticket.ui.header.AnimatedImageComposable
import de.rendavia.mobility.ticket.ui.header.AnimatedImageUi
import de.rendavia.mobility.ticket.ui.header.HeaderVariant
import de.rendavia.mobility.ticket.ui.header.TicketHeaderNativeComposable
import de.rendavia.mobility.ticket.ui.webticket.WebTicketPresenter
import de.rendavia.networktime.FakeTimeProvider
import de.rendavia.networktime.TimeProvider
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.eosUiLightColorScheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import de.rendavia.mobility.ticket.ui.R

/**
 * Entry composable for one ticket. All callbacks are passed through unchanged: close goes to the
 * expired dialog or the header, toggleScreenBrightness goes to the barcode tap, and ticketAction
 * goes to the top bar.
 */
@Composable
internal fun NativeTicketScreen(
    ticket: Ticket,
    ticketState: TicketState,
    nativeHeaderState: HeaderVariant.Native,
    entitlementCode: EntitlementCode,
    timeProvider: TimeProvider,
    animatedLogoState: AnimatedLogoState,
    securityImage: Bitmap?,
    toggleScreenBrightness: () -> Unit,
    close: () -> Unit,
    ticketAction: (actionId: String) -> Unit,
) {
    when (ticketState) {
        // An invalid ticket shows no ticket content at all, only the dialog, which gets close so
        // it can leave the screen.
        TicketState.INVALID -> {
            ExpiredDialog(close)
        }

        // FUTURE, WARN and VALID take the same layout path here, so anything that differs between
        // them on screen comes from the data passed in, not from this branch.
        TicketState.FUTURE,
        TicketState.WARN,
        TicketState.VALID,
        -> {
            // The content lambda gets a modifier from the top bar. The Box applies it so the
            // ticket body and header sit inside whatever space the bar leaves.
            OptionalTicketTopBar(
                ticket.topBar,
                ticketAction,
                false,
            ) { insetConsumingModifier ->
                Box(
                    modifier = insetConsumingModifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Composed first, so it lies underneath the header in the Box. The body
                    // offsets its own content by the header height so the header doesn't cover it.
                    NativeTicketComposable(
                        ticket = ticket,
                        entitlementCode = entitlementCode,
                        timeProvider = timeProvider,
                        animatedLogoState = animatedLogoState,
                        securityImage = securityImage,
                        toggleScreenBrightness = toggleScreenBrightness,
                    )
                    // Composed last, so it is drawn on top of the scrolling body and stays fixed
                    // while the body scrolls beneath it.
                    TicketHeaderNativeComposable(
                        headerState = nativeHeaderState,
                        close = close,
                    )
                }
            }
        }
    }
}

/**
 * Builds the scrolling ticket body from top to bottom. Every optional ticket field is rendered
 * only when it is non-null, so a sparse ticket simply collapses those rows.
 */
@Composable
private fun NativeTicketComposable(
    ticket: Ticket,
    entitlementCode: EntitlementCode,
    timeProvider: TimeProvider,
    animatedLogoState: AnimatedLogoState,
    securityImage: Bitmap?,
    toggleScreenBrightness: () -> Unit,
) {
    // The top padding equals the header height because the header overlays this column. The whole
    // column scrolls, including the barcode area.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(
                top = dimensionResource(id = R.dimen.eos_mob_ticket__ticket_header_height),
                bottom = 16.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Adds the status bar height on top of the header padding so the first row starts below
        // both the system bar and the header.
        Spacer(modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

        // Logo row with a fixed height of 40dp. Each logo is limited to half the width and
        // anchored to its own side. If only one logo is present, it still uses only its half.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 12.dp, end = 18.dp)
                .height(40.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            ticket.logoLeft?.let {
                Image(
                    painter = painterResource(id = it),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.5f)
                        .fillMaxHeight()
                        .padding(end = 4.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                )
            }
            ticket.logoRight?.let {
                Image(
                    painter = painterResource(id = it),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(0.5f)
                        .fillMaxHeight()
                        .padding(start = 4.dp),
                    alignment = Alignment.CenterEnd,
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Remembered once for the whole composition. The pattern gives a two-digit day, month and
        // year, followed by an hour without a leading zero and two-digit minutes.
        val mmgTicketDateTimeFormat = remember {
            DateTimeFormatter
                .ofPattern("dd.MM.yy H:mm", Locale.GERMAN)
        }

        // Recomputed only when validityStart changes. The time is always converted to the
        // Europe/Berlin zone, whatever the device time zone is.
        val validityStartString = remember(ticket.validityStart) {
            ticket.validityStart.atZone(ZoneId.of("Europe/Berlin")).format(mmgTicketDateTimeFormat)
        }
        Text(
            text = stringResource(
                R.string.eos_mob_ticket__ticket_temporal_validity_time_format,
                validityStartString,
            ),
            modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp),
            fontSize = 14.sp,
        )
        ticket.validityShortInfo?.let {
            Text(
                text = it,
                modifier = Modifier.padding(start = 18.dp, top = 3.dp, end = 18.dp),
                fontSize = 14.sp,
            )
        }

        // Shared square area of full width that both the countdown and the barcode use. This keeps
        // the rows below at the same position when the code switches from countdown to barcode.
        val barcodeModifier = Modifier
            .padding(start = 12.dp, top = 16.dp, end = 12.dp)
            .fillMaxWidth()
            .aspectRatio(1.0f)

        when (entitlementCode) {
            // With no entitlement code, nothing is drawn and no space is reserved.
            EntitlementCode.None -> Unit

            is EntitlementCode.Countdown -> BarcodeCountdown(
                countDownEnd = entitlementCode.countDownEnd,
                countDownDuration = entitlementCode.countDownDuration,
                timeProvider = timeProvider,
                modifier = barcodeModifier,
            )

            is EntitlementCode.Actual -> {
                // Tapping the barcode toggles the screen brightness. Passing null for
                // interactionSource and indication means no ripple is shown. FilterQuality.None
                // scales the bitmap without smoothing, so barcode modules keep hard edges.
                if (entitlementCode.bitmap != null) {
                    Image(
                        bitmap = entitlementCode.bitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = barcodeModifier.clickable(
                            interactionSource = null,
                            indication = null,
                        ) { toggleScreenBrightness() },
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.None,
                    )
                } else {
                    // An empty box of the same square size keeps the layout stable while no bitmap
                    // is available.
                    Box(
                        modifier = barcodeModifier,
                    )
                }
                // An error is shown as its toString text under the code area, whether or not a
                // bitmap is present.
                entitlementCode.throwable?.let {
                    Text(
                        text = it.toString(),
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth(),
                        color = colorResource(id = R.color.eos_ui_error),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // A null holder renders an empty Text, so the 16dp top padding and the line height still
        // take up space.
        Text(
            ticket.ticketHolder ?: "",
            modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
            fontSize = 14.sp,
            lineHeight = 23.sp,
        )

        ticket.providerName?.let {
            Text(
                it,
                modifier = Modifier.padding(start = 24.dp, top = 28.dp, end = 24.dp),
                fontSize = 14.sp,
            )
        }
        // With a provider name above, the title sits 3dp below it. Without one, it takes the 28dp
        // gap itself, so the block always starts 28dp below the holder.
        Text(
            ticket.title,
            modifier = Modifier.padding(
                start = 24.dp,
                top = if (ticket.providerName != null) 3.dp else 28.dp,
                end = 24.dp,
            ),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            ticket.details.toString(),
            modifier = Modifier.padding(start = 24.dp, top = 3.dp, end = 24.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp,
        )

        // The padding before background leaves an 8dp gap outside the grey band. The padding after
        // background is inside the band, so the text is inset 24dp horizontally and 4dp vertically
        // within it.
        ticket.bandedRowText?.let {
            Text(
                it.toString(),
                modifier = Modifier
                    .padding(top = 8.dp)
                    .background(Color(0xFFDADADA))
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Condition info uses the theme error color so it stands apart from the other ticket
        // facts.
        ticket.conditionInfo?.let {
            Text(
                it,
                modifier = Modifier.padding(start = 24.dp, top = 28.dp, end = 24.dp),
                color = EosUiTheme.colors.eosUiColorError,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
            )
        }
        ticket.orderId?.let {
            Text(
                stringResource(R.string.eos_mob_ticket__ticket_id_format, it),
                modifier = Modifier.padding(start = 24.dp, top = 28.dp, end = 24.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        ticket.priceText?.let {
            Text(
                it.toString(),
                modifier = Modifier.padding(start = 24.dp, top = 3.dp, end = 24.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Keyed on timeOfPurchase and converted to Europe/Berlin with the same formatter. A null
        // purchase time gives null here, and the purchase line below is skipped.
        val ticketPurchaseDateTimeString = remember(ticket.timeOfPurchase) {
            ticket.timeOfPurchase?.atZone(ZoneId.of("Europe/Berlin"))?.format(mmgTicketDateTimeFormat)
        }
        ticketPurchaseDateTimeString?.let {
            Text(
                stringResource(R.string.eos_mob_ticket__ticket_purchase_format, it),
                modifier = Modifier.padding(start = 24.dp, top = 3.dp, end = 24.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Only the Logo state draws anything here. runAnimation chooses between a linear animation
        // that reverses on each repeat and a static image, both 30dp high with the same padding.
        if (animatedLogoState is AnimatedLogoState.Logo) {
            if (animatedLogoState.runAnimation) {
                AnimatedImageComposable(
                    AnimatedImageUi(
                        image = ImageData.Resource(animatedLogoState.logo),
                        animationType = AnimatedImageElement.AnimationType.LINEAR,
                        repeatMode = RepeatMode.Reverse,
                    ),
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 24.dp,
                            top = 8.dp,
                            end = 24.dp,
                        )
                        .height(30.dp),
                )
            } else {
                Image(
                    painter = painterResource(id = animatedLogoState.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, top = 8.dp, end = 24.dp)
                        .height(30.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.FillHeight,
                )
            }
        }
        // The security image is drawn only when a bitmap is passed in, in a box at least 150dp
        // high. The inspection number is drawn inside the same box at top start, so it can appear
        // only together with the security image.
        securityImage?.let { bitmap ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp)
                    .heightIn(min = 150.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.None,
                )
                // The number is drawn after the image, so it lies on top of it, in large 56sp text
                // and in the color carried by the inspection data.
                ticket.inspection?.let { inspectionData: InspectionData ->
                    Text(
                        text = inspectionData.number.toString(),
                        modifier = Modifier
                            .padding(8.dp),
                        color = Color(inspectionData.color),
                        fontSize = 56.sp,
                    )
                }
            }
        }
        // Bottom spacer so the last row can scroll above the navigation bar.
        Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

/**
 * Shows a ring and a seconds label for the time left until countDownEnd. The remaining time is
 * read from timeProvider, not from the system clock directly.
 */
@Composable
private fun BarcodeCountdown(
    countDownEnd: Instant,
    countDownDuration: Duration,
    timeProvider: TimeProvider,
    modifier: Modifier = Modifier,
) {
    // draw circle around countdown
    var millisecondsUntil by remember {
        // Initial remaining time, read once when this composable enters the composition. If
        // countDownEnd is already past, the value is zero or negative and the loop below never
        // runs.
        mutableLongStateOf(timeProvider.instant.until(countDownEnd, ChronoUnit.MILLIS))
    }
    // The ring fraction is remaining over total. For example, 60000 ms left of 120 seconds gives
    // 0.5. The 500 ms linear tween matches the polling step, so the ring moves smoothly between
    // updates instead of jumping.
    val circleProgress by animateFloatAsState(
        targetValue = millisecondsUntil.toFloat() / countDownDuration.inWholeMilliseconds,
        animationSpec = tween(
            durationMillis = 500,
            easing = LinearEasing,
        ),
        label = "Countdown progress animation",
    )

    // Keyed on countDownEnd, so a new end time cancels this loop and starts a new one. The loop
    // ends once the clamped remaining time reaches 0.
    LaunchedEffect(countDownEnd) {
        while (millisecondsUntil > 0) {
            millisecondsUntil =
                timeProvider.instant
                    .until(countDownEnd, ChronoUnit.MILLIS)
                    .coerceAtLeast(0)
            // Waits until the remaining time reaches the next multiple of 500 ms. For example,
            // with 60250 ms left it waits 250 ms. The coerceAtLeast(0) above makes sure the loop
            // condition eventually becomes false.
            delay(millisecondsUntil % 500)
        }
    }

    Column(
        modifier = modifier
            .border(
                2.dp,
                EosUiTheme.colors.eosUiColorGrey300,
                RoundedCornerShape(4.dp),
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            progress = circleProgress,
            modifier = Modifier.size(100.dp, 100.dp),
            color = EosUiTheme.colors.eosUiColorPrimary,
            strokeWidth = 8.dp,
            trackColor = EosUiTheme.colors.eosUiColorGrey100,
        )
        Spacer(modifier = Modifier.height(30.dp))
        // round up seconds until
        val remainingSeconds = ceil(millisecondsUntil / 1000.0).toInt()
        // Rounding up means the label never shows 0 while any time remains. For example, 59001 ms
        // gives 60 seconds, and 500 ms gives 1 second. The count is used both to pick the plural
        // form and as the format argument.
        Text(
            text = pluralStringResource(
                R.plurals.eos_mob_ticket__barcode_countdown_seconds,
                remainingSeconds,
                remainingSeconds,
            ),
            fontSize = 18.sp,
            fontWeight = FontWeight.W700,
        )
        Text(
            text = stringResource(
                R.string.eos_mob_ticket__barcode_countdown_subtitle,
            ),
            fontSize = 12.sp,
            fontWeight = FontWeight.W400,
        )
    }
}

/**
 * Preview that builds a real TicketViewModel and real presenters, with stub use cases. It shows
 * only what the view model's ticket flow emits as NativeTicketUi.
 */
@Composable
@Preview(showBackground = true)
internal fun NativeTicketScreenPreview() {
    val context = LocalContext.current

    val viewModel = remember {
        // The stub returns the same fixed bytes as a success for any key and any code.
        val mockCipher = object : GetSecuredTicketUseCase {
            override fun getSecuredEntitlementData(key: TicketSecurityProviderKey, aztecCode: AztecCode.Raw): Flow<Resource<ByteArray>> {
                return flowOf(Resource.success("secured data".toByteArray()))
            }
        }

        val mockTicketActionUseCase = object : TicketActionUseCase {
            // The stub shows a toast with the action's arguments instead of running the action.
            override suspend fun onTicketAction(context: Context, sourceKey: String, ticketId: String, actionId: String) {
                Toast.makeText(context, "ticketAction: sourceKey=$sourceKey, ticketId=$ticketId, actionId=$actionId", Toast.LENGTH_SHORT).show()
            }
        }

        val mockUseCase = object : GetTicketUseCase {
            override fun ticketFlow(
                sourceKey: String,
                ticketId: String,
            ): Flow<Resource<DisplayTicket>> {
                // This flow completes without emitting, so this use case never supplies a ticket.
                return flow {
                }
            }
        }

        // All compute work runs on Dispatchers.Default. Both presenters get a time provider that
        // returns the current wall-clock instant. The saved-state handle supplies the sourceKey
        // and ticketId arguments.
        TicketViewModel(
            ticketActionUseCase = mockTicketActionUseCase,
            getTicketUseCase = mockUseCase,
            nativeTicketPresenter = NativeTicketPresenter(
                entitlementCodeBitmapGenerator = EntitlementCodeBitmapGenerator(
                    computeContext = Dispatchers.Default,
                ),
                bitmapHelper = BitmapHelper(computeContext = Dispatchers.Default),
                timeProvider = FakeTimeProvider { Instant.now() },
                getSecuredTicketUseCase = mockCipher,
                computeContext = Dispatchers.Default,
            ),
            webTicketPresenter = WebTicketPresenter(
                timeProvider = FakeTimeProvider { Instant.now() },
                zoneId = ZoneId.of("Europe/Berlin"),
                getSecuredTicketUseCase = mockCipher,
                entitlementCodeBitmapGenerator = EntitlementCodeBitmapGenerator(
                    computeContext = Dispatchers.Default,
                ),
            ),
            handle = SavedStateHandle(
                mapOf(
                    "sourceKey" to "sourceKey",
                    "ticketId" to "ticketId",
                ),
            ),
            computeContext = Dispatchers.Default,
        )
    }

    // Keeps only NativeTicketUi values from the view model's ticket flow and starts from null.
    // Nothing below is composed until such a value arrives.
    val ticketIsWebTicket =
        viewModel.ticket.filterIsInstance<NativeTicketUi>().collectAsState(null)
    ticketIsWebTicket.value?.let { ticketUi ->
        EosUiTheme(
            colors = eosUiLightColorScheme(
                Color(0xFF3C89EE),
            ),
        ) {
            // The scope is tied to this composition, so a launched ticket action is cancelled when
            // the preview leaves the composition.
            val scope = rememberCoroutineScope()
            // Every callback is replaced by a toast, except ticketAction, which goes through the
            // view model so the stub action use case above is reached.
            NativeTicketScreen(
                ticket = ticketUi.ticket,
                ticketState = ticketUi.ticketState,
                nativeHeaderState = ticketUi.nativeHeaderState,
                entitlementCode = ticketUi.entitlementCodeBitmap,
                timeProvider = FakeTimeProvider { Instant.now() },
                animatedLogoState = ticketUi.animatedLogo,
                securityImage = ticketUi.securityImage,
                toggleScreenBrightness = {
                    Toast.makeText(context, "brightness", Toast.LENGTH_LONG).show()
                },
                close = {
                    Toast.makeText(context, "close", Toast.LENGTH_LONG).show()
                },
                ticketAction = { actionId ->
                    scope.launch {
                        viewModel.onTicketAction(context, actionId)
                    }
                },
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun BarcodeCountdownPreview() {
    // Starts 60 seconds before the end of a 120-second countdown, so the ring begins half full and
    // the label counts down from 60.
    BarcodeCountdown(
        countDownEnd = Instant.now().plusSeconds(60),
        countDownDuration = 120.seconds,
        timeProvider = FakeTimeProvider { Instant.now() },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.0f)
            .padding(16.dp),
    )
}
