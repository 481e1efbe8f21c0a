/*
 * Stores personal top sellers as TopSellerDao rows and reads them back. On the way in, nullable
 * text becomes empty strings, the weight becomes a plain decimal string, and the product
 * identifier, parameters and ticket action become Gson JSON. On the way out, the JSON and the
 * weight are parsed back. Both the one-shot read and the flow read fetch every row and cut it to
 * three in topThree, so sorting happens in memory rather than in the query.
 */
package de.rendavia.mticket.buyticket.dashboard.topseller

import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.model.product.BaseTopSellerEntity
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketAction
import de.rendavia.mticket.peer.product.TopSellerDao
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TopSellerRepositoryImpl @Inject constructor(
    private val topSellerDao: TopSellerDao,
) : TopSellerRepository {

    override suspend fun deleteAll() = topSellerDao.deleteAll()

    override suspend fun insertAll(topSellers: List<BasePersonalTopSeller>) =
        topSellerDao.insertAll(topSellers.map { it.toEntity() })

    override suspend fun getById(id: Int): BasePersonalTopSeller? = topSellerDao.getById(id)?.toModel()

    override suspend fun getTopThree(): List<BasePersonalTopSeller> = topThree(topSellerDao.getAll())

    override fun getTopThreeAsFlow(): Flow<List<BasePersonalTopSeller>> = topSellerDao.getAllAsFlow().map(::topThree)

    /**
     * A missing weight sorts as zero, and sortedByDescending is stable, so equal weights keep the
     * DAO's row order. For example, weights 5, null, 7, 2 give 7, 5, 2. With fewer than three
     * rows, all of them are returned.
     */
    private fun topThree(entities: List<BaseTopSellerEntity>) =
        entities.map { it.toModel() }.sortedByDescending { it.personalTopSellerWeight ?: BigDecimal.ZERO }.take(3)

    private fun BasePersonalTopSeller.toEntity() = BaseTopSellerEntity(
        id = personalTopSellerId,
        name = personalTopSellerName.orEmpty(),
        productIdentifier = productIdentifier?.serializedJsonString.orEmpty(),
        description = personalTopSellerTicketDescription,
        parameter = GsonUtils.getGson().toJson(parameters),
        parameterHash = parametersHash.orEmpty(),
        weight = (personalTopSellerWeight ?: BigDecimal.ZERO).toPlainString(),
        nextActionType = ticketAction?.action.orEmpty(),
        nextAction = ticketAction?.let { GsonUtils.getGson().toJson(it, TicketAction::class.java) }.orEmpty(),
    )

    private fun BaseTopSellerEntity.toModel(): BasePersonalTopSeller {
        val gson = GsonUtils.getGson()
        return BasePersonalTopSeller(
            id,
            name,
            description,
            gson.fromJson(productIdentifier, ProductIdentifier::class.java),
            gson.fromJson(parameter, CartProduct::class.java),
            parameterHash,
            weight.toBigDecimalOrNull() ?: BigDecimal.ZERO,
            nextAction.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, TicketAction::class.java) },
        )
    }
}
