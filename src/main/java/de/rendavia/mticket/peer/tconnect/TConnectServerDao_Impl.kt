/*
 * Stores TConnect server entries with SQL run through DaoSupport. Writes go through
 * CoroutinesRoom.execute with the transaction flag set and an inner runInTransaction, and reads
 * come back as a Flow built with read.
 */
package de.rendavia.mticket.peer.tconnect

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.boolean
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.tconnect.TConnectServerEntity
import de.rendavia.mticket.model.tconnect.TConnectServerEntity.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class TConnectServerDao_Impl(private val db: RoomDatabase) : TConnectServerDao() {

    override suspend fun replaceAll(list: List<TConnectServerEntity>) {
        // The delete and the inserts share one transaction, so if an insert throws, the old rows
        // come back instead of the table being left half-filled.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                DaoSupport.write(db, "DELETE FROM $TABLE_NAME", emptyArray())
                list.forEach(::insert)
            }
        })
    }

    override suspend fun insertAll(list: List<TConnectServerEntity>) {
        // Adds rows without clearing the table first.
        CoroutinesRoom.execute(db, true, Callable { db.runInTransaction { list.forEach(::insert) } })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    /**
     * Returns every row, unfiltered and unsorted.
     */
    override fun getAll(): Flow<List<TConnectServerEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    /**
     * Plain INSERT, not INSERT OR REPLACE, so a row that breaks a key constraint makes the write
     * throw rather than overwrite.
     */
    private fun insert(e: TConnectServerEntity) {
        // The thirteen column names and the thirteen values must stay in the same order.
        DaoSupport.write(
            db,
            "INSERT INTO $TABLE_NAME (id, label, authUri, doneUri, registrationDoneUri, requestCodeParam, requestErrorParam, " +
                "requestErrorDescriptionParam, logoIdentifier, personalDataUri, personalDataDoneUri, personalDataCancelUri, hasPKCE) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(
                e.id, e.label, e.authUri, e.doneUri, e.registrationDoneUri, e.requestCodeParam, e.requestErrorParam,
                e.requestErrorDescriptionParam, e.logoIdentifier, e.personalDataUri, e.personalDataDoneUri, e.personalDataCancelUri, e.hasPKCE,
            ),
        )
    }

    /**
     * id, label, authUri and doneUri are read as required strings; the other text columns may be
     * null.
     */
    private fun read(c: Cursor) = TConnectServerEntity(
        id = c.string("id"),
        label = c.string("label"),
        authUri = c.string("authUri"),
        doneUri = c.string("doneUri"),
        registrationDoneUri = c.stringOrNull("registrationDoneUri"),
        requestCodeParam = c.stringOrNull("requestCodeParam"),
        requestErrorParam = c.stringOrNull("requestErrorParam"),
        requestErrorDescriptionParam = c.stringOrNull("requestErrorDescriptionParam"),
        logoIdentifier = c.stringOrNull("logoIdentifier"),
        personalDataUri = c.stringOrNull("personalDataUri"),
        personalDataDoneUri = c.stringOrNull("personalDataDoneUri"),
        personalDataCancelUri = c.stringOrNull("personalDataCancelUri"),
        hasPKCE = c.boolean("hasPKCE"),
    )
}
