package de.rendavia.mticket.buyticket.product

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mticket.EosFragmentManager
import de.rendavia.mticket.PresetMatchingResult
import de.rendavia.mticket.MatchingResult
import de.rendavia.mticket.RenteroLibraryProduct
import de.rendavia.mticket.RenteroLibraryProductMatcher
import de.rendavia.mticket.RenteroLibraryProductPresetMatcher
import de.rendavia.mticket.RenteroLibrarySimpleProduct
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl.QuickCheckoutButtonType
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.buy.BuyRequestBody
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.location.BaseLocation
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketActionInternal
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.tracking.TrackingProduct
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The product screen: which product is shown (loaded by identifier, favourite, top seller, ticket
 * action or the host's product data), the cart product of its form, and the cart context of the
 * screen with the backend's prices. The context is the screen's own copy; it becomes the global
 * cart context (persistCartContextToGlobalCartContext) before the summary, payment list or login
 * is shown. From the context follow the proceed button and the quick checkout.
 */
class ProductViewModel @AssistedInject constructor(
    creditRepository: CreditRepository,
    private val productRepository: ProductRepository,
    private val topSellerRepository: TopSellerRepository,
    private val favoriteRepository: FavoriteRepository,
    tConnectRepository: TConnectRepository,
    private val productMatcher: RenteroLibraryProductMatcher,
    private val productPresetMatcher: RenteroLibraryProductPresetMatcher,
    private val cartContextStorage: CartContextStorage,
    private val cartPriceRequestHandler: CartPriceRequestHandler,
    private val session: MobileShopSession,
    private val sharedPrefsWrapper: SharedPrefsWrapper,
    proceedButtonChangeUseCase: ProceedButtonChangeUseCaseImpl,
    quickCheckoutButtonChangeUseCase: QuickCheckoutButtonChangeUseCaseImpl,
    private val buyRequestUseCase: BuyRequestUseCase,
    @Assisted private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    @AssistedFactory
    interface Factory : de.rendavia.mticket.viewmodels.SavedStateViewModelFactory<ProductViewModel>

    /**
     * With the shopping cart the product joins the products of the global cart; otherwise it is
     * bought alone.
     */
    private val _cartContext = MutableStateFlow(
        if (BackendManager.getActiveBackend().hasFeatureShoppingCart()) cartContextStorage.cartContext.copy() else CartContext(),
    )
    val cartContext: StateFlow<CartContext> = _cartContext

    /**
     * The guid of the product in the cart: a new one for a new product, the cart product's one when
     * a product of the cart is changed.
     */
    private val _guid = MutableStateFlow(savedStateHandle.get<String>(KEY_GUID) ?: UUID.randomUUID().toString())
    val guid: StateFlow<String> = _guid

    private val _isChangeOnExistingProduct = MutableStateFlow(false)
    val isChangeOnExistingProduct: StateFlow<Boolean> = _isChangeOnExistingProduct

    private val _currentProduct = MutableStateFlow<BaseProduct?>(null)
    val currentProduct: StateFlow<BaseProduct?> = _currentProduct

    // A plain field: a StateFlow keeps its value when the new one equals it, and the form's new
    // cart product equals the old one (CartProduct.equals compares the guid only).
    private var _cartProduct: CartProduct? = null
    val cartProductAsFlow: Flow<CartProduct?>
        get() = flowOf(_cartProduct)
    val cartProduct: CartProduct?
        get() = _cartProduct

    private val _origin = MutableStateFlow<String?>(null)
    val origin: StateFlow<String?> = _origin

    /**
     * The favourite the product was opened from; saving the form updates it.
     */
    private val _favorite = MutableStateFlow<BaseFavorite?>(null)
    val favorite: StateFlow<BaseFavorite?> = _favorite

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _errorEvents = MutableStateFlow<Event<ProductErrorEvent>>(Event.handled())
    val errorEvents: StateFlow<Event<ProductErrorEvent>> = _errorEvents

    private val _cartPriceResponseEvents = MutableStateFlow<Event<CartPriceResponse>>(Event.handled())
    val cartPriceResponseEvents: StateFlow<Event<CartPriceResponse>> = _cartPriceResponseEvents

    private val _validationEvents = MutableStateFlow<Event<ValidationEvent>>(Event.handled())
    val validationEvents: StateFlow<Event<ValidationEvent>> = _validationEvents

    /**
     * The product's validity hint while it is to be shown: once a product is loaded, unless the
     * customer chose never to see it again; null after the dialog is closed.
     */
    private val _validityHint = MutableStateFlow<String?>(null)
    val validityHint: StateFlow<String?> = _validityHint
    private var validityHintShown = savedStateHandle.get<Boolean>(KEY_VALIDITY_HINT_SHOWN) ?: false

    val creditInfoList: StateFlow<List<CreditInfo>> = creditRepository.getCreditInfos()
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A login comes before the purchase while nobody is logged in (and no anonymous purchase was
     * accepted), provided the backend offers a login: the native one, or the connect login with at
     * least one server.
     */
    private val isLoginStepNeeded: Flow<Boolean> = combine(
        session.authTypeAsFlow,
        tConnectRepository.getAllAsFlow().catch { emit(emptyList()) },
        _cartContext,
    ) { authType, tConnectServers, cartContext ->
        val backend = BackendManager.getActiveBackend()
        val loginAvailable = backend.hasFeatureNativeLogin() || (backend.hasFeatureRenteroConnect() && tConnectServers.isNotEmpty())
        authType == MobileShopAuthType.NONE && !cartContext.isLoginAccepted && loginAvailable
    }

    private val hasCartContextStorageVoucher: Boolean
        get() = cartContextStorage.cartContext.cartPriceRequestBody.cart.hasVoucher()

    val proceedButtonState: StateFlow<ProductProceedButtonState> = proceedButtonChangeUseCase
        .getProceedButtonInformation(
            _cartContext,
            _isChangeOnExistingProduct,
            isLoginStepNeeded,
            _guid,
            creditInfoList,
            hasCartContextStorageVoucher,
        )
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProceedButtonChangeUseCaseImpl.NEXT_STEP_DEFAULT)

    val quickCheckoutButtonType: StateFlow<QuickCheckoutButtonType> = quickCheckoutButtonChangeUseCase
        .getQuickCheckoutButtonType(
            _currentProduct.map { it?.isAnonymous ?: false },
            _guid,
            _cartContext.map { it.cartPriceResponse },
            hasCartContextStorageVoucher,
        )
        .stateIn(viewModelScope, SharingStarted.Eagerly, QuickCheckoutButtonType.NoQuickCheckout)

    val quickBuyType: StateFlow<QuickBuyType> = quickCheckoutButtonType
        .map { type ->
            when (type) {
                is QuickCheckoutButtonType.QuickCheckoutAvailable -> QuickBuyType.QUICK_CHECKOUT
                is QuickCheckoutButtonType.ContinueWithoutRegistration -> QuickBuyType.CONTINUE_WITHOUT_REGISTRATION
                QuickCheckoutButtonType.NoQuickCheckout -> QuickBuyType.NONE
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, QuickBuyType.NONE)

    /**
     * Price and currency of the product in the last price answer.
     */
    val price: Flow<Pair<java.math.BigDecimal, String>?> = combine(_cartContext, _guid) { cartContext, guid ->
        val product = cartContext.cartPriceResponse?.cart?.getProduct(guid)
        val price = product?.price
        if (price != null) price to (product.currency ?: "") else null
    }

    private var priceJob: Job? = null

    fun updateCartContext(cartContext: CartContext) {
        _cartContext.value = cartContext
    }

    /**
     * A guid of a product that is in the global cart means the product is changed.
     */
    fun setGuid(guid: String) {
        _guid.value = guid
        savedStateHandle[KEY_GUID] = guid
        _isChangeOnExistingProduct.value = cartContextStorage.cartContext.cartPriceRequestBody.cart.getProduct(guid) != null
    }

    fun setCartProduct(cartProduct: CartProduct?) {
        _cartProduct = cartProduct
    }

    fun setOrigin(origin: String) {
        _origin.value = origin
    }

    fun setProduct(product: BaseProduct) {
        _currentProduct.value = product
        if (!validityHintShown && product.hasInstantlyValidityHint() &&
            sharedPrefsWrapper.getBooleanPreference(MobileShopPrefKey.SHOW_VALIDITY_HINT, true)
        ) {
            _validityHint.value = product.instantlyValidityHint
        }
    }

    fun onValidityHintMessageClosed() {
        validityHintShown = true
        savedStateHandle[KEY_VALIDITY_HINT_SHOWN] = true
        _validityHint.value = null
    }

    fun loadProductByIdentifier(productIdentifier: ProductIdentifier) {
        loadProduct { productRepository.getProductByIdentifier(productIdentifier) }
    }

    fun setProductByFavoriteId(id: Long) {
        loadProduct {
            val favorite = favoriteRepository.getById(id.toInt()) ?: return@loadProduct null
            _favorite.value = favorite
            takeOverCartProduct(favorite.cartProduct)
            favorite.productIdentifier?.let { productRepository.getProductByIdentifier(it) }
        }
    }

    fun setProductByTopSellerId(id: Int) {
        loadProduct {
            val topSeller = topSellerRepository.getById(id) ?: return@loadProduct null
            topSeller.parameters?.let { takeOverCartProduct(it) }
            topSeller.productIdentifier?.let { productRepository.getProductByIdentifier(it) }
        }
    }

    fun setProductByTicketAction(ticketAction: TicketActionInternal) {
        loadProduct {
            val cartProduct = ticketAction.cartProduct ?: return@loadProduct null
            takeOverCartProduct(cartProduct)
            cartProduct.productIdentifier?.let { productRepository.getProductByIdentifier(it) }
        }
    }

    /**
     * The host's product data: the product of the matching name, with the data's presets
     * (quantity, zones, stops, validity begin) in the form.
     */
    fun setProductByProductData(arguments: Bundle) {
        val data = BundleCompat.getParcelable(arguments, DATA_PRODUCT, RenteroLibraryProduct::class.java) ?: return
        loadProduct {
            when (val result = productMatcher.getBaseProductForMatchingProduct(data)) {
                is MatchingResult.Found -> {
                    _cartProduct = presetCartProduct(
                        CartProduct(result.product.productIdentifier),
                        data.quantity, data.validityBegin, data.tariffZoneIdentifiers,
                        data.startLocation, data.viaLocations, data.destinationLocation,
                    )
                    result.product
                }
                else -> null
            }
        }
    }

    /**
     * The host's simple product data: a product preset of the backend, with the data's presets on
     * top of the preset's cart product.
     */
    fun setProductBySimpleProductData(arguments: Bundle) {
        val data = BundleCompat.getParcelable(arguments, DATA_SIMPLE_PRODUCT, RenteroLibrarySimpleProduct::class.java) ?: return
        loadProduct {
            val identifier = data.identifier ?: return@loadProduct null
            when (val result = productPresetMatcher.getProductPresetByIdentifier(identifier)) {
                is PresetMatchingResult.Found -> {
                    val cartProduct = result.preset.cartProduct?.let { copyOf(it) } ?: CartProduct(result.product.productIdentifier)
                    cartProduct.guid = _guid.value
                    _cartProduct = presetCartProduct(
                        cartProduct,
                        data.quantity, data.validityBegin, data.tariffZoneIdentifiers,
                        data.startLocation, data.viaLocations, data.destinationLocation,
                    )
                    result.product
                }
                else -> null
            }
        }
    }

    fun setProductByExternalProduct(arguments: Bundle) {
        val product = BundleCompat.getParcelable(arguments, EXTERNAL_BASE_PRODUCT, BaseProduct::class.java)
        if (product != null) {
            setProduct(product)
        } else {
            _errorEvents.value = Event(ProductErrorEvent.ProductNotFoundEvent)
        }
    }

    /**
     * Asks the backend for the price of the cart with the current cart product. A newer request
     * replaces one that is still running (the form changes while the customer types).
     */
    fun requestCartPrice() {
        priceJob?.cancel()
        priceJob = viewModelScope.launch {
            try {
                _cartPriceResponseEvents.value = Event(fetchCartPrice(null))
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                _errorEvents.value = Event(ProductErrorEvent.ThrowableEvent(throwable))
            }
        }
    }

    /**
     * The price answer for the current form: the running request's, or a new one.
     */
    suspend fun getCartPriceResponse(): CartPriceResponse {
        priceJob?.join()
        val response = _cartContext.value.cartPriceResponse
        val cartProduct = _cartProduct
        return if (response != null && (cartProduct == null || response.cart?.getProduct(cartProduct.guid) != null)) {
            response
        } else {
            fetchCartPrice(null)
        }
    }

    /**
     * Prices the cart once more before the next step; the answer goes to the screen as a
     * [ValidationEvent]. An anonymous purchase is always priced anonymously.
     */
    fun requestValidation(validationEventType: ValidationEventType) {
        priceJob?.cancel()
        viewModelScope.launch {
            _loading.value = true
            try {
                val anonymous = if (validationEventType == ValidationEventType.ANONYMOUS) true else null
                fetchCartPrice(anonymous)
                _validationEvents.value = Event(ValidationEvent(validationEventType, _cartContext.value))
            } catch (throwable: Throwable) {
                _errorEvents.value = Event(ProductErrorEvent.ThrowableEvent(throwable))
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * The customer bought without registration once: from now on the quick checkout may be
     * offered to the anonymous customer (remembered anonymous purchase).
     */
    fun unregisteredButtonClick() {
        sharedPrefsWrapper.putBooleanPreference(MobileShopPrefKey.HAS_USER_CLICKED_ANONYMOUS_PURCHASE_AT_LEAST_ONCE, true)
    }

    fun persistCartContextToGlobalCartContext() {
        cartContextStorage.cartContext = _cartContext.value.copy()
    }

    fun trackCartEvent(event: String, cartProduct: CartProduct) {
        Tracking.getTracker().trackCartEvent(event, TrackingProduct.getTrackingProduct(cartProduct))
    }

    /**
     * Saves the form into the favourite the product was opened from.
     */
    fun updateFavorite(summaryResult: SummaryResult, cartProduct: CartProduct) {
        val favorite = _favorite.value ?: return
        viewModelScope.launch {
            try {
                favoriteRepository.updateFavorite(favorite, summaryResult, cartProduct)
            } catch (throwable: Throwable) {
                _errorEvents.value = Event(ProductErrorEvent.ThrowableEvent(throwable))
            }
        }
    }

    /**
     * The quick checkout's buy request; the result is handed over on the main thread, a failure
     * goes to the error events.
     */
    fun wrapBuyRequest(
        cartContext: CartContext,
        buyRequest: BuyRequestBody,
        paymentInitRequired: Boolean,
        eosFragmentManager: EosFragmentManager,
        onResult: (BuyRequestUseCase.BuyRequestResult) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                onResult(buyRequestUseCase.buy(cartContext, buyRequest, paymentInitRequired, eosFragmentManager))
            } catch (throwable: Throwable) {
                // the screen shows the error and ends its progress state (collectProductState)
                _errorEvents.value = Event(ProductErrorEvent.ThrowableEvent(throwable))
            }
        }
    }

    /**
     * Sends the cart of this screen with the current cart product (matched by guid) and keeps
     * request and answer in the screen's cart context.
     *
     * @param anonymous null: decided by the session and the product ([CartPriceAuthHelper])
     */
    private suspend fun fetchCartPrice(anonymous: Boolean?): CartPriceResponse {
        val context = _cartContext.value
        val requestBody = context.cartPriceRequestBody.copy()
        val cartProduct = _cartProduct
        if (cartProduct != null) {
            cartProduct.guid = _guid.value
            requestBody.cart.addOrReplaceProductByGuid(cartProduct)
        }
        val requestAnonymous = anonymous ?: CartPriceAuthHelper(
            session,
            _currentProduct.value?.isAnonymous ?: false,
            _guid.value,
            requestBody.cart,
            ServiceUtils.getAnonymousType(sharedPrefsWrapper),
            hasCartContextStorageVoucher,
        ).shouldRequestAsAnonymous()
        val result = cartPriceRequestHandler.getCartPrice(requestBody.toDto(), requestAnonymous)
        val response = CartPriceResponse.fromDto(result.result)
        _cartContext.value = _cartContext.value.copy(cartPriceRequestBody = requestBody, cartPriceResponse = response)
        return response
    }

    /**
     * Runs a product lookup; no product means the "not found" error of the screen.
     */
    private fun loadProduct(lookup: suspend () -> BaseProduct?) {
        viewModelScope.launch {
            _loading.value = true
            try {
                val product = lookup()
                if (product != null) {
                    setProduct(product)
                } else {
                    _errorEvents.value = Event(ProductErrorEvent.ProductNotFoundEvent)
                }
            } catch (throwable: Throwable) {
                _errorEvents.value = Event(ProductErrorEvent.ThrowableEvent(throwable))
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * A stored cart product (favourite, top seller, ticket action) is bought again as a new
     * product of the cart: a copy with this screen's guid and without old price and errors.
     */
    private fun takeOverCartProduct(stored: CartProduct) {
        val copy = copyOf(stored)
        copy.guid = _guid.value
        copy.errors = emptyList()
        copy.corrections = emptyList()
        _cartProduct = copy
    }

    private fun copyOf(cartProduct: CartProduct): CartProduct =
        GsonUtils.getGson().fromJson(GsonUtils.getGson().toJson(cartProduct), CartProduct::class.java)

    companion object {
        private const val KEY_GUID = "guid"
        private const val KEY_VALIDITY_HINT_SHOWN = "validity_hint_shown"
        private const val DATA_PRODUCT = "de.rendavia.mticket.RenteroLibrary.PRODUCT"
        private const val DATA_SIMPLE_PRODUCT = "de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT"
        private const val EXTERNAL_BASE_PRODUCT = "EXTERNAL_BASE_PRODUCT"

        /**
         * The host's presets as field values of the form: a quantity of 0, a validity begin of 0
         * and empty or missing zones and stops are no presets.
         */
        @JvmStatic
        fun presetCartProduct(
            cartProduct: CartProduct,
            quantity: Int,
            validityBegin: Long,
            zones: List<String>?,
            start: BaseLocation?,
            via: List<BaseLocation>?,
            destination: BaseLocation?,
        ): CartProduct {
            if (quantity > 0) {
                cartProduct.setQuantity(quantity)
            }
            if (validityBegin > 0) {
                cartProduct.setValidationDate(Calendar.getInstance().apply { timeInMillis = validityBegin })
            }
            if (!zones.isNullOrEmpty()) {
                cartProduct.zones = zones
            }
            if (start != null) {
                cartProduct.startLocation = start
            }
            if (!via.isNullOrEmpty()) {
                cartProduct.viaLocations = via
            }
            if (destination != null) {
                cartProduct.destinationLocation = destination
            }
            return cartProduct
        }
    }
}
