/*
 * Maps invocation events to and from database rows through the InvocationDao. insert stores kind
 * by ordinal, args as a JSON string and result by name, then trims the table; getAll turns each
 * emitted row list back into events.
 */
package de.rendavia.mticket.fragment.debug.invocation

import de.rendavia.mticket.peer.invocation.InvocationDao
import de.rendavia.mticket.peer.invocation.InvocationEvent
import de.rendavia.mticket.peer.invocation.InvocationEventEntity
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stores the events in the invocation table, which keeps the newest 25.
 */
class InvocationRepositoryImpl @Inject constructor(
    private val invocationDao: InvocationDao,
) : InvocationRepository {

    override suspend fun insert(event: InvocationEvent) {
        invocationDao.insert(
            InvocationEventEntity(
                time = event.time,
                kind = event.kind.ordinal,
                method = event.method,
                args = InvocationEvent.toJsonStr(event.args, false),
                result = event.result.name,
                exception = event.exception,
            ),
        )
        // Trimming follows the insert, so the new row counts toward the limit.
        invocationDao.deleteRowsOverLimit()
    }

    /**
     * Results are stored by name; valueOf throws on a name that no Result constant has.
     */
    override fun getAll(): Flow<List<InvocationEvent>> = invocationDao.getAll().map { entities ->
        entities.map { InvocationEvent(it.time, it.kind, it.method, it.args, InvocationEvent.Result.valueOf(it.result).ordinal, it.exception) }
    }
}
