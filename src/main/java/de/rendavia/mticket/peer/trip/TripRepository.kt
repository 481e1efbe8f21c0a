package de.rendavia.mticket.peer.trip

import de.rendavia.mticket.model.trip.Trip
import kotlinx.coroutines.flow.Flow

/**
 * The customer's trips: journeys that group the tickets bought for them.
 */
interface TripRepository {

    suspend fun insertAll(trips: List<Trip>)

    suspend fun deleteAll()

    fun getUnexpiredTrips(timestamp: Long): Flow<List<Trip>>

    fun getExpiredTrips(timestamp: Long): Flow<List<Trip>>
}
