package de.rendavia.mticket.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import de.rendavia.mticket.dao.LocationDao.Companion.TABLE_NAME
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.long
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.location.BaseLocation
import kotlinx.coroutines.flow.Flow

class LocationDao_Impl(private val db: RoomDatabase) : LocationDao {

    /** A location picked again replaces its older entry, keyed by type and id. */
    override suspend fun insert(location: BaseLocation) {
        DaoSupport.writeAsync(
            db,
            "INSERT OR REPLACE INTO $TABLE_NAME (type, id, name, region, completeName, latitude, longitude, time) VALUES (?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(
                location.type, location.id, location.name, location.region, location.completeName,
                location.latitude, location.longitude, location.time,
            ),
        )
    }

    override fun getAllAsFlow(): Flow<List<BaseLocation>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME ORDER BY time DESC", emptyArray(), ::read)

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    private fun read(c: Cursor) = BaseLocation(
        c.int("type"), c.string("id"), c.stringOrNull("name"), c.stringOrNull("region"), c.stringOrNull("completeName"),
        c.getFloat(c.getColumnIndexOrThrow("latitude")), c.getFloat(c.getColumnIndexOrThrow("longitude")), c.long("time"),
    )
}
