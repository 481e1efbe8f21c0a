package de.rendavia.mticket.peer.trip

import kotlinx.coroutines.flow.Flow

interface TripDao {

    suspend fun insertAll(trips: List<TripEntity>)

    suspend fun deleteAll()

    /** Trips without an end, or ending after the time. */
    fun getUnexpired(timestamp: Long): Flow<List<TripEntity>>

    fun getExpired(timestamp: Long): Flow<List<TripEntity>>

    companion object {
        const val TABLE_NAME = "trip"
    }
}
