package de.rendavia.mticket.buyticket.dashboard.topseller

import de.rendavia.mticket.model.product.BasePersonalTopSeller

/**
 * [TopSellerRepository] for callers outside coroutines: each call runs in the background.
 */
interface TopSellerRepositoryWrapper {
    fun deleteAll()

    fun insertAll(topSellers: List<BasePersonalTopSeller>)
}
