/*
 * Recomputes the personal top-seller list from stored ticket metadata and writes it to the
 * top-seller repository. calculatePersonalTopSeller reads the cached category tree and hands it to
 * sanitizeTicketList. That method loads the tickets and drops those without a next action, those
 * whose product is unsaleable, outside the tree or outside its sale window, and secure tickets
 * when the active backend is not secure. The remaining tickets go to calculateNewTopSellerList,
 * which sums weights per next-action hash, and refreshPersonalTopSellerInDatabase replaces the
 * stored list with the result. Both loads report through callbacks, so the refresh runs only when
 * the repositories invoke them.
 */
package de.rendavia.mticket.peer.ticket

import android.content.Context

import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.category.toModel
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryWrapper
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryWrapperImpl
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapper
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper
import de.rendavia.mticket.model.product.category_tree.TreeNode
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.security.SecurityLevel
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs

import io.ktor.serialization.kotlinx.json.DefaultJson as defaultJson

import java.math.BigDecimal
import java.math.RoundingMode

@Suppress("DEPRECATION")
object PersonalTopSellerCalculationHelper {

    @JvmStatic
    fun calculatePersonalTopSeller(context: Context) {
        val ticketMetaRepositoryWrapper = TicketMetaRepositoryWrapperImpl(context)
        val topSellerRepositoryWrapper = TopSellerRepositoryWrapperImpl(context)
        val productRepositoryWrapper = ProductRepositoryWrapperImpl(context)
        val categoryTree = SharedPrefs.readString(context, MobileShopPrefKey.CATEGORIES_TREE, "")
        // A missing or empty preference gives an empty node list without parsing; otherwise the
        // JSON is decoded as TreeNodeDto entries and converted to the TreeNode model used for the
        // in-tree check.
        val nodes = if (!categoryTree.isNullOrEmpty()) {
            defaultJson.decodeFromString<List<TreeNodeDto>>(categoryTree).map { it.toModel() }
        } else {
            emptyList()
        }
        sanitizeTicketList(
            ticketMetaRepositoryWrapper,
            productRepositoryWrapper,
            nodes,
            context
        ) { sanitizedList: List<BaseTicketMeta> ->
            val calculatedList = calculateNewTopSellerList(sanitizedList, BackendManager.getActiveBackend().key)
            refreshPersonalTopSellerInDatabase(topSellerRepositoryWrapper, calculatedList)
        }
    }

    private fun sanitizeTicketList(
        ticketMetaRepositoryWrapper: TicketMetaRepositoryWrapper,
        productRepositoryWrapper: ProductRepositoryWrapper,
        categoryTree: List<TreeNode>,
        context: Context,
        callback: (List<BaseTicketMeta>) -> Unit
    ) {
        // List order matters: calculateNewTopSellerList gives earlier entries larger weights.
        ticketMetaRepositoryWrapper.getAllSortedByPurchaseTime(object : TicketMetaGetAllCallback {
            override fun onTicketMetasLoaded(list: List<BaseTicketMeta>) {
                val sanitizedList = mutableListOf<BaseTicketMeta>()

                sanitizedList.addAll(list)

                // Tickets without a next action can never become top sellers, so they are dropped
                // before their products are looked up.
                sanitizedList.removeAll { it.topSellerNextAction == null }

                val ticketProductIdentifierList = sanitizedList.mapNotNull { ticketMeta -> ticketMeta.productIdentifier }

                productRepositoryWrapper.getProductsByIdentifierList(
                    ticketProductIdentifierList
                ) { dbList: List<BaseProduct> ->
                    val productList: MutableList<BaseProduct> = ArrayList(dbList)
                    // Network time is read once, so every product is checked against the same
                    // instant.
                    val time = MainComponentLocator.getMainComponent(context).networkTimeUtils.networkTime

                    // The predicate returns false only to keep a product; the window is inclusive
                    // at the start and exclusive at the end, e.g. with saleDateFrom 100,
                    // saleDateTo 200 and time 200 the product is removed.
                    productList.removeAll { product: BaseProduct ->
                        if (!product.isUnsaleable
                            && CategoryTreeHelper.hasProduct(categoryTree, product.productIdentifier)
                        ) {
                            val saleDateFrom = product.saleDateFrom
                            if (saleDateFrom == null
                                || saleDateFrom.time <= time
                            ) {
                                val saleDateTo = product.saleDateTo
                                if (saleDateTo == null || saleDateTo.time > time) {
                                    // we'll keep this entry, as it's not unsaleable, is in the menu, in the time window
                                    return@removeAll false
                                }
                            }
                        }
                        true
                    }

                    // now remove all tickets that have a product that's not in the productList
                    sanitizedList.removeAll { baseTicketMeta: BaseTicketMeta ->
                        !productList.map { it.productIdentifier }.contains(baseTicketMeta.productIdentifier)
                    }

                    // additionally, remove all secure tickets, if we are not secure
                    val ticketSecurityProvider = BackendManager.getActiveBackend().getTicketSecurityProvider(context)
                    // Without a security provider the device counts as not secure.
                    val isSecure =
                        ticketSecurityProvider != null && ticketSecurityProvider.securityLevel == SecurityLevel.SECURE
                    val iter = sanitizedList.iterator()
                    while (iter.hasNext()) {
                        val ticket = iter.next()
                        // Fallback tickets stay even on a non-secure device; only
                        // security-enabled, non-fallback tickets are removed.
                        if (ticket.isTicketSecurityEnabled && !ticket.isTicketSecurityFallback && !isSecure) {
                            iter.remove()
                        }
                    }
                    // The surviving tickets keep their original order.
                    callback(sanitizedList)
                }
            }
        })
    }

    /**
     * The stored list is fully replaced, so hashes missing from the new calculation disappear.
     */
    private fun refreshPersonalTopSellerInDatabase(
        topSellerRepositoryWrapper: TopSellerRepositoryWrapper,
        newPersonalTopSeller: List<BasePersonalTopSeller>
    ) {
        topSellerRepositoryWrapper.deleteAll()
        topSellerRepositoryWrapper.insertAll(newPersonalTopSeller)
    }

    /**
     * The ticket at counted position i (from 0) contributes 1/(i+2), rounded to 10 decimals
     * HALF_UP, and contributions sharing a next-action hash are summed. For example, hashes A, B,
     * A give A = 0.5 + 0.25 = 0.75 and B = 0.3333333333. The counter advances only for tickets
     * whose next action has a hash. The returned list follows HashMap order, not weight.
     */
    fun calculateNewTopSellerList(
        ticketList: List<BaseTicketMeta>,
        backendKey: String,
    ): List<BasePersonalTopSeller> {
        val personalTopSellerMap = HashMap<String, BasePersonalTopSeller>()
        // Starting at 2 makes the first ticket worth 0.5 rather than 1.
        var ticketNumber = 2
        val oneAsDecimal = BigDecimal("1")
        for (ticket in ticketList) {
            if (ticket.topSellerNextAction == null) {
                continue
            }
            ticket.topSellerNextAction?.hash?.let { topSellerNextActionHash ->
                val ticketNumberAsDecimal = ticketNumber.toBigDecimal()
                val personalTopSeller = BasePersonalTopSeller(ticket, backendKey, topSellerNextActionHash)
                if (personalTopSellerMap.containsKey(topSellerNextActionHash)) {
                    // The entry built from the later ticket replaces the stored one and carries
                    // the accumulated weight; if the stored weight is null, the new weight stays
                    // null.
                    val existingPersonalTopSeller: BasePersonalTopSeller? = personalTopSellerMap[topSellerNextActionHash]
                    personalTopSeller.personalTopSellerWeight = existingPersonalTopSeller?.personalTopSellerWeight
                        ?.add(oneAsDecimal.divide(ticketNumberAsDecimal, 10, RoundingMode.HALF_UP))
                    personalTopSellerMap.remove(topSellerNextActionHash)
                } else {
                    personalTopSeller.personalTopSellerWeight =
                        oneAsDecimal.divide(ticketNumberAsDecimal, 10, RoundingMode.HALF_UP)
                }
                ticketNumber++
                personalTopSellerMap[topSellerNextActionHash] = personalTopSeller
            }
        }
        return ArrayList(personalTopSellerMap.values)
    }
}
