package de.rendavia.networktime

import de.rendavia.networktime.model.TrustLevel
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate

/**
 * Suspends until [instant] is reached.
 *
 * Poll interval is at most 10 or 30 seconds, depending on the trust level.
 *
 * Will restart when the [SyncState] changes.
 */
public suspend fun TimeProvider.waitUntil(instant: Instant) {
    try {
        syncState
            .collectLatest { syncState ->
                while (true) {
                    val now = this.instant

                    // return when reached
                    val duration = Duration.between(now, instant)
                    // Throwing is the only way out of collectLatest here, which would otherwise
                    // keep collecting syncState; the catch below turns it into a normal return.
                    if (duration.isNegative || duration.isZero) throw TimeReached()

                    // wait, then check again
                    delayForTrustLevel(syncState, duration.toMillis())
                }
            }
    } catch (reached: TimeReached) {
        return
    }
}

@Deprecated(
    message = "use non-suspend version",
    replaceWith = ReplaceWith("watchApproximate(duration)"),
)
public suspend fun TimeProvider.watchTime(duration: Duration): Flow<Instant> =
    watchApproximate(duration)

/**
 * Emits instants approximately every [duration].
 *
 * First instant is emitted immediately when this method is called.
 *
 * Accuracy of [Instant] is dependent on drift since last fetch.
 */
public fun TimeProvider.watchApproximate(duration: Duration): Flow<Instant> = channelFlow {
    val durationMillis = duration.toMillis()
    var lastInstant = this@watchApproximate.instant
    send(lastInstant)
    this@watchApproximate.syncState
        .collectLatest { syncState ->
            while (true) {
                val now = this@watchApproximate.instant

                val diff = lastInstant.until(now, ChronoUnit.MILLIS)
                // abs also emits when the clock jumps back by at least one duration. With a 1000
                // ms duration, 400 ms since the last emit means a 600 ms wait.
                val waitTime = if (abs(diff) >= durationMillis) {
                    send(now)
                    lastInstant = now
                    durationMillis
                } else {
                    durationMillis - diff
                }

                delayForTrustLevel(syncState, waitTime)
            }
        }
}.conflate()

@Deprecated(
    message = "use non-suspend version",
    replaceWith = ReplaceWith("tickerFlow(reference, duration)"),
)
public suspend fun TimeProvider.ticker(reference: Instant, duration: Duration): Flow<Long> =
    tickerFlow(reference, duration)

/**
 * Returns a flow of ticks since [reference] in time frames of [duration].
 *
 * First tick is emitted immediately when this method is called.
 *
 * Accuracy of [Instant] is dependent on drift since last fetch.
 */
public fun TimeProvider.tickerFlow(reference: Instant, duration: Duration): Flow<Long> = channelFlow {
    val durationMillis = duration.toMillis()
    // This sentinel ensures the first computed tick is sent.
    var lastValue = Long.MIN_VALUE
    this@tickerFlow.syncState
        .collectLatest { syncState ->
            while (true) {
                // get current interval, rounded down
                val now = this@tickerFlow.instant
                val timeSinceReference = reference.until(now, ChronoUnit.MILLIS)
                // floorDiv rounds toward negative infinity, so instants before reference give
                // negative ticks. With 1000 ms frames, -1500 ms is tick -2 with remainder 500, so
                // the next check is 500 ms later. A zero duration throws ArithmeticException here.
                val interval = Math.floorDiv(timeSinceReference, durationMillis)
                val remainder = timeSinceReference - (interval * durationMillis)

                // emit
                if (lastValue != interval) {
                    send(interval)
                    lastValue = interval
                }

                // wait, then repeat
                delayForTrustLevel(syncState, durationMillis - remainder)
            }
        }
}.conflate()

private suspend fun delayForTrustLevel(syncState: SyncState, millis: Long) {
    when {
        // Below SAME_BOOT_SOFT the wait is capped at 10 s, otherwise at 30 s, so instant is read
        // again even without a new sync state.
        syncState.trustLevel < TrustLevel.SAME_BOOT_SOFT -> {
            delay(millis.coerceAtMost(10_000))
        }
        else -> {
            delay(millis.coerceAtMost(30_000))
        }
    }
}
