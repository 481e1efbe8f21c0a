package de.rendavia.mobility.core

/**
 * Work that runs once at the app's start, see [MainStartupRoutine].
 */
fun interface StartupRoutine {
    suspend fun start()
}

internal suspend fun startRoutine(routine: StartupRoutine) = routine.start()
