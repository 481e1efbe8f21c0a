/*
 * Maintains a corrected clock whose trust level rises as references arrive: a persisted NTP
 * reference is read once and graded by the checker, and live NTP queries produce RUNTIME
 * references that are also persisted. The current level and both offsets live in one state flow,
 * which every time query reads. Startup runs the load and then one sync in the background, while
 * ensureTrustLevel runs the same steps on demand and lets sync failures propagate. Loading and
 * syncing share one mutex, so they never interleave.
 */
package de.rendavia.networktime

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import de.rendavia.networktime.device.BootCountProvider
import de.rendavia.networktime.device.BootIdProvider
import de.rendavia.networktime.device.DeviceTimeProvider
import de.rendavia.networktime.model.TimeReference
import de.rendavia.networktime.model.TrustLevel
import de.rendavia.networktime.ntp.NtpClient
import de.rendavia.networktime.ntp.NtpSyncException
import de.rendavia.networktime.persistence.TimeReferenceChecker
import de.rendavia.networktime.persistence.TimeReferenceEntity
import de.rendavia.networktime.persistence.TimeReferenceSerializer
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps a trusted time from NTP servers ("host" or "host:port", asked in order). The last
 * reference is persisted, so after a restart of the app it is used again as far as
 * [TimeReferenceChecker] still trusts it.
 */
public class NetworkTimeProvider(
    context: Context,
    private val ntpServers: List<String>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val deviceTimeProvider: DeviceTimeProvider = DeviceTimeProvider(),
    private val bootCountProvider: BootCountProvider = BootCountProvider(context),
    private val bootIdProvider: BootIdProvider = BootIdProvider(),
) : TimeProvider {

    /**
     * DataStore allows only one active instance per file in a process, so only one provider per
     * process should use this file; the store runs on the provider's scope.
     */
    private val dataStore: DataStore<TimeReferenceEntity> = DataStoreFactory.create(
        serializer = TimeReferenceSerializer,
        scope = scope,
        produceFile = { File(context.filesDir, "networktime/time_reference.pb") },
    )
    private val checker = TimeReferenceChecker(deviceTimeProvider, bootCountProvider, bootIdProvider)
    private val ntpClient = NtpClient(deviceTimeProvider)
    /**
     * Starts at SYSTEM_TIME with zero offsets, so instant equals the device clock until a
     * reference is loaded or synced.
     */
    private val state = MutableStateFlow(SyncState(TrustLevel.SYSTEM_TIME, 0, 0))
    private val started = AtomicBoolean(false)
    private val mutex = Mutex()
    /**
     * Guarded by mutex and set before the read, so the stored reference is consulted at most once
     * per provider.
     */
    private var persistedLoaded = false

    override fun startup() {
        // Only the first call launches; a failed first sync is swallowed here, and callers that
        // need a level use ensureTrustLevel, which rethrows.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            loadPersistedReference()
            runCatching { sync() }
        }
    }

    override suspend fun ensureTrustLevel(trustLevel: TrustLevel) {
        // Cheapest step first: persisted data is tried before the network, and sync throws
        // TimeSyncException if every server fails.
        if (this.trustLevel.satisfies(trustLevel)) return
        loadPersistedReference()
        if (this.trustLevel.satisfies(trustLevel)) return
        sync()
    }

    override val trustLevel: TrustLevel
        get() = state.value.trustLevel

    override val instant: Instant
        get() = getInstantForElapsedRealtime(deviceTimeProvider.elapsedRealtime)

    override val syncState: Flow<SyncState>
        get() = state

    override fun getInstantForElapsedRealtime(elapsedRealtime: Long): Instant {
        val current = state.value
        // Below SAME_BOOT_SOFT the elapsed-realtime offset is from another boot, so the system
        // clock (with the stored offset, if any) has to carry the time.
        return if (current.trustLevel.satisfies(TrustLevel.SAME_BOOT_SOFT)) {
            // Example: offset 1_700_000_000_000 and elapsedRealtime 5_000 give the instant at
            // epoch millis 1_700_000_005_000.
            Instant.ofEpochMilli(elapsedRealtime + current.elapsedRealtimeOffset)
        } else {
            // Moves the current system time back by how long ago elapsedRealtime was: system
            // 10_000, current elapsed 5_000 and requested 4_000 give 9_000, then the stored system
            // offset (zero at SYSTEM_TIME) is added.
            val systemTime = deviceTimeProvider.systemTime - (deviceTimeProvider.elapsedRealtime - elapsedRealtime)
            Instant.ofEpochMilli(systemTime + current.systemClockOffset)
        }
    }

    private suspend fun loadPersistedReference() = mutex.withLock {
        if (persistedLoaded) return@withLock
        persistedLoaded = true
        val entity = dataStore.data.first()
        // A zero network timestamp is taken to mean nothing has been stored yet.
        if (entity.networkTimestamp == 0L) return@withLock
        val check = checker.checkReference(entity)
        val systemTimestamp = check.correctedSystemTimestamp ?: entity.systemTimestamp
        // A corrected system timestamp is written back, so the next load starts from it.
        if (check.correctedSystemTimestamp != null) {
            dataStore.updateData { it.toBuilder().setSystemTimestamp(systemTimestamp).build() }
        }
        val reference = TimeReference(entity.networkTimestamp, systemTimestamp, entity.elapsedRealtime, check.trustLevel)
        // A sync that finished first is never replaced by an older reference.
        if (!trustLevel.satisfies(check.trustLevel)) {
            state.value = reference.toSyncState()
        }
    }

    private suspend fun sync() = mutex.withLock {
        val failures = mutableListOf<Pair<String, Throwable>>()
        // Servers are tried in list order and the first valid answer wins; each failure is kept
        // with its server for the thrown exception, and an empty list throws at once with no
        // failures.
        for (server in ntpServers) {
            val response = try {
                withContext(Dispatchers.IO) { ntpClient.request(server) }
            } catch (e: Exception) {
                failures += server to e
                continue
            }
            val reference = TimeReference(
                networkTimestamp = response.calculateNetworkTime(),
                systemTimestamp = response.responseTime,
                elapsedRealtime = response.responseElapsedRealtime,
                trustLevel = TrustLevel.RUNTIME,
            )
            // State is published before persisting, so readers get the new time while the write is
            // pending, and also if it fails.
            state.value = reference.toSyncState()
            persist(reference)
            return@withLock
        }
        throw TimeSyncException(NtpSyncException(failures))
    }

    private suspend fun persist(reference: TimeReference) {
        // Stored with the reference for the checker, which is built with the same boot providers;
        // the has-flags, not the values, record whether each was known.
        val bootCount = bootCountProvider.currentBootCount
        val bootId = bootIdProvider.currentBootId
        dataStore.updateData {
            TimeReferenceEntity.newBuilder()
                .setNetworkTimestamp(reference.networkTimestamp)
                .setSystemTimestamp(reference.systemTimestamp)
                .setElapsedRealtime(reference.elapsedRealtime)
                .setHasBootCount(bootCount != null)
                .setBootCount(bootCount ?: 0)
                .setHasBootId(bootId != null)
                .setBootId(bootId.orEmpty())
                .build()
        }
    }

    private fun TimeReference.toSyncState(): SyncState = when (trustLevel) {
        // SYSTEM_TIME carries no usable reference, so both offsets are zeroed and instants fall
        // back to the plain system clock.
        TrustLevel.SYSTEM_TIME -> SyncState(trustLevel, 0, 0)
        else -> SyncState(trustLevel, elapsedRealtimeOffset, systemTimeOffset)
    }
}
