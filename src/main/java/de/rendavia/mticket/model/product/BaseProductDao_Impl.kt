/*
 * Implements BaseProductDao over a Room database with hand-written SQL through DaoSupport. Writes
 * and reads share one column layout: COLUMNS names the 23 columns in the order insertAll supplies
 * values, and read maps each column back to a BaseProductEntity field by name. Adding or renaming
 * a column therefore means changing COLUMNS, the placeholder count, the value array and read
 * together.
 */
package de.rendavia.mticket.model.product

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.boolean
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.longOrNull
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.product.BaseProductDao.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class BaseProductDao_Impl(private val db: RoomDatabase) : BaseProductDao {

    override suspend fun insertAll(products: List<BaseProductEntity>) {
        // Runs the batch as one transaction off the calling thread, so an exception on any row
        // rolls back the rows written before it.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                // INSERT OR REPLACE makes a row that clashes with an existing row on a unique key
                // replace it instead of failing. The 23 placeholders match the 23 names in
                // COLUMNS, and the value array follows that order, e.g. the sixth value,
                // saleDateFrom, fills the sixth column.
                products.forEach { e ->
                    DaoSupport.write(
                        db,
                        "INSERT OR REPLACE INTO $TABLE_NAME ($COLUMNS) VALUES (${DaoSupport.placeholders(23)})",
                        arrayOf<Any?>(
                            e.productIdentifier, e.ticketName, e.ticketMatchingName, e.ticketDescription, e.ticketDescriptionHtml,
                            e.saleDateFrom, e.saleDateTo, e.anonymous, e.unsaleable, e.instantValidityHint, e.divergentPriceHint,
                            e.purchasableViaTimetable, e.externalId, e.storableAsFavorite, e.processChangeRelation, e.needsAuthentication,
                            e.semesterType, e.startingPrice, e.currency, e.blocks, e.nextAction, e.ticketSecurityEnabled, e.ticketSecurityFallback,
                        ),
                    )
                }
            }
        })
    }

    override suspend fun deleteAll() {
        // Removes every row, so a following insertAll starts from an empty table.
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    override suspend fun getAll(): List<BaseProductEntity> = DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override fun getAllAsFlow(): Flow<List<BaseProductEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    /**
     * Matches the stored identifier text exactly, so the argument must be the same JSON text; with
     * no match the result is null, and with several the first returned row wins.
     */
    override suspend fun getByProductIdentifier(productIdentifier: String): BaseProductEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE productIdentifier = ?", arrayOf<Any?>(productIdentifier), ::read).firstOrNull()

    /**
     * Uses the nullable getters exactly for the entity's optional fields; each column name here
     * must also appear in COLUMNS.
     */
    private fun read(c: Cursor) = BaseProductEntity(
        productIdentifier = c.string("productIdentifier"),
        ticketName = c.string("ticketName"),
        ticketMatchingName = c.string("ticketMatchingName"),
        ticketDescription = c.string("ticketDescription"),
        ticketDescriptionHtml = c.stringOrNull("ticketDescriptionHtml"),
        saleDateFrom = c.longOrNull("saleDateFrom"),
        saleDateTo = c.longOrNull("saleDateTo"),
        anonymous = c.boolean("anonymous"),
        unsaleable = c.boolean("unsaleable"),
        instantValidityHint = c.stringOrNull("instantValidityHint"),
        divergentPriceHint = c.stringOrNull("divergentPriceHint"),
        purchasableViaTimetable = c.boolean("purchasableViaTimetable"),
        externalId = c.stringOrNull("externalId"),
        storableAsFavorite = c.boolean("storableAsFavorite"),
        processChangeRelation = c.stringOrNull("processChangeRelation"),
        needsAuthentication = c.boolean("needsAuthentication"),
        semesterType = c.int("semesterType"),
        startingPrice = c.stringOrNull("startingPrice"),
        currency = c.string("currency"),
        blocks = c.string("blocks"),
        nextAction = c.string("nextAction"),
        ticketSecurityEnabled = c.boolean("ticketSecurityEnabled"),
        ticketSecurityFallback = c.boolean("ticketSecurityFallback"),
    )

    companion object {
        // The order here fixes the value order in insertAll; read does not depend on it because it
        // looks columns up by name.
        internal const val COLUMNS = "productIdentifier, ticketName, ticketMatchingName, ticketDescription, ticketDescriptionHtml, " +
            "saleDateFrom, saleDateTo, anonymous, unsaleable, instantValidityHint, divergentPriceHint, purchasableViaTimetable, " +
            "externalId, storableAsFavorite, processChangeRelation, needsAuthentication, semesterType, startingPrice, currency, " +
            "blocks, nextAction, ticketSecurityEnabled, ticketSecurityFallback"
    }
}
