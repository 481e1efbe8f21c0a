/*
 * Provides Unit flows used as signals: each new flow starts with one replayed event, and trigger
 * emits another without suspending.
 */
package de.rendavia.mobility.core.coroutines

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

fun triggerFlow(): MutableSharedFlow<Unit> =
    MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_LATEST).apply {
        tryEmit(Unit) // Emit first event
    }

@Suppress("NOTHING_TO_INLINE")
inline fun MutableSharedFlow<Unit>.trigger(): Boolean = tryEmit(Unit)
