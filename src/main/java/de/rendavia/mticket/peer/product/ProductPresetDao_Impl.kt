/*
 * Raw-SQL preset storage through DaoSupport: insertAll writes the list in one Room transaction,
 * deleteAll empties the table, and the getters rebuild entities with read.
 */
package de.rendavia.mticket.peer.product

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.peer.product.ProductPresetDao.Companion.TABLE_NAME
import java.util.concurrent.Callable

class ProductPresetDao_Impl(private val db: RoomDatabase) : ProductPresetDao {

    override suspend fun insertAll(presets: List<ProductPresetEntity>) {
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                presets.forEach {
                    // A preset that clashes on a unique key replaces the stored row.
                    DaoSupport.write(db, "INSERT OR REPLACE INTO $TABLE_NAME (identifier, cartProduct) VALUES (?,?)", arrayOf<Any?>(it.identifier, it.cartProduct))
                }
            }
        })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    /**
     * There is no ORDER BY, so rows come in whatever order SQLite returns.
     */
    override suspend fun getAll(): List<ProductPresetEntity> = DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    /**
     * First matching row, or null when none; with several matches, which one comes first is not
     * fixed.
     */
    override suspend fun getByIdentifier(identifier: String): ProductPresetEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE identifier = ?", arrayOf<Any?>(identifier), ::read).firstOrNull()

    private fun read(c: Cursor) = ProductPresetEntity(c.string("identifier"), c.string("cartProduct"))
}
