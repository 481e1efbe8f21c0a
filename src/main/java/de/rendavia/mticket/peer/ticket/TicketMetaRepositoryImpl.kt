/*
 * Converts ticket metas between the BaseTicketMeta model and TicketMetaEntity and hands each query
 * to the DAO, turning rows back into models one by one. Queries that split tickets into expired
 * and unexpired read the current time from the time provider once, when the query is built. A
 * returned Flow therefore keeps filtering against that fixed instant for as long as it is
 * collected. The companion's two converters are the only translation between model and entity. The
 * action list and the activation travel as JSON through GsonUtils' Gson, and the return-trip dates
 * travel as epoch milliseconds.
 */
package de.rendavia.mticket.peer.ticket

import com.google.gson.reflect.TypeToken
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.action.TicketAction
import de.rendavia.mticket.model.ticket.activation.Activation
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.mticket.utils.TimeProviderImpl
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The stored ticket metas; "expired" and "unexpired" are measured against the network time.
 */
class TicketMetaRepositoryImpl @Inject constructor(
    private val ticketMetaDao: TicketMetaDao,
    private val coDispatchers: CoDispatchers,
    private val timeProvider: TimeProviderImpl,
) : TicketMetaRepository {

    /**
     * Read again on each access, so every query built below sees the time of its own call, not the
     * time the repository was created.
     */
    private val now: Long
        get() = timeProvider.currentTimeMillis()

    /**
     * Goes through toEntity below, so a null metaId is stored as the purchase id and a null title
     * as an empty string.
     */
    override suspend fun insert(meta: BaseTicketMeta) = ticketMetaDao.insert(meta.toEntity())

    /**
     * The time is captured once here, so a collector that stays subscribed keeps seeing tickets
     * judged against that instant even as real time moves on.
     */
    override fun getUnexpiredTicketsAsFlow(anonymous: Boolean): Flow<List<BaseTicketMeta>> =
        ticketMetaDao.getUnexpiredTickets(now, anonymous).toModels()

    /**
     * Same fixed-instant rule as the unexpired flow above.
     */
    override fun getExpiredTicketsAsFlow(anonymous: Boolean): Flow<List<BaseTicketMeta>> =
        ticketMetaDao.getExpiredTickets(now, anonymous).toModels()

    override suspend fun getUnexpiredTickets(before: Long): List<BaseTicketMeta> =
        ticketMetaDao.getUnexpiredTickets(now, before).map { it.toModel() }

    /**
     * Delegates with before set to Long.MAX_VALUE, the largest Long, so any bound of the form
     * "earlier than before" excludes nothing.
     */
    override suspend fun getUnexpiredTickets(): List<BaseTicketMeta> = getUnexpiredTickets(Long.MAX_VALUE)

    override suspend fun getAllSortedByPurchaseTime(): List<BaseTicketMeta> =
        ticketMetaDao.getAllSortedByPurchaseTime().map { it.toModel() }

    /**
     * orEmpty turns a null result from the DAO into an empty list, so callers never get null.
     */
    override suspend fun getAll(): List<BaseTicketMeta> = ticketMetaDao.getAll().orEmpty().map { it.toModel() }

    /**
     * Suspends until the anonymous-tickets Flow emits its first list, returns that list and stops
     * collecting.
     */
    override suspend fun getAnonymousTickets(): List<BaseTicketMeta> = getAnonymousTicketsAsFlow().first()

    override fun getAnonymousTicketsAsFlow(): Flow<List<BaseTicketMeta>> = ticketMetaDao.getAnonymousTickets().toModels()

    /**
     * Built on getAnonymousTickets, so it also waits for the flow's first emission.
     */
    override suspend fun hasAnonymousTickets(): Boolean = getAnonymousTickets().isNotEmpty()

    /**
     * Null when the DAO returns null; otherwise the row converted with toModel.
     */
    override suspend fun getTicketById(purchaseId: String): BaseTicketMeta? =
        ticketMetaDao.getTicketByPurchaseId(purchaseId)?.toModel()

    override fun getTicketByIdAsFlow(purchaseId: String): Flow<BaseTicketMeta> =
        ticketMetaDao.getTicketByPurchaseIdAsFlow(purchaseId).map { it.toModel() }

    override suspend fun getTicketsByIds(ticketIds: List<String>): List<BaseTicketMeta> =
        ticketMetaDao.getTicketsByPurchaseIds(ticketIds).map { it.toModel() }

    override suspend fun deleteAll() = ticketMetaDao.deleteAll()

    /**
     * Runs in the background; the caller doesn't wait.
     */
    override fun deleteAllLoggedIn() {
        // Because the coroutine is launched in a fresh CoroutineScope, an exception thrown by the
        // delete does not reach the caller of this method.
        CoroutineScope(coDispatchers.io).launch { ticketMetaDao.deleteAllLoggedIn() }
    }

    override suspend fun deleteByPurchaseId(list: List<String>): Int = ticketMetaDao.deleteByPurchaseId(list)

    override suspend fun update(purchaseId: String, hasTemplate: Boolean, isLoading: Boolean, hasDownloadError: Boolean) =
        ticketMetaDao.update(purchaseId, hasTemplate, isLoading, hasDownloadError)

    /**
     * True only when the DAO reports exactly one updated row; a count of 0 gives false, and so
     * would any count above 1.
     */
    override suspend fun updateTicket(baseTicketMeta: BaseTicketMeta): Boolean = updateTickets(listOf(baseTicketMeta)) == 1

    override suspend fun updateTickets(list: List<BaseTicketMeta>): Int = ticketMetaDao.update(list.map { it.toEntity() })

    /**
     * A null from the DAO becomes 0L, so a result of 0 can mean either no value or the epoch
     * itself.
     */
    override suspend fun getMinimumValidityBegin(currentTime: Long, deviceIdentifier: String): Long =
        ticketMetaDao.getMinimumValidityBegin(currentTime, deviceIdentifier) ?: 0L

    /**
     * Same null-to-0L rule as getMinimumValidityBegin.
     */
    override suspend fun getMaximumValidityEnd(currentTime: Long, deviceIdentifier: String): Long =
        ticketMetaDao.getMaximumValidityEnd(currentTime, deviceIdentifier) ?: 0L

    /**
     * The time is fixed at call time, as in the other flows; amount is passed to the DAO
     * unchanged.
     */
    override fun getNewestTicketsAsFlow(amount: Int): Flow<List<BaseTicketMeta>> =
        ticketMetaDao.getValidTickets(now, amount).toModels()

    /**
     * Applies toModel to every row of each list the Flow emits, so each emission yields a new list
     * of new BaseTicketMeta objects.
     */
    private fun Flow<List<TicketMetaEntity>>.toModels() = map { list -> list.map { it.toModel() } }

    companion object {
        /**
         * Gson needs this TypeToken to keep the element type List<TicketAction> when writing and
         * reading nextActions; a plain List class would lose it to type erasure.
         */
        private val actionsType = object : TypeToken<List<TicketAction>>() {}.type

        /**
         * Replaces nulls with fallbacks. metaId falls back to purchaseId, and title, customerCode
         * and distributionMethod fall back to empty strings. A null action list is written as an
         * empty JSON array, so a meta with no actions stores "[]". Return-trip Dates become epoch
         * milliseconds or stay null.
         */
        internal fun BaseTicketMeta.toEntity() = TicketMetaEntity(
            metaId = metaId ?: purchaseId,
            purchaseId = purchaseId,
            title = title ?: "",
            description = description,
            anonymous = isAnonymous,
            customerCode = customerCode ?: "",
            validityBegin = validityBegin,
            validityEnd = validityEnd,
            displayValidityEnd = displayValidEnd,
            displayTicketTemplateEnd = displayTicketTemplateEnd,
            validDateTime = validDatetimeString,
            purchaseTimestamp = purchaseDatetime,
            distributionMethod = distributionMethod ?: "",
            nextActions = GsonUtils.getGson().toJson(ticketActions ?: emptyList<TicketAction>(), actionsType),
            price = priceString,
            vat = vatString,
            currency = currency,
            deviceIdentifier = deviceIdentifier,
            activation = GsonUtils.getGson().toJson(activation),
            returnTripValidityBegin = returnTripValidityBegin?.time,
            returnTripValidityEnd = returnTripValidityEnd?.time,
            hasTemplate = hasTemplate(),
            loading = isLoading,
            hasDownloadError = hasDownloadError(),
            ticketSecurityEnabled = isTicketSecurityEnabled,
            ticketSecurityFallback = isTicketSecurityFallback,
        )

        /**
         * Reverses toEntity field by field on a new BaseTicketMeta. The fallbacks are not undone,
         * so a meta stored with a null title reads back with an empty one, and a meta stored
         * without actions reads back with an empty list.
         */
        internal fun TicketMetaEntity.toModel() = BaseTicketMeta().also { meta ->
            meta.metaId = metaId
            meta.purchaseId = purchaseId
            meta.title = title
            meta.description = description
            meta.isAnonymous = anonymous
            meta.customerCode = customerCode
            meta.validityBegin = validityBegin
            meta.validityEnd = validityEnd
            meta.displayValidEnd = displayValidityEnd
            meta.displayTicketTemplateEnd = displayTicketTemplateEnd
            meta.validDatetimeString = validDateTime
            meta.purchaseDatetime = purchaseTimestamp
            meta.distributionMethod = distributionMethod
            // Parsed with actionsType, so the result holds TicketAction objects rather than
            // generic maps.
            meta.ticketActions = GsonUtils.getGson().fromJson<List<TicketAction>>(nextActions, actionsType)
            meta.priceString = price
            meta.vatString = vat
            meta.currency = currency
            meta.deviceIdentifier = deviceIdentifier
            // Gson writes a null activation as the JSON text null, which this call reads back as
            // null.
            meta.activation = GsonUtils.getGson().fromJson(activation, Activation::class.java)
            meta.returnTripValidityBegin = returnTripValidityBegin?.let { Date(it) }
            meta.returnTripValidityEnd = returnTripValidityEnd?.let { Date(it) }
            meta.setTemplate(hasTemplate)
            meta.isLoading = loading
            meta.setDownloadError(hasDownloadError)
            meta.isTicketSecurityEnabled = ticketSecurityEnabled
            meta.isTicketSecurityFallback = ticketSecurityFallback
        }
    }
}
