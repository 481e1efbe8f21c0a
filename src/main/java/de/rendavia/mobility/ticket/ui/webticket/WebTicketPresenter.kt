/*
 * Turns one web-view ticket into a stream of UI models that changes as time passes. A clock-driven
 * loop works out the ticket state (WARN, FUTURE, VALID or INVALID) and its boundaries, then waits
 * on the network-time provider until the next boundary. For each state, `ticketFlow` merges the
 * state's header overrides into the global header, maps it to Compose header elements, injects
 * state CSS into the HTML pages and then swaps in a barcode image. The barcode image can change
 * again when a security window opens or closes. `transformLatest` cancels barcode work for an
 * older state as soon as a newer state arrives.
 */
package de.rendavia.mobility.ticket.ui.webticket

import android.graphics.Bitmap
import android.os.SystemClock

import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AccelerometerImageElement
import de.rendavia.mobility.ticket.api.AnalogClockElement
import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.BarcodeConfiguration
import de.rendavia.mobility.ticket.api.CascadingStyleSheetInjection
import de.rendavia.mobility.ticket.api.ColorElement
import de.rendavia.mobility.ticket.api.CounterElement
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.GradientElement
import de.rendavia.mobility.ticket.api.HeaderConfiguration
import de.rendavia.mobility.ticket.api.ImageElement
import de.rendavia.mobility.ticket.api.SecurityDotsElement
import de.rendavia.mobility.ticket.api.TextElement
import de.rendavia.mobility.ticket.api.TextProperties
import de.rendavia.mobility.ticket.api.TicketHeader
import de.rendavia.mobility.ticket.api.TicketHeaderBackground
import de.rendavia.mobility.ticket.api.TicketHeaderColumn
import de.rendavia.mobility.ticket.api.TicketHeaderElement
import de.rendavia.mobility.ticket.api.TicketHeaderOne
import de.rendavia.mobility.ticket.api.TicketHeaderSlot
import de.rendavia.mobility.ticket.api.TicketHeaderTwo
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.api.WebViewTicket
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator
import de.rendavia.mobility.ticket.ui.common.StateInfo
import de.rendavia.mobility.ticket.ui.common.TicketState
import de.rendavia.mobility.ticket.ui.common.WebViewTicketUi
import de.rendavia.mobility.ticket.ui.common.getCssForState
import de.rendavia.mobility.ticket.ui.common.getHeaderForState
import de.rendavia.mobility.ticket.ui.header.AccelerometerImageUi
import de.rendavia.mobility.ticket.ui.header.AnalogClockUi
import de.rendavia.mobility.ticket.ui.header.AnimatedImageUi
import de.rendavia.mobility.ticket.ui.header.ColorUi
import de.rendavia.mobility.ticket.ui.header.CounterTiming
import de.rendavia.mobility.ticket.ui.header.CounterUi
import de.rendavia.mobility.ticket.ui.header.GradientUi
import de.rendavia.mobility.ticket.ui.header.HeaderBackgroundElement
import de.rendavia.mobility.ticket.ui.header.HeaderElement
import de.rendavia.mobility.ticket.ui.header.HeaderRow
import de.rendavia.mobility.ticket.ui.header.HeaderVariant
import de.rendavia.mobility.ticket.ui.header.SecurityDotsUi
import de.rendavia.mobility.ticket.ui.header.SpacerUi
import de.rendavia.mobility.ticket.ui.header.StaticImageUi
import de.rendavia.mobility.ticket.ui.header.TextPropertiesUi
import de.rendavia.mobility.ticket.ui.header.TextUi
import de.rendavia.mobility.ticket.ui.header.toPaddingValues
import de.rendavia.networktime.TimeProvider
import de.rendavia.networktime.waitUntil

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.util.Base64

import javax.inject.Inject

import timber.log.Timber

import kotlinx.coroutines.flow.*

internal class WebTicketPresenter @Inject constructor(
    private val timeProvider: TimeProvider,
    private val zoneId: ZoneId,
    private val getSecuredTicketUseCase: GetSecuredTicketUseCase,
    private val entitlementCodeBitmapGenerator: EntitlementCodeBitmapGenerator,
) {

    // Output of the state loop, destructured in `ticketFlow`. `stateInfo` holds the state's start
    // and end on the `elapsedRealtime` clock.
    data class WebViewTicketWithState(
        val ticket: WebViewTicket,
        val state: TicketState,
        val stateInfo: StateInfo
    )

    // Only the latest state's pages reach the UI. When the state flow emits, the inner barcode
    // flow for the previous state is cancelled, even if it is still waiting on a security
    // boundary.
    fun ticketFlow(ticket: WebViewTicket): Flow<WebViewTicketUi> {
        return ticket.mapToWebViewTicketState()
            .transformLatest { (ticket, state, stateInfo) ->
                val ticketUi = mapToUiModel(ticket.header.buildStateVersion(state), stateInfo)
                // CSS is replaced first, then the barcode placeholder. Both steps use plain text
                // replacement of `{placeholder}` tokens on the same page strings.
                val htmlPages = ticket.barcodeConfiguration
                    .pagesWithBarcode(ticket.pages.injectCss(state, ticket.css))

                // Suspends for as long as the barcode flow keeps emitting, or until a new state
                // cancels it. Each page list is wrapped with the same header model and
                // ticket-level fields.
                emitAll(
                    htmlPages
                        .map { pages ->
                            WebViewTicketUi(ticketUi, pages, ticket.backgroundImage, ticket.headerAsOverlay, ticket.topBar)
                        }
                )
            }
    }

    // Runs forever, except for a permanently invalid ticket. Each pass reads the time, classifies
    // it, emits once and then suspends until the computed boundary. The WARN window is checked
    // first, so it wins over FUTURE, VALID and INVALID while it lasts.
    private fun WebViewTicket.mapToWebViewTicketState(): Flow<WebViewTicketWithState> = flow {
        while (true) {
            val nowInstant = timeProvider.instant
            // Converts network-time instants onto the monotonic clock as `elapsed = epochMillis -
            // offset`. Example: epoch time 1,000,000 ms with `elapsedRealtime` 5,000 gives an
            // offset of 995,000. An instant at 1,060,000 then maps to 65,000, which is 60 s ahead.
            val offset =
                nowInstant.toEpochMilli() - SystemClock.elapsedRealtime() // Offset between elapsedRealtime and now

            val stateInfo: StateInfo
            val ticketState: TicketState
            var waitUntil: Instant

            val warnStart = timeOfPurchase
            val warnEnd = warnStart.plus(holdOffDuration)
            // The range is half-open, so the instant `warnEnd` itself is no longer WARN. A zero
            // `holdOffDuration` makes the range empty, and WARN never occurs.
            if (nowInstant in warnStart..<warnEnd) {
                ticketState = TicketState.WARN
                stateInfo = StateInfo(warnStart.toElapsedRealtime(offset), warnEnd.toElapsedRealtime(offset))
                timberStateLog(ticketState, warnStart, warnEnd)
                waitUntil = warnEnd
            } else if (nowInstant < validityStart) {
                ticketState = TicketState.FUTURE
                // FUTURE has no lower bound, shown as `Instant.MIN`. The exception is a WARN
                // window that has already ended, in which case FUTURE starts at `warnEnd`.
                val from = getStateStart(nowInstant, Instant.MIN, warnEnd)
                // Stops early at `warnStart` if the WARN window still lies ahead and before
                // `validityStart`.
                val until = getStateEnd(nowInstant, validityStart, warnStart)
                stateInfo = StateInfo(from.toElapsedRealtime(offset), until.toElapsedRealtime(offset))
                timberStateLog(ticketState, from, until)
                waitUntil = until
            } else if (nowInstant < validityEnd) {
                ticketState = TicketState.VALID
                val from = getStateStart(nowInstant, validityStart, warnEnd)
                val until = getStateEnd(nowInstant, validityEnd, warnStart)
                stateInfo = StateInfo(from.toElapsedRealtime(offset), until.toElapsedRealtime(offset))
                timberStateLog(ticketState, from, until)
                waitUntil = until
            } else {
                ticketState = TicketState.INVALID
                val from = getStateStart(nowInstant, validityEnd, warnEnd)
                val until = getStateEnd(nowInstant, Instant.MAX, warnStart)
                stateInfo = StateInfo(from.toElapsedRealtime(offset), until.toElapsedRealtime(offset))
                timberStateLog(ticketState, from, until)
                waitUntil = until

                // The end is `Instant.MAX` only when no WARN window lies ahead. Nothing can change
                // after that, so the flow emits a final time and completes.
                if (until == Instant.MAX) {
                    emit(WebViewTicketWithState(this@mapToWebViewTicketState, ticketState, stateInfo))
                    break; // no update needed, ticket stays invalid
                }
            }
            // After the wait the loop reads the time again. If the wait returns early, the same
            // state is simply recomputed and emitted again.
            emit(WebViewTicketWithState(this@mapToWebViewTicketState, ticketState, stateInfo))
            timeProvider.waitUntil(waitUntil);
        }
    }

    // `Embedded` pages already contain their barcode and pass through once. `Injected` pages get a
    // rendered Aztec image whenever the security window is active.
    private fun BarcodeConfiguration.pagesWithBarcode(htmlPages: List<String>): Flow<List<String>> = when (this) {
        BarcodeConfiguration.Embedded -> flowOf(htmlPages)
        is BarcodeConfiguration.Injected -> {
            // Either bound may be null. A null start counts as already started, and a null end
            // means the window never closes.
            val start = securityProviderUsageRestriction.securityStart
            val end = securityProviderUsageRestriction.securityEnd
            // Emits whether the secured code should be shown. Example: now 9:00, start 9:30, end
            // 10:00 gives false, waits, then true, waits, then false.
            flow {
                start?.also { securityStart ->
                    val nowInstant = timeProvider.instant
                    if (nowInstant < securityStart) {
                        emit(false)
                        timeProvider.waitUntil(securityStart)
                    }
                }
                when {
                    end == null -> emit(true)
                    // This read of the time comes after any wait for the start, so it reflects the
                    // moment the window opened.
                    timeProvider.instant >= end -> emit(false)
                    else -> {
                        emit(true)
                        timeProvider.waitUntil(end)
                        emit(false)
                    }
                }
            }.transformLatest {
                if (it) {
                    emitAll(securedAztec(aztecCode, securityProviderKey, fallbackAllowed).map { securedAztecCode ->
                        htmlPages.injectAztec(placeHolder, securedAztecCode.createBase64AztecRender())
                    })
                } else {
                    // Outside the window the pages keep their raw placeholder, or they receive the
                    // unsecured raw Aztec bytes when `injectUnsecuredOtherwise` is set.
                    if (!securityProviderUsageRestriction.injectUnsecuredOtherwise) {
                        emit(htmlPages)
                    } else {
                        emit(
                            htmlPages.injectAztec(
                                placeHolder,
                                aztecCode.byteArray.createBase64AztecRender()
                            )
                        )
                    }
                }
            }
        }
    }

    // Emits secured bytes for each `Success`. An `Error` either rethrows, which ends the whole
    // ticket flow, or falls back to the raw code when `fallbackAllowed` is set. `Loading` emits
    // nothing, because the branch value is discarded.
    private fun securedAztec(
        aztecCode: AztecCode.Raw,
        securityProviderKey: TicketSecurityProviderKey,
        fallbackAllowed: Boolean
    ): Flow<ByteArray> {
        return getSecuredTicketUseCase.getSecuredEntitlementData(
            securityProviderKey,
            aztecCode
        ).transform { securedAztecCode ->
            when (securedAztecCode) {
                is Resource.Success -> emit(securedAztecCode.value)
                is Resource.Error -> {
                    if (!fallbackAllowed) {
                        throw securedAztecCode.throwable
                    } else {
                        emit(aztecCode.byteArray)
                    }
                }

                is Resource.Loading -> securedAztecCode.value
            }
        }
    }

    // A state that resumes after a WARN window starts at `warnEnd` rather than at its usual start.
    // Example: validity from 10:00, WARN until 10:05, now 10:10 gives a VALID start of 10:05.
    private fun getStateStart(now: Instant, usualStart: Instant, warnTimeEnd: Instant): Instant {
        return if (warnTimeEnd <= now && warnTimeEnd > usualStart) {
            warnTimeEnd
        } else {
            usualStart
        }
    }

    // A state is cut short at a WARN window that lies ahead and begins before the usual end.
    // Example: now 9:00, validity from 10:00, WARN from 9:30 gives a FUTURE end of 9:30.
    private fun getStateEnd(now: Instant, usualEnd: Instant, warnTimeStart: Instant): Instant {
        return if (now < warnTimeStart && warnTimeStart < usualEnd) {
            warnTimeStart
        } else {
            usualEnd
        }
    }

    // `Instant.MIN` and `Instant.MAX` become the `Long` extremes, which counters read as unbounded
    // state edges.
    private fun Instant.toElapsedRealtime(offset: Long): Long {
        return when (this) {
            Instant.MIN -> Long.MIN_VALUE
            Instant.MAX -> Long.MAX_VALUE
            else -> {
                try {
                    // Can throw `ArithmeticException`, a `RuntimeException`, for instants whose
                    // epoch milliseconds do not fit in a `Long`. The catch below clamps such
                    // instants to the matching extreme.
                    this.minusMillis(offset).toEpochMilli()
                } catch (ex: RuntimeException) {
                    // If instant is far enough from now, it may overflow, because toEpochMillis has range of Long.
                    // This can also act as a sanity check in time units, which count from 1970 (EPOCH) as start:
                    if (this > Instant.EPOCH) {
                        Long.MAX_VALUE
                    } else {
                        Long.MIN_VALUE
                    }
                }
            }
        }
    }

    // Builds one CSS block, global rules first and then the state's rules, each followed by a
    // newline. That block replaces every `{placeholder}` occurrence in each page.
    private fun List<String>.injectCss(
        state: TicketState,
        cascadingStyleSheets: CascadingStyleSheetInjection
    ): List<String> {
        val cssForState = getCssForState(cascadingStyleSheets, state)
        // With no CSS at all the pages are returned unchanged, and the placeholder text stays in
        // them.
        if (cascadingStyleSheets.global == null && cssForState == null) return this
        return with(StringBuilder()) {
            cascadingStyleSheets.global?.also { css ->
                append(css).appendLine()
            }
            cssForState?.also { css ->
                append(css).appendLine()
            }

            toString()
        }.let { cssString ->
            map { page ->
                page.replace("{${cascadingStyleSheets.placeHolder}}", cssString)
            }
        }
    }

    // Replaces every occurrence of `{placeholder}` in each page with the Base64 image string.
    private fun List<String>.injectAztec(placeHolder: String, aztecCode: String): List<String> {
        return map { page ->
            page.replace("{$placeHolder}", aztecCode)
        }
    }

    // The result is bare Base64 of a PNG, with no data-URI prefix. Empty input throws, which ends
    // the barcode flow.
    private suspend fun ByteArray.createBase64AztecRender(): String {
        return if (isEmpty()) {
            throw IllegalArgumentException("Barcode data was empty!")
        } else {
            // Suspends while the bitmap is generated from the code bytes.
            val bitmap = entitlementCodeBitmapGenerator.generateBitmap(this)
            ByteArrayOutputStream().run {
                // PNG is lossless, so the quality value of 100 has no effect on the image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)

                Base64.getEncoder().encodeToString(toByteArray())
            }
        }
    }

    // Header variant One merges slot by slot over the global header. All fields that are not
    // slots, such as the background, stay those of the global header. Variant Two swaps in the
    // state header as a whole, or falls back to the global header.
    private fun HeaderConfiguration.buildStateVersion(state: TicketState): TicketHeader {
        return when (this) {
            is HeaderConfiguration.One -> {
                val global = global
                // If there is no override for this state, the global header is used as it stands.
                val stateVersion = getHeaderForState(this, state) ?: return global
                global.copy(
                    left = global.left mergeWith stateVersion.left,
                    top = global.top mergeWith stateVersion.top,
                    right = global.right mergeWith stateVersion.right,
                    bottom = global.bottom mergeWith stateVersion.bottom
                )
            }

            is HeaderConfiguration.Two -> {
                getHeaderForState(this, state) ?: this.global
            }
        }
    }

    // An `Inherit` override keeps the base slot, an `Empty` override clears it whatever the base
    // holds, and an element replaces it.
    private infix fun TicketHeaderSlot.mergeWith(override: TicketHeaderSlot): TicketHeaderSlot {
        return when (override) {
            TicketHeaderSlot.Inherit -> this
            TicketHeaderSlot.Empty -> TicketHeaderSlot.Empty
            is TicketHeaderElement -> override
        }
    }

    // A slot maps to null when it is `Inherit` or `Empty`. Any `TicketHeader` type other than the
    // two shown variants is rejected with an exception.
    private fun mapToUiModel(header: TicketHeader, stateInfo: StateInfo): HeaderVariant {
        return when (header) {
            is TicketHeaderOne -> HeaderVariant.One(
                left = header.left.unwrap()?.toUiElement(stateInfo),
                top = header.top.unwrap()?.toUiElement(stateInfo),
                right = header.right.unwrap()?.toUiElement(stateInfo),
                bottom = header.bottom.unwrap()?.toUiElement(stateInfo),
                background = header.background?.toUiBackgroundElement()
            )

            is TicketHeaderTwo -> HeaderVariant.Two(
                rows = header.rows.map { row ->
                    HeaderRow(
                        height = row.height.dp,
                        elements = row.elements.map { column -> column.toUiElement(stateInfo) },
                        background = row.background?.toUiBackgroundElement()
                    )
                },
                background = header.background?.toUiBackgroundElement()
            )

            else -> throw IllegalArgumentException("Unknown header implementation")
        }
    }

    // After merging, `Inherit` can only remain when the global header itself left the slot as
    // `Inherit`. It is rendered like `Empty`.
    private fun TicketHeaderSlot.unwrap(): TicketHeaderElement? = when (this) {
        TicketHeaderSlot.Inherit -> null
        TicketHeaderSlot.Empty -> null
        is TicketHeaderElement -> this
    }

    // Columns of a variant Two row carry their own weight and padding, and a spacer keeps only its
    // weight.
    private fun TicketHeaderColumn.toUiElement(stateInfo: StateInfo): HeaderElement = when (this) {
        is TicketHeaderColumn.Element -> element.toUiElement(
            stateInfo = stateInfo,
            rowWeight = rowWeight,
            padding = padding.toPaddingValues()
        )

        is TicketHeaderColumn.Spacer -> SpacerUi(rowWeight = rowWeight)
    }

    // Slots of header variant One use the default weight of 1 and no padding.
    private fun TicketHeaderElement.toUiElement(
        stateInfo: StateInfo,
        rowWeight: Int = 1,
        padding: PaddingValues = PaddingValues()
    ): HeaderElement = when (this) {
        is AnalogClockElement -> AnalogClockUi(
            faceColor = Color(color),
            timeProvider = timeProvider,
            zoneId = zoneId,
            rowWeight = rowWeight,
            padding = padding
        )

        is AnimatedImageElement -> AnimatedImageUi(
            image = image,
            animationType = animationType,
            repeatMode = when (repeatMode) {
                AnimatedImageElement.RepeatMode.RESTART -> RepeatMode.Restart
                AnimatedImageElement.RepeatMode.REVERSE -> RepeatMode.Reverse
            },
            rowWeight = rowWeight,
            padding = padding,
        )

        is ColorElement -> ColorUi(
            color = Color(color),
            rowWeight = rowWeight,
            padding = padding
        )

        is CounterElement -> {
            // Make sure that formats are sorted
            val ascendingFormatList = formats.sortedBy { it.minimumDuration }
            // Both counters are anchored to the state's own edges on the `elapsedRealtime` clock.
            // These edges can be the `Long` extremes when the state is unbounded.
            val timing: CounterTiming = when (direction) {
                // An up counter measures from the start of the current state.
                CounterElement.Direction.UP -> {
                    CounterTiming.Up(
                        startElapsedRealtime = stateInfo.elapsedRealtimeStateStart,
                    )
                }

                // A down counter measures toward the end of the current state, such as the next
                // WARN start or the end of validity.
                CounterElement.Direction.DOWN -> {
                    CounterTiming.Down(
                        endElapsedRealtime = stateInfo.elapsedRealtimeStateEnd,
                    )
                }
            }
            // The formats are sorted in ascending order of `minimumDuration` before they are
            // handed to `CounterUi`.
            CounterUi(
                sortedFormats = ascendingFormatList,
                counterTiming = timing,
                textProperties = textProperties.toTextPropertiesUi(),
                rowWeight = rowWeight,
                padding = padding,
            )
        }

        is GradientElement -> GradientUi(
            colors = colors.map { Color(it) },
            direction = direction,
            rowWeight = rowWeight,
            padding = padding
        )

        is AccelerometerImageElement -> AccelerometerImageUi(
            image = image,
            rowWeight = rowWeight,
            padding = padding
        )

        is ImageElement -> StaticImageUi(
            image = image,
            rowWeight = rowWeight,
            padding = padding,
        )

        is TextElement -> TextUi(
            text = text.toString(),
            textProperties = textProperties.toTextPropertiesUi(),
            rowWeight = rowWeight,
            padding = padding
        )

        is SecurityDotsElement -> SecurityDotsUi(
            dotCount = dotCount,
            colorDefault = Color(colorDefault),
            colorActive = Color(colorActive),
            diameterDefault = diameterDefault.dp,
            diameterActive = diameterActive.dp,
            centerDistance = centerDistance.dp,
            shiftDuration = shiftDuration,
            reversed = reversed,
            rowWeight = rowWeight,
            padding = padding
        )
    }

    // Converts ARGB colour values to Compose colours and the size to `sp`. The three alignments
    // map one to one.
    private fun TextProperties.toTextPropertiesUi(): TextPropertiesUi {
        return TextPropertiesUi(
            color = Color(color),
            size = size.sp,
            bold = bold,
            italic = italic,
            alignment = when (alignment) {
                TextProperties.Alignment.LEFT -> TextAlign.Left
                TextProperties.Alignment.CENTER -> TextAlign.Center
                TextProperties.Alignment.RIGHT -> TextAlign.Right
            },
            fading = fading,
            border = border
        )
    }

    // Backgrounds can only be a colour or a gradient, and they use the default weight and padding.
    private fun TicketHeaderBackground.toUiBackgroundElement(): HeaderBackgroundElement = when (this) {
        is ColorElement -> ColorUi(color = Color(color))
        is GradientElement -> GradientUi(colors = colors.map { Color(it) }, direction = direction)
    }

    // Records each computed state and its interval as a debug log entry.
    private fun timberStateLog(state: TicketState, from: Instant, until: Instant) {
        Timber.d("In ticket state %s from %s until %s", state, from, until)
    }

}
