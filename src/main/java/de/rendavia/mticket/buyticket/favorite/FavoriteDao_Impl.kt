/*
 * Reads and writes the favorite table with raw SQL through DaoSupport. Writes bind values by
 * position in the order of COLUMNS. Reads map each cursor row by column name in read, which
 * getAll, getById and the flow all share.
 */
package de.rendavia.mticket.buyticket.favorite

import android.database.Cursor
import androidx.room.RoomDatabase
import de.rendavia.mticket.buyticket.favorite.FavoriteDao.Companion.TABLE_NAME
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import kotlinx.coroutines.flow.Flow

class FavoriteDao_Impl(private val db: RoomDatabase) : FavoriteDao {

    override suspend fun insert(favorite: BaseFavoriteEntity): Long {
        val values = arrayOf<Any?>(
            favorite.favoriteName, favorite.productIdentifier, favorite.productRef, favorite.productPath,
            favorite.favoriteFieldSummary, favorite.nextActionType, favorite.nextAction,
        )
        // A positive id rewrites that row with INSERT OR REPLACE and returns the id itself; for
        // example, id 7 returns 7 with no lookup. An id of 0 or below leaves the id column out of
        // the insert, and the value writeAsync gives back is returned.
        return if (favorite.id > 0) {
            // The spread puts id first, matching the column list "id, $COLUMNS": eight
            // placeholders for eight values, against seven in the branch without id.
            DaoSupport.writeAsync(db, "INSERT OR REPLACE INTO $TABLE_NAME (id, $COLUMNS) VALUES (?,?,?,?,?,?,?,?)", arrayOf<Any?>(favorite.id, *values))
            favorite.id.toLong()
        } else {
            DaoSupport.writeAsync(db, "INSERT INTO $TABLE_NAME ($COLUMNS) VALUES (?,?,?,?,?,?,?)", values)
        }
    }

    override suspend fun delete(id: Int) {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME WHERE id = ?", arrayOf<Any?>(id))
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    override suspend fun getAll(): List<BaseFavoriteEntity> = DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override fun getAllAsFlow(): Flow<List<BaseFavoriteEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override suspend fun getById(id: Int): BaseFavoriteEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE id = ?", arrayOf<Any?>(id), ::read).firstOrNull()

    /**
     * Columns filled through string and int must hold a value, while the rest may be null. The
     * names read here must match the id column plus those in COLUMNS.
     */
    private fun read(c: Cursor) = BaseFavoriteEntity(
        id = c.int("id"),
        favoriteName = c.string("favoriteName"),
        productIdentifier = c.string("productIdentifier"),
        productRef = c.stringOrNull("productRef"),
        productPath = c.stringOrNull("productPath"),
        favoriteFieldSummary = c.stringOrNull("favoriteFieldSummary"),
        nextActionType = c.stringOrNull("nextActionType"),
        nextAction = c.stringOrNull("nextAction"),
    )

    /**
     * The order of names here fixes the order of the values array in insert, so changing one means
     * changing the other.
     */
    private companion object {
        const val COLUMNS = "favoriteName, productIdentifier, productRef, productPath, favoriteFieldSummary, nextActionType, nextAction"
    }
}
