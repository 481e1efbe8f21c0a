package de.rendavia.mticket.database.migration

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_ROW_SKIPPED
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper.Companion.LOG_MSG_TABLE_SKIPPED
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository

/**
 * Copies every row of the legacy favorite table (each row's object as JSON in the column data) into
 * the FavoriteRepository, then drops the table.
 */
class SQLiteToFavoriteMigration(
    private val db: SQLiteDatabase,
    private val favoriteRepository: FavoriteRepository,
) {

    suspend fun migrate() {
        try {
            db.query(TABLE_NAME, arrayOf(COLUMN_DATA), null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    runCatching {
                        GsonUtils.getGson().fromJson(cursor.getString(0), BaseFavorite::class.java).let { favoriteRepository.insert(it) }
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
        const val TAG = "SQLiteToFavoriteMigration"
        const val TABLE_NAME = "favorite"
        const val COLUMN_DATA = "data"
    }
}
