/*
 * Room DAO for ticket metadata. It inserts and updates rows keyed by purchaseId and answers
 * time-window queries over validityTimeBegin and validityTimeEnd. The loggedIn column separates
 * account tickets (1) from anonymous ones (0). Flow-returning queries re-emit whenever the table
 * changes, while suspend queries return a single snapshot.
 */
package de.rendavia.mticket.peer.ticket

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface TicketMetaDao {

    /**
     * On a key conflict the existing row is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(metaEntity: TicketMetaEntity)

    /**
     * Returns the number of rows updated; entities with no matching row are skipped, not inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(list: List<TicketMetaEntity>): Int

    /**
     * Changes only the security status flags and the serialized nextActions of one purchase,
     * leaving every other column untouched.
     */
    @Query("UPDATE " + TicketMetaEntity.TABLE_NAME + " SET ticketSecurityTemplate = :template, ticketSecurityLoading = :loading, ticketSecurityError = :downloadError, nextActions = :nextActions WHERE purchaseId = :purchaseId")
    suspend fun update(
        purchaseId: String,
        template: Boolean,
        loading: Boolean,
        downloadError: Boolean,
        nextActions: String
    )

    /**
     * Same as the overload above, but nextActions is left as it is.
     */
    @Query("UPDATE " + TicketMetaEntity.TABLE_NAME + " SET ticketSecurityTemplate = :template, ticketSecurityLoading = :loading, ticketSecurityError = :downloadError WHERE purchaseId = :purchaseId")
    suspend fun update(
        purchaseId: String,
        template: Boolean,
        loading: Boolean,
        downloadError: Boolean
    )

    /**
     * Considers only tickets still valid at currentTime that are bound to the given device; both
     * aggregates return null when no row matches.
     */
    @Query("SELECT MIN(validityTimeBegin) FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeEnd > :currentTime AND ticketSecurityDeviceIdentifier = :deviceIdentifier")
    suspend fun getMinimumValidityBegin(currentTime: Long, deviceIdentifier: String): Long?

    @Query("SELECT MAX(validityTimeEnd) FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeEnd > :currentTime AND ticketSecurityDeviceIdentifier = :deviceIdentifier")
    suspend fun getMaximumValidityEnd(currentTime: Long, deviceIdentifier: String): Long?

    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeEnd < :currentTime AND loggedIn = 1")
    fun getExpiredTickets(currentTime: Long): Flow<List<TicketMetaEntity>>

    /**
     * Returns logged-in tickets still valid now that start before `before`. For example, with
     * currentTime 100 and before 150, a ticket from 120 to 300 is returned and one from 160 to 300
     * is not.
     */
    @Query("SELECT * FROM "+ TicketMetaEntity.TABLE_NAME + " WHERE (validityTimeEnd > :currentTime) AND (validityTimeBegin < :before) AND (loggedIn = 1)" )
    suspend fun getUnexpiredTickets(currentTime: Long, before: Long): List<TicketMetaEntity>

    /**
     * Ordered by start time, so the limit keeps the soonest upcoming tickets.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeBegin > :currentTime AND loggedIn = 1 ORDER BY validityTimeBegin ASC LIMIT :limit")
    fun getFutureTickets(currentTime: Long, limit: Int): Flow<List<TicketMetaEntity>>

    /**
     * An empty table yields an empty list.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME)
    suspend fun getAll(): List<TicketMetaEntity>?

    @Query("SELECT purchaseId, productName, mainPicture, channel, price, currencyCode, purchaseTimeEnd, validityTimeBegin, validityTimeEnd, products, nextActions, loggedIn, purchaseTimeBegin, topSellerNextAction, topSellerCompletedActionList, productIdentifier, ticketSecurityDeviceIdentifier, ticketSecurityHash, ticketSecurityTemplate, ticketSecurityError, ticketSecurityLoading FROM " + TicketMetaEntity.TABLE_NAME + " WHERE purchaseId = :id")
    fun getTicketByPurchaseIdAsFlow(id: String): Flow<TicketMetaEntity>

    /**
     * Returns null when no ticket has this purchaseId.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE purchaseId = :id")
    suspend fun getTicketByPurchaseId(id: String): TicketMetaEntity?

    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE purchaseId IN (:list)")
    suspend fun getTicketsByPurchaseIds(list: List<String>): List<TicketMetaEntity>

    /**
     * All bounds are strict, so a ticket starting exactly at currentTime is in neither this query
     * nor getFutureTickets. Likewise, one ending exactly then is in neither the expired nor the
     * unexpired queries.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeBegin < :currentTime AND validityTimeEnd > :currentTime AND loggedIn = 1 ORDER BY validityTimeBegin ASC LIMIT :limit")
    fun getValidTickets(currentTime: Long, limit: Int): Flow<List<TicketMetaEntity>>

    /**
     * Counterpart of the loggedIn = 1 queries.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE loggedIn = 0")
    fun getAnonymousTickets(): Flow<List<TicketMetaEntity>>

    /**
     * Returns the number of rows deleted; ids with no row are ignored.
     */
    @Query("DELETE FROM " + TicketMetaEntity.TABLE_NAME + " WHERE purchaseId IN (:list)")
    suspend fun deleteByPurchaseId(list: List<String>): Int

    /**
     * Anonymous tickets (loggedIn = 0) are kept.
     */
    @Query("DELETE FROM " + TicketMetaEntity.TABLE_NAME + " WHERE loggedIn = 1")
    suspend fun deleteAllLoggedIn()

    @Query("DELETE FROM " + TicketMetaEntity.TABLE_NAME)
    suspend fun deleteAll()

    /**
     * Newest purchaseTimeEnd first.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " ORDER BY purchaseTimeEnd DESC")
    suspend fun getAllSortedByPurchaseTime(): List<TicketMetaEntity>

    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE ((validityTimeEnd > :currentTime) AND (loggedIn = 1))")
    fun getUnexpiredTickets(currentTime: Long): Flow<List<TicketMetaEntity>>

    /**
     * With Boolean stored as 0/1, anonymous = true selects loggedIn = 0 rows and false selects
     * logged-in rows.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeEnd < :currentTime AND loggedIn != :anonymous")
    fun getExpiredTickets(currentTime: Long, anonymous: Boolean): Flow<List<TicketMetaEntity>>

    /**
     * Uses the same loggedIn != :anonymous selection as the expired query, for tickets ending
     * after currentTime.
     */
    @Query("SELECT * FROM " + TicketMetaEntity.TABLE_NAME + " WHERE validityTimeEnd > :currentTime AND loggedIn != :anonymous")
    fun getUnexpiredTickets(currentTime: Long, anonymous: Boolean): Flow<List<TicketMetaEntity>>
}
