/*
 * Maps BaseTopSellerEntity objects to table rows with raw SQL through DaoSupport. insertAll writes
 * the list inside one Room transaction; getAll, getById and getAllAsFlow share the same row
 * mapping, read.
 */
package de.rendavia.mticket.peer.product

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.product.BaseTopSellerEntity
import de.rendavia.mticket.peer.product.TopSellerDao.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class TopSellerDao_Impl(private val db: RoomDatabase) : TopSellerDao {

    override suspend fun insertAll(topSellers: List<BaseTopSellerEntity>) {
        // With inTransaction true, Room runs the block on its transaction executor;
        // runInTransaction then commits all inserts together, or rolls all back if one throws.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                // The nine values bind in the order of the column list, so a column change must
                // touch both; a clash on a unique key replaces the row.
                topSellers.forEach { e ->
                    DaoSupport.write(
                        db,
                        "INSERT OR REPLACE INTO $TABLE_NAME (id, name, productIdentifier, description, parameter, parameterHash, weight, " +
                            "nextActionType, nextAction) VALUES (?,?,?,?,?,?,?,?,?)",
                        arrayOf<Any?>(e.id, e.name, e.productIdentifier, e.description, e.parameter, e.parameterHash, e.weight, e.nextActionType, e.nextAction),
                    )
                }
            }
        })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    override suspend fun getAll(): List<BaseTopSellerEntity> = DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    /**
     * Returns at once without suspending; TABLE_NAME is passed as the table list alongside the
     * same query getAll runs.
     */
    override fun getAllAsFlow(): Flow<List<BaseTopSellerEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override suspend fun getById(id: Int): BaseTopSellerEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE id = ?", arrayOf<Any?>(id), ::read).firstOrNull()

    /**
     * description is the only nullable column read; weight is read as a string.
     */
    private fun read(c: Cursor) = BaseTopSellerEntity(
        id = c.int("id"),
        name = c.string("name"),
        productIdentifier = c.string("productIdentifier"),
        description = c.stringOrNull("description"),
        parameter = c.string("parameter"),
        parameterHash = c.string("parameterHash"),
        weight = c.string("weight"),
        nextActionType = c.string("nextActionType"),
        nextAction = c.string("nextAction"),
    )
}
