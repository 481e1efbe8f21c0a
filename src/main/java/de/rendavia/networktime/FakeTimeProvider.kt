/*
 * Stands in for a TimeProvider whose state tests control: one MutableStateFlow of SyncState backs
 * trustLevel, syncState and the elapsed-realtime conversion, while instant comes from a lambda
 * that can be replaced. Tests drive it by setting testTrustLevel or calling updateSyncState, and
 * by switching on sync failures, which ensureTrustLevel rethrows while the requested level is not
 * met. startup only counts its calls.
 */
package de.rendavia.networktime

import de.rendavia.networktime.model.TrustLevel

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

public class FakeTimeProvider(
    trustLevel: TrustLevel = TrustLevel.RUNTIME,
    public var instantProvider: () -> Instant = { Instant.ofEpochMilli(2_000_000_000_000) },
) : TimeProvider {
    private val _syncState =
        MutableStateFlow(
            SyncState(
                trustLevel = trustLevel,
                elapsedRealtimeOffset = 0,
                systemClockOffset = 0,
            ),
        )

    public var startupCalls: Int = 0
        private set
    private val syncFailure = MutableStateFlow<Throwable?>(null)

    override fun startup() {
        startupCalls++
    }

    public var testTrustLevel: TrustLevel
        get() = _syncState.value.trustLevel
        set(value) {
            // update copies the current state, so both offsets are kept and only the trust level
            // changes.
            _syncState.update { it.copy(trustLevel = value) }
        }

    public fun setSyncsFailing(throwable: Throwable = TimeSyncException()) {
        syncFailure.value = throwable
    }

    public fun setSyncsSucceeding() {
        syncFailure.value = null
    }

    // The level check runs before the failure check, so a satisfied level returns even while syncs
    // are failing; if neither holds, it suspends until either flow emits again.
    override suspend fun ensureTrustLevel(trustLevel: TrustLevel) {
        // Completes once the requested level is reached; a pending sync failure is rethrown.
        combineTransform(
            _syncState,
            syncFailure,
        ) { state, throwable ->
            when {
                state.trustLevel.satisfies(trustLevel) -> emit(Unit)
                throwable != null -> throw throwable
            }
        }.first()
    }

    override val trustLevel: TrustLevel
        get() = _syncState.value.trustLevel

    override val instant: Instant
        get() = instantProvider.invoke()

    override val syncState: Flow<SyncState>
        get() = _syncState

    // Adds the stored offset in milliseconds: an offset of 1000 and an elapsedRealtime of 500 give
    // epoch millisecond 1500.
    override fun getInstantForElapsedRealtime(elapsedRealtime: Long): Instant =
        Instant.ofEpochMilli(_syncState.value.elapsedRealtimeOffset + elapsedRealtime)

    public fun updateSyncState(syncState: SyncState) {
        _syncState.value = syncState
    }
}
