/*
 * Renders a ticket whose body is HTML: an optional top bar wraps the content, and the header is
 * either drawn over the web content or stacked above it. The body shows one HTML page directly or
 * several in a horizontal pager with a dot indicator, over an optional background image. Each page
 * is a WebView loaded from an HTML string, with JavaScript set by the ticket and a gesture
 * detector that turns single taps into the click callback. A preview builds a TicketViewModel from
 * in-memory use cases, shows its errors in a dialog and feeds WebViewTicketUi values from its
 * ticket flow into the screen.
 */
package de.rendavia.mobility.ticket.ui.webticket

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewStateWithHTMLData
import de.rendavia.mobility.core.ui.BitmapHelper
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.BarcodeConfiguration
import de.rendavia.mobility.ticket.api.DisplayTicket
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.GetTicketUseCase
import de.rendavia.mobility.ticket.api.TicketActionUseCase
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator
import de.rendavia.mobility.ticket.ui.common.TicketViewModel
import de.rendavia.mobility.ticket.ui.common.WebViewTicketUi
import de.rendavia.mobility.ticket.ui.elements.OptionalTicketTopBar
import de.rendavia.mobility.ticket.ui.header.HeaderVariant
import de.rendavia.mobility.ticket.ui.header.TicketHeaderNativeComposable
import de.rendavia.mobility.ticket.ui.header.TicketHeaderOneComposable
import de.rendavia.mobility.ticket.ui.header.TicketHeaderTwoComposable
import de.rendavia.mobility.ticket.ui.header.asPainter
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketPresenter
import de.rendavia.networktime.FakeTimeProvider
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow

/**
 * Entry point for web tickets; the caller's modifier applies to the content area under the top
 * bar, not to the bar itself.
 */
@Composable
internal fun WebViewTicketScreen(
    ticket: WebViewTicketUi,
    modifier: Modifier = Modifier,
    onTicketClick: () -> Unit,
    close: () -> Unit,
    ticketAction: (String) -> Unit,
) {
    // The top bar hands back a modifier for the content, chained after the caller's one so caller
    // constraints come first.
    de.rendavia.mobility.ticket.ui.elements.OptionalTicketTopBar(ticket.topBar, ticketAction, true) { modifierFromTopBar ->
        val contentModifier = modifier.then(modifierFromTopBar)
        // Box stacks its children in order, so the header, declared after the web view, is drawn
        // on top of it; the Column branch puts the header above and gives it its own height.
        if (ticket.headerAsOverlay) {
            Box(modifier = contentModifier, contentAlignment = Alignment.TopStart) {
                TicketScreenWebView(ticket = ticket, onTicketClick = onTicketClick)
                TicketScreenHeader(variant = ticket.header, close = close)
            }
        } else {
            Column(
                modifier = contentModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TicketScreenHeader(variant = ticket.header, close = close)
                TicketScreenWebView(ticket = ticket, onTicketClick = onTicketClick)
            }
        }
    }
}

@Composable
private fun TicketScreenHeader(
    variant: HeaderVariant,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the Native variant gets the close callback, and it is the one branch that does not
    // receive the modifier.
    when (variant) {
        is HeaderVariant.Two -> TicketHeaderTwoComposable(variant, modifier)
        is HeaderVariant.One -> TicketHeaderOneComposable(variant, modifier)
        is HeaderVariant.Native -> TicketHeaderNativeComposable(variant, close)
    }
}

@Composable
private fun TicketScreenWebView(
    ticket: WebViewTicketUi,
    onTicketClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background image is emitted first so the web content is drawn above it.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Nothing is drawn when the ticket has no background image or asPainter yields null.
        ticket.backgroundImage?.asPainter()?.let { painter ->
            Image(
                painter = painter,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Only exactly one page skips the pager; an empty list also takes the pager branch, which
        // then has zero pages and an empty indicator.
        if (ticket.pageContent.size == 1) {
            TicketWebView(
                html = ticket.pageContent.single(),
                hasBackgroundImage = ticket.backgroundImage != null,
                needsJavaScript = ticket.needsJavaScript,
                onClick = onTicketClick,
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            )
        } else {
            val pagerState = rememberPagerState(pageCount = { ticket.pageContent.size })
            // Pages fill the box and keep clear of the navigation bar; each page gets its own
            // TicketWebView and so its own WebView state.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            ) { page ->
                TicketWebView(
                    html = ticket.pageContent[page],
                    hasBackgroundImage = ticket.backgroundImage != null,
                    needsJavaScript = ticket.needsJavaScript,
                    onClick = onTicketClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Declared after the pager inside the Box, so the dots are drawn over the pages at the
            // bottom centre, padded by 16 dp plus the navigation bar inset.
            HorizontalPagerIndicator(
                pagerState = pagerState,
                pageCount = ticket.pageContent.size,
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .navigationBarsPadding(),
            )
        }
    }
}

/**
 * JavaScript and a raw touch listener are set on purpose below, so the matching lint warnings are
 * suppressed.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
private fun TicketWebView(
    html: String,
    hasBackgroundImage: Boolean,
    needsJavaScript: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The WebView state is built from the HTML string itself, not from a URL.
    val state = rememberWebViewStateWithHTMLData(html)
    // Back presses are not captured, so the back button goes to the host navigation instead of the
    // WebView history.
    WebView(
        state = state,
        modifier = modifier,
        captureBackPresses = false,
        onCreated = { webView ->
            if (hasBackgroundImage) {
                // A transparent background lets the image drawn behind this view show through;
                // without an image the default background stays.
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
            webView.settings.javaScriptEnabled = needsJavaScript
            webView.setOnTouchListenerForClickDetection(onClick)
        },
    )
}

/**
 * Detects taps without blocking the view's own touch handling, since the listener only reports
 * what the detector returns.
 */
private fun View.setOnTouchListenerForClickDetection(onClick: () -> Unit) {
    val gestureDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Called on the finger-up of a tap that stayed within the touch slop; returning
                // false leaves the event unconsumed.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    onClick()
                    return false
                }
            },
        )
    // With long press off, a stationary hold of any length still ends in onSingleTapUp instead of
    // being taken as a long press, so it also counts as a click.
    gestureDetector.setIsLongpressEnabled(false)
    // Every touch goes through the detector first; with the listener's callbacks returning false
    // the result stays false, and the WebView still handles scrolling and links.
    setOnTouchListener { _, motionEvent -> gestureDetector.onTouchEvent(motionEvent) }
}

@Preview
@Composable
fun WebViewTicketScreenPreview() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the fake use cases and the view model are built once per preview composition,
    // not on every recomposition.
    val viewModel =
        remember {
            val securedUseCase =
                object : GetSecuredTicketUseCase {
                    override fun getSecuredEntitlementData(
                        key: TicketSecurityProviderKey,
                        aztecCode: AztecCode.Raw,
                    ): Flow<Resource<ByteArray>> =
                        flow {
                            // Counts emitted payloads so each refresh of the secured data is
                            // visibly different.
                            var count = 0
                            // Uptime is the reference for the 10-second cadence, so wall-clock
                            // changes do not shift it.
                            val start = SystemClock.uptimeMillis()
                            // Loops until the collector cancels; after each result it waits to a
                            // 10-second mark: if 12,300 ms have passed, the delay is 10,000 -
                            // (12,299 % 10,000) + 1 = 7,702 ms, ending at 20,002 ms.
                            while (currentCoroutineContext().isActive) {
                                // A loading state precedes every result, so consumers see each
                                // refresh start.
                                emit(Resource.loading(null))
                                emit(
                                    try {
                                        // Simulates half a second of work before the data is
                                        // ready.
                                        delay(500)
                                        // Wraps the raw Aztec bytes in a text marker that carries
                                        // the iteration number.
                                        Resource.success(
                                            "<secured: iteration=${count++} data=".toByteArray() + aztecCode.byteArray + ">".toByteArray(),
                                        )
                                    } catch (e: CancellationException) {
                                        // Cancellation is rethrown so stopping collection ends the
                                        // flow rather than turning into an error result.
                                        throw e
                                    } catch (t: Throwable) {
                                        // Any other failure becomes an error resource, and the
                                        // loop keeps running.
                                        Resource.error(t, null)
                                    },
                                )
                                // wait until the next 10 second boundary counted from start
                                delay(10_000L - (SystemClock.uptimeMillis() - start - 1) % 10_000L + 1)
                            }
                        }
                }

            // Wires the real view model to fake use cases so the screen runs without a backend.
            TicketViewModel(
                ticketActionUseCase =
                    object : TicketActionUseCase {
                        override suspend fun onTicketAction(
                            context: Context,
                            sourceKey: String,
                            ticketId: String,
                            actionId: String,
                        ) {
                            // Ticket actions only show a short toast with the identifiers they
                            // received.
                            Toast
                                .makeText(
                                    context,
                                    "ticketAction: sourceKey=$sourceKey, ticketId=$ticketId, actionId=$actionId",
                                    Toast.LENGTH_SHORT,
                                ).show()
                        }
                    },
                getTicketUseCase =
                    object : GetTicketUseCase {
                        // Ignores sourceKey and ticketId: every call emits loading and then the
                        // same dummy ticket once.
                        override fun ticketFlow(
                            sourceKey: String,
                            ticketId: String,
                        ): Flow<Resource<DisplayTicket>> =
                            flow {
                                emit(Resource.loading(null))
                                emit(
                                    try {
                                        // The dummy ticket's barcode configuration is replaced by
                                        // an injected raw Aztec code with the Nop security key.
                                        Resource.success(
                                            createDummyWebViewTicket().copy(
                                                barcodeConfiguration = BarcodeConfiguration.Injected(
                                                    aztecCode = AztecCode.Raw("test barcode data testestestestestest".toByteArray()),
                                                    securityProviderKey = TicketSecurityProviderKey.Nop,
                                                ),
                                            ),
                                        )
                                    } catch (e: CancellationException) {
                                        // Rethrown so cancelling the collector is not reported as
                                        // a ticket error.
                                        throw e
                                    } catch (t: Throwable) {
                                        Resource.error(t, null)
                                    },
                                )
                            }
                    },
                nativeTicketPresenter =
                    NativeTicketPresenter(
                        entitlementCodeBitmapGenerator = EntitlementCodeBitmapGenerator(computeContext = Dispatchers.Default),
                        bitmapHelper = BitmapHelper(computeContext = Dispatchers.Default),
                        timeProvider = FakeTimeProvider { Instant.now() },
                        getSecuredTicketUseCase = securedUseCase,
                        computeContext = Dispatchers.Default,
                    ),
                webTicketPresenter =
                    WebTicketPresenter(
                        timeProvider = FakeTimeProvider { Instant.now() },
                        zoneId = ZoneId.of("Europe/Berlin"),
                        getSecuredTicketUseCase = securedUseCase,
                        entitlementCodeBitmapGenerator = EntitlementCodeBitmapGenerator(computeContext = Dispatchers.Default),
                    ),
                handle = SavedStateHandle(emptyMap()),
                computeContext = Dispatchers.Default,
            )
        }
    // A null text keeps the error dialog hidden.
    var alertDialogText by remember { mutableStateOf<String?>(null) }
    // The handled initial event means nothing is reported before the view model emits its first
    // error.
    viewModel.error.collectAsState(initial = Event.handled()).let {
        // Keyed by the event, so each new error event runs this block once.
        LaunchedEffect(it.value) {
            // Proceeds only when getOnce returns true, so an event is shown once even when the
            // effect restarts.
            if (it.value.getOnce()) {
                it.value.takeValue().let {
                    Log.e("WebViewTicketPreview", "error", it)
                    // Storing the full stack trace opens the dialog below.
                    alertDialogText = it.stackTraceToString()
                }
            }
        }
    }
    if (alertDialogText != null) {
        // Dismissing outside the dialog and pressing OK both clear the text, which closes it.
        AlertDialog(
            onDismissRequest = { alertDialogText = null },
            confirmButton = {
                TextButton(onClick = { alertDialogText = null }) {
                    Text("OK")
                }
            },
            text = {
                Text(
                    text = alertDialogText ?: "",
                    modifier =
                        Modifier
                            .verticalScroll(rememberScrollState()),
                )
            },
        )
    }
    // Only WebViewTicketUi values are rendered; until the first one arrives the state is null and
    // the screen draws nothing.
    viewModel.ticket.filterIsInstance<WebViewTicketUi>().collectAsState(null).value?.let { ticket ->
        MaterialTheme(
            colorScheme = lightColorScheme(primary = Color(0xFF3C89EE)),
        ) {
            // A fixed light colour scheme gives the preview a stable look that does not depend on
            // the device theme.
            WebViewTicketScreen(
                ticket = ticket,
                onTicketClick = { Toast.makeText(context, "ticket clicked", Toast.LENGTH_SHORT).show() },
                close = {},
                ticketAction = { scope.launch { viewModel.onTicketAction(context, it) } },
            )
        }
    }
}
