package de.rendavia.mticket.buyticket.productvoucher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.cartprice.Voucher
import de.rendavia.mticket.model.cartprice.VoucherProduct
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Redeeming a voucher code: the backend prices the cart with the code added and answers with the
 * voucher and the products it is valid for; of those the products of the local catalogue are
 * offered.
 */
class ProductVoucherViewModel @Inject constructor(
    private val coDispatchers: CoDispatchers,
    private val productRepository: ProductRepository,
    private val cartPriceRequestHandler: CartPriceRequestHandler,
    private val cartContextStorage: CartContextStorage,
    private val session: MobileShopSession,
) : ViewModel() {

    /**
     * The voucher screen works on its own copy of the global cart context; it goes back to the
     * global one (persistCartContext) before the product or summary screen is shown.
     */
    private val cartContext: CartContext = cartContextStorage.cartContext.copy()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _cartPriceResponse = MutableStateFlow<Event<CartPriceResponse>>(Event.handled())
    val cartPriceResponse: StateFlow<Event<CartPriceResponse>> = _cartPriceResponse

    private val _error = MutableStateFlow<Event<Throwable>>(Event.handled())
    val error: StateFlow<Event<Throwable>> = _error

    /**
     * Runs while the fragment is started: the continue button shows the request's progress, the
     * answer goes to the fragment and a failed request shows an error dialog.
     */
    suspend fun onCreateCollector(fragment: ProductVoucherFragment) {
        coroutineScope {
            launch {
                loading.collect { fragment.continueButton.isLoading = it }
            }
            launch {
                cartPriceResponse.collect { event -> event.once { fragment.handleCartPriceResponse(it) } }
            }
            launch {
                error.collect { event ->
                    event.once { CustomErrorDialog.build(fragment.requireContext(), it).show() }
                }
            }
        }
    }

    /**
     * Prices the cart of this screen with the voucher code added (the code is sent without type
     * and products; the backend fills them in).
     */
    fun getCartPrice(voucherCode: String) {
        viewModelScope.launch {
            _loading.value = true
            try {
                val requestBody = cartContext.cartPriceRequestBody.copy()
                requestBody.cart.removeVoucher(voucherCode)
                requestBody.cart.addVoucher(Voucher(voucherCode, null, emptyList()))
                val response = cartPriceRequestHandler.getCartPrice(requestBody.toDto(), session.isAnonymous)
                val cartPriceResponse = CartPriceResponse.fromDto(response.result)
                if (cartPriceResponse.cart.summary?.errors.isNullOrEmpty()) {
                    // the code is valid: the cart keeps it, so that the purchase is priced with it
                    cartContext.cartPriceRequestBody = requestBody
                    cartContext.cartPriceResponse = cartPriceResponse
                }
                _cartPriceResponse.value = Event(cartPriceResponse)
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Hands the cart of this screen back as the global cart context.
     */
    fun persistCartContext() {
        cartContextStorage.cartContext = cartContext.copy()
    }

    /**
     * Keeps the voucher's products that the local catalogue has and that are for sale, in the
     * voucher's order, with their names for the choice dialog (same order). The callback runs on
     * the main thread.
     */
    fun filterAvailableProducts(products: List<VoucherProduct>, callback: VoucherProductsFilteredCallback) {
        viewModelScope.launch {
            val filtered = mutableListOf<VoucherProduct>()
            val names = mutableListOf<String>()
            withContext(coDispatchers.io) {
                for (voucherProduct in products) {
                    val product = voucherProduct.productIdentifier?.let { productRepository.getProductByIdentifier(it) }
                    if (product != null && !product.isUnsaleable) {
                        filtered.add(voucherProduct)
                        names.add(product.ticketName ?: "")
                    }
                }
            }
            withContext(coDispatchers.main) {
                callback.onVoucherFiltered(filtered to names)
            }
        }
    }

    interface VoucherProductsFilteredCallback {
        fun onVoucherFiltered(data: Pair<List<VoucherProduct>, List<String>>)
    }
}
