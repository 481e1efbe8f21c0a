/*
 * Copies every row of the legacy storage table into StorageRepository and then drops that table. A
 * row that cannot be read or saved is logged and skipped, and a missing table is logged as a
 * skipped migration.
 */
package de.rendavia.mticket.database.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_ROW_SKIPPED
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_TABLE_SKIPPED
import de.rendavia.mticket.model.storage.StorageItem
import de.rendavia.mticket.peer.storage.StorageRepository

class SQLiteToStorageMigration(
    private val db: SQLiteDatabase,
    private val storageRepository: StorageRepository,
) {

    companion object {
        const val TAG = "SQLiteToStorageMigration"
        private const val TABLE_NAME = "storage"
        private const val COLUMN_STORAGE_NAME = "name"
        private const val COLUMN_STORAGE_KEY = "key"
        private const val COLUMN_STORAGE_VALUE = "value"
        private const val COLUMN_STORAGE_UPDATED_AT = "updated_at"
    }

    /**
     * A SQLiteException from the query, such as a missing table, or from the DROP is caught here,
     * so this method does not throw it.
     */
    suspend fun migrate() {
        try {
            val cursor = db.query(
                TABLE_NAME,
                null, // 'null' returns all columns
                null, // no WHERE clause
                null, // no WHERE args
                null, // no GROUP BY
                null, // no HAVING
                null // no ORDER BY
            )

            cursor.use {
            while (cursor.moveToNext()) {
                // Each row is isolated, so a missing column from getColumnIndexOrThrow or a
                // repository failure skips only that row.
                runCatching {
                    // The name column is passed as a separate argument, while the other three
                    // columns go into the StorageItem.
                    storageRepository.saveItemLocal(
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STORAGE_NAME)),
                        cursor.readRow(),
                    )
                }.onFailure {
                    LogCat.stackTrace(TAG, LOG_MSG_ROW_SKIPPED, it)
                }
            }
            }
            // The table is dropped even when rows were skipped, so those rows are not retried.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        } catch (e: SQLiteException) {
            LogCat.d(TAG, LOG_MSG_TABLE_SKIPPED)
        }
    }

    /**
     * Reads the row at the cursor's current position, so it is valid only after moveToNext has
     * returned true.
     */
    private fun Cursor.readRow() = StorageItem(
        key = this.getString(this.getColumnIndexOrThrow(COLUMN_STORAGE_KEY)),
        value = this.getString(this.getColumnIndexOrThrow(COLUMN_STORAGE_VALUE)),
        updatedAt = this.getLong(this.getColumnIndexOrThrow(COLUMN_STORAGE_UPDATED_AT)),
    )
}
