/*
 * Runs every routine in the set once, each in its own child coroutine under one parent job
 * launched in the given scope; launch returns at once while launchAndJoin suspends until that job
 * finishes, and startupJob holds the job only while it runs.
 */
package de.rendavia.mobility.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainStartupRoutine internal constructor(
    private val scope: CoroutineScope,
    private val routines: Set<StartupRoutine>,
    private val didRun: AtomicBoolean,
    private val startupJob: AtomicReference<Job?>,
) {

    suspend fun launchAndJoin() {
        launchInternal()?.join()
    }

    fun launch() {
        launchInternal()
    }

    @Synchronized
    private fun launchInternal(): Job? {
        // Only the first call launches; later calls return the running job, or null once it has
        // completed.
        if (didRun.compareAndSet(false, true)) {
            val job = scope.launch {
                for (routine in routines) {
                    launch { startRoutine(routine) }
                }
            }
            startupJob.set(job)
            job.invokeOnCompletion {
                startupJob.set(null)
            }
        }
        return startupJob.get()
    }
}
