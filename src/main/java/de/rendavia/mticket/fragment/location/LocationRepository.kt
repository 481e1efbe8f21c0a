package de.rendavia.mticket.fragment.location

import de.rendavia.mticket.model.location.BaseLocation
import kotlinx.coroutines.flow.Flow

/**
 * The locations (stops, addresses) of the customer's recent purchases.
 */
interface LocationRepository {
    suspend fun insertAll(locations: List<BaseLocation>)

    fun getAll(): Flow<List<BaseLocation>>
}
