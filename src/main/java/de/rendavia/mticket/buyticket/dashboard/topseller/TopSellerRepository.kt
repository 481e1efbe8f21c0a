package de.rendavia.mticket.buyticket.dashboard.topseller

import de.rendavia.mticket.model.product.BasePersonalTopSeller
import kotlinx.coroutines.flow.Flow

/**
 * The personal top sellers worked out from the customer's purchases.
 */
interface TopSellerRepository {
    suspend fun deleteAll()

    suspend fun insertAll(topSellers: List<BasePersonalTopSeller>)

    suspend fun getById(id: Int): BasePersonalTopSeller?

    /** The three with the highest weight, highest first. */
    suspend fun getTopThree(): List<BasePersonalTopSeller>

    fun getTopThreeAsFlow(): Flow<List<BasePersonalTopSeller>>
}
