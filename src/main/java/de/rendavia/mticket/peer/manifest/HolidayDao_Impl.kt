/*
 * Raw-SQL holiday storage; insertAll writes every day inside one Room transaction on a coroutine,
 * so a failing insert rolls back the whole list, and deleteAll empties the table.
 */
package de.rendavia.mticket.peer.manifest

import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.peer.manifest.HolidayDao.Companion.TABLE_NAME
import java.util.concurrent.Callable

class HolidayDao_Impl(private val db: RoomDatabase) : HolidayDao {

    override suspend fun insertAll(days: List<Long>) {
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                // A day that clashes on a unique key replaces its row.
                days.forEach { DaoSupport.write(db, "INSERT OR REPLACE INTO $TABLE_NAME (day) VALUES (?)", arrayOf<Any?>(it)) }
            }
        })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }
}
