package de.rendavia.mticket.database.migration

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_ROW_SKIPPED
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_TABLE_SKIPPED
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.peer.ticket.TicketMetaRepository

/**
 * Copies every row of the legacy ticket_meta table (each row's object as JSON in the column data) into
 * the TicketMetaRepository, then drops the table.
 */
class SQLiteToTicketMetaMigration(
    private val db: SQLiteDatabase,
    private val ticketMetaRepository: TicketMetaRepository,
) {

    suspend fun migrate() {
        try {
            db.query(TABLE_NAME, arrayOf(COLUMN_DATA), null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    runCatching {
                        GsonUtils.getGson().fromJson(cursor.getString(0), BaseTicketMeta::class.java).let { ticketMetaRepository.insert(it) }
                    }.onFailure {
                        LogCat.stackTrace(TAG, LOG_MSG_ROW_SKIPPED, it)
                    }
                }
            }
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        } catch (e: SQLiteException) {
            LogCat.d(TAG, LOG_MSG_TABLE_SKIPPED)
        }
    }

    private companion object {
        const val TAG = "SQLiteToTicketMetaMigration"
        const val TABLE_NAME = "ticket_meta"
        const val COLUMN_DATA = "data"
    }
}
