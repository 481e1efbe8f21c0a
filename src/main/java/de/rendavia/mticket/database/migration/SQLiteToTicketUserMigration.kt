package de.rendavia.mticket.database.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.model.ticketuser.TicketUserRepository

/**
 * Migrates user data extracted from local SQLite database into the ticket user repository.
 *
 * @param db                         Readable SQLite database (database handle. must not be null).
 * @param ticketUserRepository       Where migrated user data is stored (must not be null).
 */
class SQLiteToTicketUserMigration(
    private val db: SQLiteDatabase,
    private val ticketUserRepository: TicketUserRepository
) {

    /**
     * Reads data from SQLite and stores it via the ticket user repository.
     * Additionally removes the SQLite table.
     */
    suspend fun migrate() {
        // An SQLiteException anywhere outside the row loop, including from the drop, is logged as
        // a missing table and the migration is skipped without rethrowing.
        try {
            val c = db.query(TABLE_NAME, null, null, null, null, null, null)
            c.use { while (c.moveToNext()) {
                // A row that fails to read or insert is logged and skipped. The table is still
                // dropped afterwards, so that row's data is not migrated.
                try {
                    ticketUserRepository.insertOrUpdate(readRow(c))
                } catch (e: Throwable) {
                    LogCat.stackTrace(TAG, "failed to retrieve data from row -> row skipped", e)
                }
            } }
            // remove table
            removeSqLiteTable()
        } catch (e: SQLiteException) {
            LogCat.d(TAG, "table does not exist -> migration skipped")
        }
    }

    /**
     * Removes SQLite table from readable database.
     */
    private fun removeSqLiteTable() {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }

    /**
     * Reads TicketUser object from SQLite by using cursor.
     *
     * @param c Cursor containing 1 user.
     * @return TicketUser object read from the current row.
     */
    private fun readRow(c: Cursor): TicketUser {
        // A missing id or data column throws here, which skips only this row.
        val id = c.getLong(
            c.getColumnIndexOrThrow(COLUMN_ID)
        )
        val dataJson = c.getString(
            c.getColumnIndexOrThrow(COLUMN_DATA)
        )

        // we ignore and will remove profile image if it exist
        val dataMap = GsonUtils.getGson().fromJson<HashMap<String, String>>(
            dataJson, TicketUser.TYPE_OF_DATA
        )
        // The profile image entry is dropped from the data map before the user is stored.
        dataMap.remove("_android_profileimage")

        // read optional icon blob
        val icon = getBlob(c)

        return TicketUser(id, dataMap, icon)
    }

    /**
     * Reads icon from blob or returns `null`.
     *
     * @param c Cursor containing 1 user.
     * @return Icon as byte array or `null` if no icon found.
     */
    private fun getBlob(c: Cursor): ByteArray? {
        // Unlike id and data, a missing icon column gives -1 here and yields null instead of
        // failing the row.
        val index = c.getColumnIndex(COLUMN_ICON)
        return if (index < 0 || c.isNull(index)) {
            null
        } else {
            c.getBlob(index)
        }
    }

    companion object {
        private const val TABLE_NAME = "ticketuser"
        private const val COLUMN_ID = "_ID"
        private const val COLUMN_DATA = "data"
        private const val COLUMN_ICON = "icon"
        const val TAG: String = "SQLiteToTicketUserMigration"
    }
}
