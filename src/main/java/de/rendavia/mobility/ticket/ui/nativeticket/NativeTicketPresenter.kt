/*
 * Builds the live screen model for a natively rendered ticket by combining five flows into one
 * NativeTicketUi. Each flow derives one part from the Ticket and the clock of timeProvider:
 * validity state, header, entitlement code, animated logo and security image. The time-driven
 * flows emit a first state, suspend with waitUntil until a deadline, and then emit the follow-up
 * state. The combined flow runs on the injected compute context, so bitmap decoding and generation
 * run there and not on the collector's context.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import android.graphics.Bitmap
import de.rendavia.mobility.core.coroutines.ComputeContext
import de.rendavia.mobility.core.ui.BitmapHelper
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.core.utils.mapDistinctValuesLatest
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.Ticket
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.ui.common.AnimatedLogoState
import de.rendavia.mobility.ticket.ui.common.EntitlementCode
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator
import de.rendavia.mobility.ticket.ui.common.NativeTicketUi
import de.rendavia.mobility.ticket.ui.common.TicketState
import de.rendavia.mobility.ticket.ui.header.HeaderVariant
import de.rendavia.networktime.TimeProvider
import de.rendavia.networktime.tickerFlow
import de.rendavia.networktime.waitUntil
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * Stateless apart from its injected collaborators, so one instance can build flows for any number
 * of tickets.
 */
internal class NativeTicketPresenter @Inject constructor(
    private val entitlementCodeBitmapGenerator: EntitlementCodeBitmapGenerator,
    private val bitmapHelper: BitmapHelper,
    private val timeProvider: TimeProvider,
    private val getSecuredTicketUseCase: GetSecuredTicketUseCase,
    @ComputeContext private val computeContext: CoroutineContext,
) {

    /**
     * combine emits only after all five flows have emitted once, then again whenever any of them
     * changes. Because entitlementCodeFlow drops loading results, no UI is emitted until there is
     * a countdown or a first non-loading code.
     */
    fun ticketFlow(ticket: Ticket): Flow<NativeTicketUi> {
        val ticketState = ticketStateFlow(ticket)
        val headerState = headerStateFlow(ticket)
        val entitlementCode = entitlementCodeFlow(ticket)
        val animatedLogo = animatedLogoFlow(ticket)
        val securityBitmap = securityBitmapFlow(ticket)
        return combine(
            ticketState,
            headerState,
            entitlementCode,
            animatedLogo,
            securityBitmap,
        ) { state, header, code, logo, bitmap ->
            NativeTicketUi(
                ticket,
                state,
                header,
                // an expired ticket no longer shows its entitlement code
                if (state == TicketState.INVALID) EntitlementCode.None else code,
                logo,
                bitmap,
            )
        }.flowOn(computeContext)
    }

    /**
     * A ticket whose validityEnd is at or before the current instant emits only INVALID; otherwise
     * VALID is followed by INVALID once the end is reached.
     */
    private fun ticketStateFlow(ticket: Ticket): Flow<TicketState> = flow {
        if (ticket.validityEnd > timeProvider.instant) {
            emit(TicketState.VALID)
            timeProvider.waitUntil(ticket.validityEnd)
        }
        emit(TicketState.INVALID)
    }

    private fun entitlementCodeFlow(ticket: Ticket): Flow<EntitlementCode> = flow {
        val aztecCode = ticket.aztecCode
        if (ticket.isBarcodeVisibilityTimed) {
            // Null when the ticket has no purchase time, in which case the code is shown at once.
            // Example: purchase at 10:00:00 with a 30 s hold-off gives a deadline of 10:00:30.
            val depotTimer = ticket.timeOfPurchase?.plus(ticket.holdOffDuration)
            if (depotTimer != null && timeProvider.instant.isBefore(depotTimer)) {
                // The java.time Duration is converted in two parts so sub-second precision
                // survives, e.g. 30.5 s becomes 30 s plus 500000000 ns.
                emit(
                    EntitlementCode.Countdown(
                        countDownEnd = depotTimer,
                        countDownDuration =
                            ticket.holdOffDuration.seconds.toDuration(DurationUnit.SECONDS) +
                                ticket.holdOffDuration.nano.toDuration(DurationUnit.NANOSECONDS),
                    ),
                )
                // Suspending here means the code source below is not collected until the countdown
                // has ended.
                timeProvider.waitUntil(depotTimer)
            }
        }

        emitAll(
            when (aztecCode) {
                is AztecCode.Raw ->
                    rawAztecFlow(
                        ticket.securityProviderKey,
                        aztecCode,
                    )
                is AztecCode.Image -> imageAztecFlow(aztecCode)
            }.mapNotNull {
                // Loading results are dropped so the screen keeps what it showed before; failures
                // still pass through as Actual with their throwable and a possibly null bitmap.
                if (it.isLoading) {
                    null
                } else {
                    EntitlementCode.Actual(
                        bitmap = it.value,
                        throwable = it.throwable,
                    )
                }
            },
        )
    }

    private fun rawAztecFlow(
        key: TicketSecurityProviderKey,
        aztecCode: AztecCode.Raw,
    ): Flow<Resource<Bitmap?>> {
        // Arrays compare by identity by default, so contentEquals is passed to treat payloads with
        // the same bytes as equal.
        return getSecuredTicketUseCase.getSecuredEntitlementData(key, aztecCode)
            .mapDistinctValuesLatest(
                compare = { a, b -> a.contentEquals(b) },
                keepValueWhileLoading = true,
            ) {
                // Null entitlement data yields a null bitmap without calling the generator.
                if (it == null) {
                    null
                } else {
                    entitlementCodeBitmapGenerator.generateBitmap(it)
                }
            }
    }

    /**
     * The image is decoded eagerly in this suspend call, before the returned flow is collected,
     * and is always wrapped as a success.
     */
    private suspend fun imageAztecFlow(aztecCode: AztecCode.Image): Flow<Resource<Bitmap?>> {
        val bytes = aztecCode.byteArray
        val bitmap = bitmapHelper.createBitmap(bytes)
        return flowOf(Resource.success(bitmap))
    }

    private fun headerStateFlow(ticket: Ticket): Flow<HeaderVariant.Native> {
        val timeOfPurchase = ticket.timeOfPurchase
        return if (timeOfPurchase == null) {
            flowOf(HeaderVariant.Native.None)
        } else {
            // Only the whole seconds of the hold-off are passed on; any fractional part is
            // dropped.
            securityStateFlow(timeOfPurchase, ticket.holdOffDuration.seconds)
        }
    }

    private fun securityBitmapFlow(ticket: Ticket): Flow<Bitmap?> = flow {
        // Emits exactly once: null when the ticket has no security image.
        emit(ticket.securityImage?.byteArray?.let { bitmapHelper.createBitmap(it) })
    }

    private fun animatedLogoFlow(ticket: Ticket): Flow<AnimatedLogoState> = flow {
        val logoRes: Int? = ticket.animatedLogo
        // Null when there is no purchase time, which selects the None state below.
        val instant = if (ticket.timeOfPurchase != null) {
            ticket.timeOfPurchase?.plus(ticket.holdOffDuration)
        } else {
            null
        }

        if (logoRes == null || instant == null) {
            emit(AnimatedLogoState.None)
        } else {
            // The logo animates only while the hold-off is still running; at or after its end it
            // is emitted as static straight away.
            if (timeProvider.instant.isBefore(instant)) {
                emit(AnimatedLogoState.Logo(logoRes, runAnimation = true))
                timeProvider.waitUntil(instant)
            }
            emit(AnimatedLogoState.Logo(logoRes, runAnimation = false))
        }
    }

    private fun securityStateFlow(
        purchaseTime: Instant,
        preemptiveDurationSeconds: Long,
    ): Flow<HeaderVariant.Native> {
        // Each tick value is compared with the hold-off seconds. Example: with a hold-off of 30, a
        // value of 29 gives TimerSeconds(29) and a value of 30 switches to WalkingDot.
        return timeProvider.tickerFlow(
            reference = purchaseTime,
            duration = Duration.ofSeconds(1),
        ).map { updateTimeOfPurchaseSeconds ->
            if (updateTimeOfPurchaseSeconds < preemptiveDurationSeconds) {
                HeaderVariant.Native.TimerSeconds(
                    seconds = updateTimeOfPurchaseSeconds.toInt(),
                )
            } else {
                // The walking dot is keyed to the purchase time in epoch milliseconds, so every
                // later tick yields an equal value.
                HeaderVariant.Native.WalkingDot(purchaseTime.toEpochMilli())
            }
        }
    }
}
