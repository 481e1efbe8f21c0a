/*
 * Loads a product through ProductRepository and hands it to a caller-supplied callback, and passes
 * favorite updates on to FavoriteRepository. Both run as coroutines in viewModelScope, so work
 * still pending when the ViewModel is cleared is cancelled. Observers see state only through
 * read-only LiveData.
 */
package de.rendavia.mticket.buyticket.product

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.utils.CoDispatchers

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [ViewModel] to load external products and update favorites.
 */
class ExternalProductViewModel @Inject constructor(
    private val favoriteRepository: FavoriteRepository,
    private val productRepository: ProductRepository,
    private val coDispatchers: CoDispatchers,
): ViewModel(){

    /**
     * Mutable backing fields stay private so only this ViewModel can post values.
     */
    private val _error = MutableLiveData<Throwable>()
    val error: LiveData<Throwable> = _error
    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _baseFavorite = MutableLiveData<BaseFavorite>()
    val baseFavorite: LiveData<BaseFavorite> = _baseFavorite

    /**
     * Returns before the repository update finishes and gives the caller no result.
     */
    fun updateFavorite(favorite: BaseFavorite, summaryResult: SummaryResult, cartProduct: CartProduct) {
        viewModelScope.launch {
            favoriteRepository.updateFavorite(favorite, summaryResult, cartProduct)
        }
    }

    fun loadProductByProductIdentifier(
        identifier: ProductIdentifier,
        callback: GetProductByIdentifierCallback
    ) {
        viewModelScope.launch {
            val product = productRepository.getProductByIdentifier(identifier)

            // invoke the callback on the main thread
            withContext(coDispatchers.main) {
                // Runs on coDispatchers.main whatever context the repository call resumed on; if
                // the scope is cancelled first, the callback never runs.
                callback.onProductLoaded(product)
            }
        }
    }
}
