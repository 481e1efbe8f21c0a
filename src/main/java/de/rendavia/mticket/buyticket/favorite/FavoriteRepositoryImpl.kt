/*
 * Maps favourites between the BaseFavorite model and BaseFavoriteEntity rows, and uses
 * ProductRepository to drop favourites whose product is gone. The product identifier and ticket
 * action are stored as Gson JSON, with a missing name or identifier stored as an empty string.
 * updateFavorite changes the given object in place and then saves it through insert, so the
 * caller's favourite carries the new summary afterwards.
 */
package de.rendavia.mticket.buyticket.favorite

import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketAction
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FavoriteRepositoryImpl @Inject constructor(
    private val favoriteDao: FavoriteDao,
    private val productRepository: ProductRepository,
) : FavoriteRepository {

    override suspend fun insert(favorite: BaseFavorite): Long = favoriteDao.insert(favorite.toEntity())

    override suspend fun deleteAll() = favoriteDao.deleteAll()

    // Favourites of external products are not in the product list and stay.
    override suspend fun deleteFavoritesNotMatchingAProduct() {
        // Rows are deleted one at a time while walking a list read before the loop, so rows added
        // during the loop are not checked.
        for (favorite in getAll()) {
            if (favorite.isExternalProduct) continue
            val identifier = favorite.productIdentifier
            // A favourite with no identifier is deleted too, since no product can match it.
            if (identifier == null || productRepository.getProductByIdentifier(identifier) == null) {
                favoriteDao.delete(favorite.favoriteId)
            }
        }
    }

    override suspend fun getAll(): List<BaseFavorite> = favoriteDao.getAll().map { it.toModel() }

    override fun getAllAsFlow(): Flow<List<BaseFavorite>> = favoriteDao.getAllAsFlow().map { list -> list.map { it.toModel() } }

    override suspend fun getById(id: Int): BaseFavorite? = favoriteDao.getById(id)?.toModel()

    override suspend fun updateFavorite(favorite: BaseFavorite, summaryResult: SummaryResult, cartProduct: CartProduct) {
        favorite.setFavoriteJsonFieldSummary(GsonUtils.getGson().toJson(summaryResult))
        // With no ticket action, the cart product is not stored and only the summary changes.
        favorite.ticketAction?.setCartProduct(cartProduct)
        insert(favorite)
    }

    private fun BaseFavorite.toEntity() = BaseFavoriteEntity(
        id = favoriteId,
        favoriteName = favoriteName.orEmpty(),
        productIdentifier = productIdentifier?.serializedJsonString.orEmpty(),
        productRef = productRef,
        productPath = productPath,
        favoriteFieldSummary = favoriteJsonFieldSummary,
        nextActionType = ticketAction?.action,
        nextAction = ticketAction?.let { GsonUtils.getGson().toJson(it, TicketAction::class.java) },
    )

    private fun BaseFavoriteEntity.toModel() = BaseFavorite().also { favorite ->
        val gson = GsonUtils.getGson()
        favorite.setFavoriteId(id)
        favorite.setFavoriteName(favoriteName)
        // An empty string, which toEntity writes for a null identifier, reads back as null instead
        // of going to Gson.
        favorite.setProductIdentifier(productIdentifier.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, ProductIdentifier::class.java) })
        favorite.setProductRef(productRef)
        favorite.setProductPath(productPath)
        favorite.setFavoriteJsonFieldSummary(favoriteFieldSummary)
        favorite.setTicketAction(nextAction?.let { gson.fromJson(it, TicketAction::class.java) })
    }
}
