/*
 * Backs LocationRepository with LocationDao. insertAll calls the DAO once per location in list
 * order, so a failure partway keeps the earlier rows. getAll returns the DAO's flow, and deleteAll
 * delegates to the DAO.
 */
package de.rendavia.mticket.fragment.location

import de.rendavia.mticket.dao.LocationDao
import de.rendavia.mticket.model.location.BaseLocation
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class LocationRepositoryImpl @Inject constructor(
    private val locationDao: LocationDao,
) : LocationRepository {

    override suspend fun insertAll(locations: List<BaseLocation>) {
        locations.forEach { locationDao.insert(it) }
    }

    override fun getAll(): Flow<List<BaseLocation>> = locationDao.getAllAsFlow()

    suspend fun deleteAll() {
        locationDao.deleteAll()
    }
}
