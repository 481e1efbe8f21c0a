package de.rendavia.mticket.model.ticketuser

import kotlinx.coroutines.flow.Flow

/**
 * The people tickets can be bought for: the customer ("me") and others, each with their fields
 * and an optional photo.
 */
interface TicketUserRepository {

    suspend fun get(id: Long): TicketUser?

    fun getAllAsFlow(): Flow<List<TicketUser>>

    /** Stores the user; a new user gets its id here. */
    suspend fun insertOrUpdate(user: TicketUser)

    suspend fun delete(user: TicketUser)
}
