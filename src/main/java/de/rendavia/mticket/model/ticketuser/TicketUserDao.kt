package de.rendavia.mticket.model.ticketuser

import kotlinx.coroutines.flow.Flow

interface TicketUserDao {

    suspend fun get(id: Long): TicketUserEntity?

    fun getAll(): Flow<List<TicketUserEntity>>

    /** Inserts a new user (id 0 or below the "me" user) and returns its id, or replaces the user. */
    suspend fun insertOrUpdate(entity: TicketUserEntity): Long

    suspend fun delete(id: Long)

    companion object {
        const val TABLE_NAME = "ticketuser"
    }
}
