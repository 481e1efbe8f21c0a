/*
 * Snapshot of sync results: a trust level plus offsets for elapsed realtime and the system clock.
 */
package de.rendavia.networktime

import de.rendavia.networktime.model.TrustLevel

public data class SyncState(
    val trustLevel: TrustLevel,
    val elapsedRealtimeOffset: Long,
    val systemClockOffset: Long,
)
