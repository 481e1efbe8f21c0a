package de.rendavia.mticket.buyticket.summary

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The cart of the checkout: its prices come from the backend's cart price request, and a payment
 * method is preselected when the customer has not chosen one.
 */
class SummaryViewModel @Inject constructor(
    private val cartPriceRequestHandler: CartPriceRequestHandler,
    private val session: MobileShopSession,
    private val cartContextStorage: CartContextStorage,
    private val coDispatchers: CoDispatchers,
    private val paymentMethodHandler: PaymentMethodHandler,
    private val productRepository: ProductRepository,
) : ViewModel() {

    private val _cartContext = MutableLiveData(cartContextStorage.cartContext)
    val cartContext: LiveData<CartContext> = _cartContext

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<Event<Throwable>>()
    val error: LiveData<Event<Throwable>> = _error

    /**
     * Asks the backend for the prices of the cart and keeps the answer in the global cart context.
     */
    fun refreshCart() {
        viewModelScope.launch {
            _loading.value = true
            try {
                val context = cartContextStorage.cartContext
                val response = cartPriceRequestHandler.getCartPrice(context.cartPriceRequestBody.toDto(), session.isAnonymous)
                val updated = context.copy(cartPriceResponse = CartPriceResponse.fromDto(response.result))
                if (updated.payment == null) {
                    updated.payment = paymentMethodHandler.getPreselectedPayment(updated.cartPriceResponse?.paymentMethods ?: emptyList())
                }
                cartContextStorage.cartContext = updated
                _cartContext.value = updated
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Shows the cart context as another screen (payment list, product) left it.
     */
    fun reloadCartContext() {
        _cartContext.value = cartContextStorage.cartContext
    }
}
