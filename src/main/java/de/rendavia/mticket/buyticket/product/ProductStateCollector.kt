package de.rendavia.mticket.buyticket.product

import android.view.View
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.view.ProductFieldHandler
import de.rentero.mobile.android.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Shows the state of [ProductViewModel] on the product screen while it is started: the product
 * (its form), price, proceed button, quick checkout, the answers of price and validation requests,
 * the validity hint, errors and the progress of requests.
 */
suspend fun collectProductState(fragment: ProductFragment) = coroutineScope {
    val viewModel = fragment.viewModel
    launch {
        viewModel.currentProduct.filterNotNull().collect { fragment.showProduct(it) }
    }
    launch {
        viewModel.price.collect(ProductPriceCollector(fragment))
    }
    launch {
        viewModel.proceedButtonState.collect(ProductProceedButtonCollector(fragment))
    }
    launch {
        viewModel.quickCheckoutButtonType.collect { fragment.updateQuickBuyButton(it) }
    }
    launch {
        viewModel.cartPriceResponseEvents.collect { event -> event.once { fragment.handleCartPriceResponse(it) } }
    }
    launch {
        viewModel.validationEvents.collect { event ->
            event.once { fragment.handleCartValidityInfo(it.type, it.cartContext) }
        }
    }
    launch {
        viewModel.validityHint.collect { message ->
            if (message != null && fragment.validityHintDialog?.isShowing != true) {
                fragment.validityHintDialog = fragment.showValidityHintDialog(message)
            }
        }
    }
    launch {
        viewModel.errorEvents.collect { event ->
            // a failed request ends the progress state of the screen before the error is shown
            if (!viewModel.loading.value) {
                fragment.setViewsDisabledTemporary(false)
                fragment.view?.findViewById<View>(R.id.progressContainer)?.visibility = View.GONE
                fragment.mBtnUnregistered.isLoading = false
                fragment.mQuickCheckoutContainer.resetSwipeButton()
            }
            ProductErrorEventCollector(fragment).emit(event)
        }
    }
    launch {
        viewModel.loading.collect { loading ->
            fragment.mBtnProceed.isLoading = loading
            if (!loading) {
                fragment.mBtnUnregistered.isLoading = false
            }
        }
    }
}

/**
 * While the product screen is resumed with the form of a product: the favourite buttons. A
 * product opened from a favourite can update it; another one can be added as favourite when the
 * backend has favourites and the product may be stored.
 */
suspend fun collectProductFieldsOnResume(fragment: ProductFragment, handler: ProductFieldHandler) = coroutineScope {
    val viewModel = fragment.viewModel
    fragment.weirdMarginHackPleaseExplainThis(handler)
    launch {
        combine(viewModel.currentProduct, viewModel.favorite) { product, favorite -> product to favorite }
            .collect { (product, favorite) ->
                val favoritesAvailable = BackendManager.getActiveBackend().hasFeatureFavorites() &&
                    product != null && product.isStorableAsFavorite && !product.isUnsaleable
                fragment.mBtnFavoriteSave.visibility = if (favoritesAvailable && favorite != null) View.VISIBLE else View.GONE
                fragment.mBtnFavoriteAdd.visibility = if (favoritesAvailable && favorite == null) View.VISIBLE else View.GONE
            }
    }
}
