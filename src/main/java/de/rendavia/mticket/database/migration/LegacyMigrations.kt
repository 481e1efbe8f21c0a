package de.rendavia.mticket.database.migration

import android.database.sqlite.SQLiteDatabase
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper

/**
 * Brings a legacy mTicket.db of an older app version to the last legacy schema, which the table
 * migrations read: columns that older versions lacked are added with their defaults.
 */
class LegacyMigrations(
    private val sharedPrefs: SharedPrefsWrapper,
) {
    fun migrate(db: SQLiteDatabase) {
        for ((table, column, definition) in ADDED_COLUMNS) {
            if (hasTable(db, table) && !hasColumn(db, table, column)) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
        }
    }

    private fun hasTable(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }.any { it == column }
        }

    private companion object {
        /** Table, column and definition of each column added by a later legacy version. */
        val ADDED_COLUMNS = listOf(
            Triple("storage", "updated_at", "INTEGER NOT NULL DEFAULT 0"),
            Triple("ticketuser", "icon", "BLOB"),
        )
    }
}
