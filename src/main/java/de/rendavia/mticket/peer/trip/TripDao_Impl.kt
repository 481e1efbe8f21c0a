/*
 * Implements TripDao on a RoomDatabase with DaoSupport helpers. Inserts run one INSERT per trip
 * inside a single transaction, and deletes run through writeAsync. The two reads are Flows over
 * the trip table, which DaoSupport builds from a SQL string, its arguments and the read mapper.
 */
package de.rendavia.mticket.peer.trip

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.long
import de.rendavia.mticket.database.DaoSupport.longOrNull
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.peer.trip.TripDao.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class TripDao_Impl(private val db: RoomDatabase) : TripDao {

    override suspend fun insertAll(trips: List<TripEntity>) {
        // The true flag asks CoroutinesRoom to run in a transaction, and runInTransaction makes
        // the whole batch commit or fail together. id is left out of the INSERT.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                trips.forEach {
                    DaoSupport.write(
                        db,
                        "INSERT INTO $TABLE_NAME (name, description, validFrom, validTo, validityText, tickets) VALUES (?,?,?,?,?,?)",
                        arrayOf<Any?>(it.name, it.description, it.validFrom, it.validTo, it.validityText, it.tickets),
                    )
                }
            }
        })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    override fun getUnexpired(timestamp: Long): Flow<List<TripEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME WHERE validTo IS NULL OR validTo > ? ORDER BY validFrom", arrayOf<Any?>(timestamp), ::read)

    override fun getExpired(timestamp: Long): Flow<List<TripEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME WHERE validTo <= ? ORDER BY validTo DESC", arrayOf<Any?>(timestamp), ::read)

    private fun read(c: Cursor) = TripEntity(
        id = c.long("id"),
        name = c.string("name"),
        description = c.stringOrNull("description"),
        validFrom = c.longOrNull("validFrom"),
        validTo = c.longOrNull("validTo"),
        validityText = c.stringOrNull("validityText"),
        tickets = c.string("tickets"),
    )
}
