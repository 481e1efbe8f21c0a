package de.rendavia.mticket.buyticket.favorite

import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BaseFavorite
import kotlinx.coroutines.flow.Flow

/**
 * The customer's favourites: products with their chosen values, saved under a name.
 */
interface FavoriteRepository {
    /** Stores the favourite (replacing the one with its id, if it has one); returns its id. */
    suspend fun insert(favorite: BaseFavorite): Long

    suspend fun deleteAll()

    /** Removes the product favourites whose product is no longer offered. */
    suspend fun deleteFavoritesNotMatchingAProduct()

    suspend fun getAll(): List<BaseFavorite>

    fun getAllAsFlow(): Flow<List<BaseFavorite>>

    suspend fun getById(id: Int): BaseFavorite?

    /** Stores the favourite with the values and summary of a new purchase of it. */
    suspend fun updateFavorite(favorite: BaseFavorite, summaryResult: SummaryResult, cartProduct: CartProduct)
}
