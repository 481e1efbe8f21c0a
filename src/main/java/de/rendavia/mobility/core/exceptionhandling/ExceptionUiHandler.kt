package de.rendavia.mobility.core.exceptionhandling

/**
 * Maps a throwable to what the UI shows for it. The registered handlers are asked in descending
 * [order]; the first non-null [handle] result is used.
 */
interface ExceptionUiHandler {
    suspend fun handle(throwable: Throwable): HandleResult?

    fun order(): Int

    /** Whether the throwable is to be shown at once instead of waiting for the screen. */
    fun shouldHandleImmediately(throwable: Throwable): Boolean = false
}
