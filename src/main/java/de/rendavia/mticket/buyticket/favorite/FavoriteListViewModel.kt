/*
 * Pairs each stored favourite with its product and exposes the pairs as LiveData for the list
 * screen. Each new favourites list cancels the product query for the previous list (flatMapLatest)
 * and starts one for the current identifiers. Every product list that query emits is matched back
 * to the favourites by identifier.
 */
package de.rendavia.mticket.buyticket.favorite

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * The customer's favourites, each with the product it is bought as (null when the shop no longer
 * offers it).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FavoriteListViewModel @Inject constructor(
    favoriteRepository: FavoriteRepository,
    productRepository: ProductRepository,
    coDispatchers: CoDispatchers,
    private val ticketSecurityProvider: TicketSecurityProvider?,
) : ViewModel() {

    /**
     * The upstream work runs on the io dispatcher. A favourite without an identifier is left out
     * of the query and always pairs with null. When several products share an identifier, the
     * first one wins.
     */
    val favorites: LiveData<List<Pair<BaseFavorite, BaseProduct?>>> = favoriteRepository
        .getAllAsFlow()
        .flatMapLatest { favorites ->
            productRepository.getProductViewList(favorites.mapNotNull { it.productIdentifier })
                .map { products ->
                    favorites.map { favorite -> favorite to products.firstOrNull { it.productIdentifier == favorite.productIdentifier } }
                }
        }
        .flowOn(coDispatchers.io)
        .asLiveData()
}
