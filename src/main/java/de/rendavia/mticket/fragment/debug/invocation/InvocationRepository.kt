package de.rendavia.mticket.fragment.debug.invocation

import de.rendavia.mticket.peer.invocation.InvocationEvent
import kotlinx.coroutines.flow.Flow

/**
 * The log of the latest calls of the library's API, for the debug screen.
 */
interface InvocationRepository {
    suspend fun insert(event: InvocationEvent)

    fun getAll(): Flow<List<InvocationEvent>>
}
