/*
 * Converts trips to and from TripEntity around TripDao. Dates become epoch milliseconds or null.
 * Each trip's ticket list is stored as one JSON string and decoded with a MutableList<String> type
 * token. Reads map every list a DAO Flow emits into new Trip objects.
 */
package de.rendavia.mticket.peer.trip

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.rendavia.mticket.model.trip.Trip
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TripRepositoryImpl @Inject constructor(
    private val tripDao: TripDao,
) : TripRepository {

    private val gson = Gson()
    /**
     * The TypeToken keeps the String element type through erasure, so Gson rebuilds a list of
     * strings.
     */
    private val ticketsType = object : TypeToken<MutableList<String>>() {}.type

    override suspend fun insertAll(trips: List<Trip>) {
        // A null name is stored as an empty string, so it reads back empty rather than null.
        tripDao.insertAll(trips.map {
            TripEntity(
                id = it.databaseId,
                name = it.name ?: "",
                description = it.description,
                validFrom = it.validFrom?.time,
                validTo = it.validTo?.time,
                validityText = it.validityText,
                tickets = gson.toJson(it.tickets),
            )
        })
    }

    override suspend fun deleteAll() = tripDao.deleteAll()

    override fun getUnexpiredTrips(timestamp: Long): Flow<List<Trip>> = tripDao.getUnexpired(timestamp).toModels()

    override fun getExpiredTrips(timestamp: Long): Flow<List<Trip>> = tripDao.getExpired(timestamp).toModels()

    private fun Flow<List<TripEntity>>.toModels() = map { entities ->
        entities.map { entity ->
            Trip().also { trip ->
                trip.databaseId = entity.id
                trip.name = entity.name
                trip.description = entity.description
                trip.validFrom = entity.validFrom?.let { Date(it) }
                trip.validTo = entity.validTo?.let { Date(it) }
                trip.validityText = entity.validityText
                trip.tickets = gson.fromJson(entity.tickets, ticketsType)
            }
        }
    }
}
