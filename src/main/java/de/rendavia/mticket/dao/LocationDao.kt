package de.rendavia.mticket.dao

import de.rendavia.mticket.model.location.BaseLocation
import kotlinx.coroutines.flow.Flow

/**
 * The locations the customer picked recently.
 */
interface LocationDao {

    suspend fun insert(location: BaseLocation)

    fun getAllAsFlow(): Flow<List<BaseLocation>>

    suspend fun deleteAll()

    companion object {
        const val TABLE_NAME = "location"
    }
}
