/*
 * Implements TicketMetaDao with SQL run through DaoSupport. Whole rows are written from values in
 * the order of COLUMNS and read back with read, while the query and flow helpers put SELECT * from
 * the table in front of a given clause. The anonymous flag is stored inverted in loggedIn, so
 * logged-in queries test loggedIn = 1 and anonymous ones loggedIn = 0. Time filters use strict
 * inequalities, so a ticket whose validityTimeEnd equals currentTime is neither expired nor
 * unexpired.
 */
package de.rendavia.mticket.peer.ticket

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.boolean
import de.rendavia.mticket.database.DaoSupport.long
import de.rendavia.mticket.database.DaoSupport.longOrNull
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.peer.ticket.TicketMetaEntity.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * The table keeps the column names of the DAO's queries: the validity as validityTimeBegin/End,
 * the purchase time as purchaseTimeEnd, the template state as ticketSecurityTemplate, -Loading
 * and -Error, the device as ticketSecurityDeviceIdentifier, and loggedIn for a ticket that is
 * not anonymous.
 */
class TicketMetaDao_Impl(private val db: RoomDatabase) : TicketMetaDao {

    override suspend fun insert(metaEntity: TicketMetaEntity) {
        // INSERT OR REPLACE writes a whole row, so a row that clashes on a key is overwritten.
        DaoSupport.writeAsync(db, "INSERT OR REPLACE INTO $TABLE_NAME ($COLUMNS) VALUES (${DaoSupport.placeholders(COLUMN_COUNT)})", values(metaEntity))
    }

    /**
     * Only rows whose purchaseId already exists are rewritten; new ones are skipped. For three
     * entities of which two exist, two rows are rewritten and 2 is returned.
     */
    override suspend fun update(list: List<TicketMetaEntity>): Int = CoroutinesRoom.execute(db, true, Callable {
        var count = 0
        db.runInTransaction {
            list.forEach { entity ->
                val exists = DaoSupport.query(db, "SELECT purchaseId FROM $TABLE_NAME WHERE purchaseId = ?", arrayOf<Any?>(entity.purchaseId)) { 1 }.isNotEmpty()
                if (exists) {
                    DaoSupport.write(db, "INSERT OR REPLACE INTO $TABLE_NAME ($COLUMNS) VALUES (${DaoSupport.placeholders(COLUMN_COUNT)})", values(entity))
                    count++
                }
            }
        }
        count
    })

    /**
     * Changes only the three template flags and nextActions, leaving the rest of the row.
     */
    override suspend fun update(purchaseId: String, template: Boolean, loading: Boolean, downloadError: Boolean, nextActions: String) {
        DaoSupport.writeAsync(
            db,
            "UPDATE $TABLE_NAME SET ticketSecurityTemplate = ?, ticketSecurityLoading = ?, ticketSecurityError = ?, nextActions = ? WHERE purchaseId = ?",
            arrayOf<Any?>(template, loading, downloadError, nextActions, purchaseId),
        )
    }

    /**
     * Same as the other update, but nextActions is left as it is.
     */
    override suspend fun update(purchaseId: String, template: Boolean, loading: Boolean, downloadError: Boolean) {
        DaoSupport.writeAsync(
            db,
            "UPDATE $TABLE_NAME SET ticketSecurityTemplate = ?, ticketSecurityLoading = ?, ticketSecurityError = ? WHERE purchaseId = ?",
            arrayOf<Any?>(template, loading, downloadError, purchaseId),
        )
    }

    /**
     * MIN over no matching rows still gives one row holding NULL, which the mapper turns into
     * null; only tickets of the given device that end after currentTime count.
     */
    override suspend fun getMinimumValidityBegin(currentTime: Long, deviceIdentifier: String): Long? =
        DaoSupport.queryAsync(
            db,
            "SELECT MIN(validityTimeBegin) FROM $TABLE_NAME WHERE validityTimeEnd > ? AND ticketSecurityDeviceIdentifier = ?",
            arrayOf<Any?>(currentTime, deviceIdentifier),
        ) { if (it.isNull(0)) null else it.getLong(0) }.firstOrNull()

    /**
     * Like getMinimumValidityBegin, but the latest end among the same tickets.
     */
    override suspend fun getMaximumValidityEnd(currentTime: Long, deviceIdentifier: String): Long? =
        DaoSupport.queryAsync(
            db,
            "SELECT MAX(validityTimeEnd) FROM $TABLE_NAME WHERE validityTimeEnd > ? AND ticketSecurityDeviceIdentifier = ?",
            arrayOf<Any?>(currentTime, deviceIdentifier),
        ) { if (it.isNull(0)) null else it.getLong(0) }.firstOrNull()

    /**
     * Logged-in tickets that ended before currentTime.
     */
    override fun getExpiredTickets(currentTime: Long): Flow<List<TicketMetaEntity>> =
        flow("WHERE validityTimeEnd < ? AND loggedIn = 1", currentTime)

    /**
     * Logged-in tickets whose validity overlaps the window, ending after currentTime and beginning
     * before before. With currentTime 100 and before 200, a ticket valid from 150 to 300 matches,
     * while one from 200 to 300 does not.
     */
    override suspend fun getUnexpiredTickets(currentTime: Long, before: Long): List<TicketMetaEntity> =
        query("WHERE (validityTimeEnd > ?) AND (validityTimeBegin < ?) AND (loggedIn = 1)", currentTime, before)

    /**
     * Logged-in tickets starting after currentTime, earliest first, at most limit of them.
     */
    override fun getFutureTickets(currentTime: Long, limit: Int): Flow<List<TicketMetaEntity>> =
        flow("WHERE validityTimeBegin > ? AND loggedIn = 1 ORDER BY validityTimeBegin ASC LIMIT ?", currentTime, limit)

    /**
     * An empty clause leaves SELECT * from the table with no filter, returning every row.
     */
    override suspend fun getAll(): List<TicketMetaEntity>? = query("")

    /**
     * filterNotNull drops emissions while no row matches, so the flow stays silent until the
     * ticket exists and after it is deleted.
     */
    override fun getTicketByPurchaseIdAsFlow(id: String): Flow<TicketMetaEntity> =
        flow("WHERE purchaseId = ?", id).map { it.firstOrNull() }.filterNotNull()

    override suspend fun getTicketByPurchaseId(id: String): TicketMetaEntity? = query("WHERE purchaseId = ?", id).firstOrNull()

    /**
     * Each id is spread as its own argument to match the placeholders built from the list size.
     */
    override suspend fun getTicketsByPurchaseIds(list: List<String>): List<TicketMetaEntity> =
        query("WHERE purchaseId IN (${DaoSupport.placeholders(list.size)})", *list.toTypedArray())

    /**
     * currentTime is passed twice because the clause has two placeholders for it.
     */
    override fun getValidTickets(currentTime: Long, limit: Int): Flow<List<TicketMetaEntity>> =
        flow("WHERE validityTimeBegin < ? AND validityTimeEnd > ? AND loggedIn = 1 ORDER BY validityTimeBegin ASC LIMIT ?", currentTime, currentTime, limit)

    /**
     * Anonymous tickets of any validity.
     */
    override fun getAnonymousTickets(): Flow<List<TicketMetaEntity>> = flow("WHERE loggedIn = 0")

    /**
     * Returns the count from writeAsync, narrowed to Int.
     */
    override suspend fun deleteByPurchaseId(list: List<String>): Int =
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME WHERE purchaseId IN (${DaoSupport.placeholders(list.size)})", list.toTypedArray()).toInt()

    /**
     * Keeps anonymous tickets and removes only logged-in ones.
     */
    override suspend fun deleteAllLoggedIn() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME WHERE loggedIn = 1", emptyArray())
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    /**
     * Newest purchase first, by the stored purchase time.
     */
    override suspend fun getAllSortedByPurchaseTime(): List<TicketMetaEntity> = query("ORDER BY purchaseTimeEnd DESC")

    /**
     * Unlike the overload with before, this has no start bound, so tickets not yet begun are
     * included.
     */
    override fun getUnexpiredTickets(currentTime: Long): Flow<List<TicketMetaEntity>> =
        flow("WHERE ((validityTimeEnd > ?) AND (loggedIn = 1))", currentTime)

    /**
     * loggedIn holds the inverse of anonymous, so loggedIn != anonymous keeps rows whose anonymous
     * flag equals the argument: true selects anonymous tickets, false logged-in ones.
     */
    override fun getExpiredTickets(currentTime: Long, anonymous: Boolean): Flow<List<TicketMetaEntity>> =
        flow("WHERE validityTimeEnd < ? AND loggedIn != ?", currentTime, anonymous)

    /**
     * Same anonymous selection as the expired overload, for tickets ending after currentTime.
     */
    override fun getUnexpiredTickets(currentTime: Long, anonymous: Boolean): Flow<List<TicketMetaEntity>> =
        flow("WHERE validityTimeEnd > ? AND loggedIn != ?", currentTime, anonymous)

    /**
     * The clause is appended after the table name, so it must begin with WHERE or ORDER BY or be
     * empty.
     */
    private suspend fun query(clause: String, vararg args: Any?) =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME $clause", args, ::read)

    /**
     * Same as query, but as a Flow of lists.
     */
    private fun flow(clause: String, vararg args: Any?) =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME $clause", args, ::read)

    /**
     * The order must match COLUMNS; anonymous is stored negated in loggedIn, so a ticket with
     * anonymous false gets loggedIn true.
     */
    private fun values(e: TicketMetaEntity): Array<Any?> = arrayOf<Any?>(
        e.metaId, e.purchaseId, e.title, e.description, !e.anonymous, e.customerCode, e.validityBegin, e.validityEnd,
        e.displayValidityEnd, e.displayTicketTemplateEnd, e.validDateTime, e.purchaseTimestamp, e.distributionMethod,
        e.nextActions, e.price, e.vat, e.currency, e.deviceIdentifier, e.activation, e.returnTripValidityBegin,
        e.returnTripValidityEnd, e.hasTemplate, e.loading, e.hasDownloadError, e.ticketSecurityEnabled, e.ticketSecurityFallback,
    )

    /**
     * Mirrors values: loggedIn is negated back into anonymous, and returnTripValidityBegin and
     * returnTripValidityEnd are the only nullable longs.
     */
    private fun read(c: Cursor) = TicketMetaEntity(
        metaId = c.string("metaId"),
        purchaseId = c.string("purchaseId"),
        title = c.string("title"),
        description = c.stringOrNull("description"),
        anonymous = !c.boolean("loggedIn"),
        customerCode = c.string("customerCode"),
        validityBegin = c.long("validityTimeBegin"),
        validityEnd = c.long("validityTimeEnd"),
        displayValidityEnd = c.long("displayValidityEnd"),
        displayTicketTemplateEnd = c.long("displayTicketTemplateEnd"),
        validDateTime = c.stringOrNull("validDateTime"),
        purchaseTimestamp = c.long("purchaseTimeEnd"),
        distributionMethod = c.string("distributionMethod"),
        nextActions = c.string("nextActions"),
        price = c.stringOrNull("price"),
        vat = c.stringOrNull("vat"),
        currency = c.stringOrNull("currency"),
        deviceIdentifier = c.stringOrNull("ticketSecurityDeviceIdentifier"),
        activation = c.string("activation"),
        returnTripValidityBegin = c.longOrNull("returnTripValidityBegin"),
        returnTripValidityEnd = c.longOrNull("returnTripValidityEnd"),
        hasTemplate = c.boolean("ticketSecurityTemplate"),
        loading = c.boolean("ticketSecurityLoading"),
        hasDownloadError = c.boolean("ticketSecurityError"),
        ticketSecurityEnabled = c.boolean("ticketSecurityEnabled"),
        ticketSecurityFallback = c.boolean("ticketSecurityFallback"),
    )

    companion object {
        /** The columns in the order of [values]. */
        internal const val COLUMNS = "metaId, purchaseId, title, description, loggedIn, customerCode, validityTimeBegin, " +
            "validityTimeEnd, displayValidityEnd, displayTicketTemplateEnd, validDateTime, purchaseTimeEnd, distributionMethod, " +
            "nextActions, price, vat, currency, ticketSecurityDeviceIdentifier, activation, returnTripValidityBegin, " +
            "returnTripValidityEnd, ticketSecurityTemplate, ticketSecurityLoading, ticketSecurityError, ticketSecurityEnabled, " +
            "ticketSecurityFallback"
        // Must equal the 26 names in COLUMNS and the 26 entries of values, or the insert has too
        // many or too few placeholders.
        private const val COLUMN_COUNT = 26
    }
}
