package de.rendavia.networktime

import de.rendavia.networktime.model.TrustLevel
import java.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * A clock that is kept trustworthy against a time reference, with the level of trust it has now.
 */
public interface TimeProvider {

    /** Starts loading the persisted reference and the first sync; further calls do nothing. */
    public fun startup()

    /**
     * Suspends until the clock has at least [trustLevel]; throws [TimeSyncException] when no time
     * reference can be had to reach it.
     */
    public suspend fun ensureTrustLevel(trustLevel: TrustLevel)

    public val trustLevel: TrustLevel

    public val instant: Instant

    public val syncState: Flow<SyncState>

    /** The trusted instant at which SystemClock.elapsedRealtime() was [elapsedRealtime]. */
    public fun getInstantForElapsedRealtime(elapsedRealtime: Long): Instant
}
