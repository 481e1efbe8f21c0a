/*
 * Suspend insert and trimming of logged API calls, plus a Flow of all stored events.
 */
package de.rendavia.mticket.peer.invocation

import kotlinx.coroutines.flow.Flow

interface InvocationDao {

    suspend fun insert(invocationEventEntity: InvocationEventEntity)

    /** Keeps only the newest 25 events. */
    suspend fun deleteRowsOverLimit()

    fun getAll(): Flow<List<InvocationEventEntity>>
}
