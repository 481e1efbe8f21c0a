/*
 * Shows one ticket product as a form of layout blocks and fields, keeps its price current and
 * carries the user's choices into checkout. The secondary constructors store one argument key, and
 * setProduct uses that key to choose how ProductViewModel loads the product. showProduct builds a
 * ProductFieldHandler once per view, fills it from any stored CartProduct and requests a price;
 * later field changes turn the field values into a CartProduct through getCartProduct and request
 * a new cart price. Continue, buy-unregistered and quick checkout all run validateProductLocal and
 * then validateProductRemote, and handleCartValidityInfo sends a validated cart to summary,
 * payment list, customer data, login or a direct buy request. The product's cart context lives in
 * the view model and is copied to the global cart context only before the summary or payment list
 * opens.
 */
package de.rendavia.mticket.buyticket.product

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.os.BundleCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.RenteroLibraryBaseProduct
import de.rendavia.mticket.RenteroLibraryProduct
import de.rendavia.mticket.RenteroLibrarySimpleProduct
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.beacon.BeaconScanResult
import de.rendavia.mticket.beacon.BeaconTicketInspection
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener
import de.rendavia.mticket.buyticket.payment.PaymentListFragment
import de.rendavia.mticket.buyticket.payment.PaymentUtil
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl.QuickCheckoutButtonType
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl.QuickCheckoutButtonType.ContinueWithoutRegistration
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl.QuickCheckoutButtonType.NoQuickCheckout
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl.QuickCheckoutButtonType.QuickCheckoutAvailable
import de.rendavia.mticket.common.FormatUtils
import de.rendavia.mticket.common.GraphicUtils
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextProvider
import de.rendavia.mticket.fragment.context.QuickBuyCartContext
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment
import de.rendavia.mticket.fragment.login.LoginFinishedListener
import de.rendavia.mticket.fragment.login.LoginFragment
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.helper.HapticFeedbackHandler
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.model.buy.BuyRequestBody
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.PresentableProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketActionInternal
import de.rendavia.mticket.model.ticket.security.SecurityLevel
import de.rendavia.mticket.modelutils.CustomerConsentHelper
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.view.FieldHandler
import de.rendavia.mticket.view.FieldIdentifier
import de.rendavia.mticket.view.LayoutBlockManager
import de.rendavia.mticket.view.LayoutBlockView
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.ProductFieldHandler
import de.rendavia.mticket.view.container.CustomerConsentView
import de.rendavia.mticket.view.container.QuickCheckOutContainer
import de.rendavia.mticket.view.viewtypes.ViewTypeCreditAmount
import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiListItemCartProduct

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Currency
import java.util.HashMap

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * This Fragment renders a product.
 */
class ProductFragment() : BaseCartFragment(), LayoutFieldManager.OnFieldValueChangedListener, BeaconTicketInspectionListener, View.OnClickListener, QuickCheckOutContainer.ActionCallback, FavoriteSavedCallback, LoginFinishedListener, ExternalProductFragment.ResultCallback {

    /**
     * Read for anonymous and authenticated purchase decisions. Like the other injected fields, it
     * is set in onAttach by the main component, so it must not be read before attach.
     */
    @Inject
    lateinit var mobileShopSession: MobileShopSession

    /**
     * Used in onAttach to create the FavoriteManager bound to the attaching context.
     */
    @Inject
    lateinit var favoriteManagerFactory: FavoriteManager.Factory

    /**
     * Written here only by the validity hint dialog's never-show-again button, which stores false
     * for SHOW_VALIDITY_HINT.
     */
    @Inject
    lateinit var sharedPrefsWrapper: SharedPrefsWrapper

    @Inject
    lateinit var quickCheckoutPaymentRepository: QuickCheckoutPaymentRepository

    /**
     * The viewModels delegate creates it lazily from this fragment and its arguments, so the keys
     * stored by a secondary constructor are visible to the factory. Cart context, guid, current
     * product and cart product all live here and survive view recreation.
     */
    internal val viewModel: ProductViewModel by viewModels {
        viewModelFactoryProvider.create(
            this,
            arguments,
        )
    }

    /**
     * The coroutine started by showProduct. It is cancelled before a new one starts, so only one
     * fill-and-collect loop runs per product display.
     */
    private var productLoadedJob: Job? = null

    /**
     * The price row. onCreateView clears its delete button icon, and updatePrice sets its headline
     * and price texts.
     */
    internal lateinit var mTvPrice: EosUiListItemCartProduct
    internal lateinit var mBtnProceed: EosUiButton
    /**
     * Its visibility is changed only through changeButtonBuyUnregisteredVisibility. The loading
     * state set on click is cleared when validation stops on an error, on the change-product
     * choice and on the login route.
     */
    internal lateinit var mBtnUnregistered: EosUiButton
    /**
     * updateButtons hides it, and only a QuickCheckoutAvailable type in updateQuickBuyButton shows
     * it again. Its swipe button is reset whenever a buy attempt stops early.
     */
    internal lateinit var mQuickCheckoutContainer: QuickCheckOutContainer
    private lateinit var mCustomerConsentView: CustomerConsentView
    /**
     * Placeholder that is hidden as soon as showProduct runs.
     */
    private lateinit var mEmptyView: View

    /**
     * Holds the [View], on which all [LayoutBlockView]s get inflated.
     */
    private lateinit var mBlockContainer: ViewGroup

    /**
     * Manages all LayoutBlocks in this fragment.
     */
    private var mLayoutBlockManager: LayoutBlockManager? = null

    /**
     * Manages all LayoutFields in this fragment.
     */
    private var mFieldHandler: ProductFieldHandler? = null

    /**
     * Saves if the [mFieldHandler] has Views created already.
     */
    private var mFieldViewsCreated = false

    /**
     * Manages the favorite dialogs of this fragment.
     */
    private var mFavoriteManager: FavoriteManager? = null

    /**
     * The Beacon Ticket Inspection interface to handle TicketInspection events.
     */
    private var mBeaconTicketInspection: BeaconTicketInspection? = null

    /**
     * The ScrollView which holds the fragment.
     */
    private lateinit var mScrollView: ScrollView

    /**
     * Container for bottom buttons.
     */
    private lateinit var mGrpButtons: ViewGroup

    /**
     * Both favorite buttons send their clicks to onClick, which first builds a field summary
     * through the field handler.
     */
    internal lateinit var mBtnFavoriteSave: EosUiButton
    internal lateinit var mBtnFavoriteAdd: EosUiButton

    /**
     * Boolean to indicate if a beacon ticket inspection is in progress.
     */
    private var mTicketInspectionInProgress = false

    /**
     * Container to show a progress that overlays the whole screen.
     */
    private var overlayProgressContainer: LinearLayout? = null
    /**
     * While true, onFieldValueChanged neither marks local changes nor requests a price.
     * showProduct sets it back to false.
     */
    private var mRestoringSavedValues = false
    /**
     * Becomes true when a field changes while field views exist. It is saved with the instance
     * state and reset by handleCartValidityInfo after a clean validation with no quick buy type
     * and no authentication. While it is false, onCreateView takes the values of an edited cart
     * entry from the global cart.
     */
    private var mLocalChanges = false
    /**
     * Library product taken from the arguments. Its price and currency are compared with the first
     * price response so a divergence can be reported.
     */
    private var mLibraryProduct: RenteroLibraryBaseProduct? = null
    /**
     * Set to true by every onActivityResult that reaches an attached fragment, and cleared only by
     * resetReCreateOnActivityResultFlag.
     */
    private var reCreateOnActivityResult = false

    /**
     * Limits the lower-price and currency warnings to the first price response this instance
     * handles.
     */
    private var mIsFirstPriceResponse = true

    /**
     * Dismissed in onDestroyView so the dialog does not outlive the view.
     */
    internal var validityHintDialog: Dialog? = null

    /**
     * Tracking id sent when Continue is clicked. It stays empty until other code assigns it.
     */
    internal var mTrackProceedButtonIdentifier = ""

    /**
     * A price response with account errors clears it, and handleCartValidityInfo sets it again.
     * While it is false, validateProductRemote does not hand its cart product to the view model.
     */
    private var mProductHasNoAccountErrors = true

    /**
     * Creates the fragment for a product given by its identifier.
     *
     * @param productIdentifier The product identification which affects which product is loaded
     * from the backend.
     * @param guid              The guid of the product if already in cart for changing or null if a new product shall be added to cart
     */
    constructor(productIdentifier: ProductIdentifier, guid: String?) : this() {
        // Stores the identifier as a JSON string, which setProductByProductIdentifier parses with
        // Gson. A null guid means a new cart entry; a non-null guid edits the existing entry with
        // that guid.
        initArguments().run {
            putString(ARG_PRODUCT_IDENTIFIER, productIdentifier.serializedJsonString)
            putString(ARG_CART_PRODUCT_GUID, guid)
        }
    }

    /**
     * Creates the fragment for a library product.
     *
     * @param product The product with which this Fragment shall fill to render a BaseProduct.
     */
    constructor(product: RenteroLibraryProduct?) : this() {
        // setProduct checks this key. The product is also kept in mLibraryProduct for the
        // first-price comparison.
        initArguments().putParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT", product)
    }

    constructor(simpleProduct: RenteroLibrarySimpleProduct?) : this() {
        // Same as the library product constructor. The simple product also ends up in
        // mLibraryProduct for the price and currency comparison.
        initArguments().putParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT", simpleProduct)
    }

    constructor(topseller: BasePersonalTopSeller) : this() {
        // Only the numeric id is stored; setProduct passes it to the view model, which loads the
        // top seller product.
        initArguments().putInt(ARG_PERSONAL_TOPSELLER_ID, topseller.personalTopSellerId)
    }

    /**
     * Creates the fragment for a ticket action.
     *
     * @param ticketAction The ticket action the product is loaded from.
     */
    constructor(ticketAction: TicketActionInternal) : this() {
        // Stored as a Parcelable and read back with BundleCompat in setProduct.
        initArguments().putParcelable(ARG_TICKET_ACTION, ticketAction)
    }

    /**
     * Reports the outcome of saving a favorite. Code 1 shows the success dialog with the ticket
     * name, and 0 shows the save error dialog. Any other code builds the field summary and opens
     * the name-exists dialog with the favorite ticket action. Nothing is shown without a loaded
     * product. The !! reads require the field handler and favorite manager, so this must only run
     * while a product is displayed and before onDestroy.
     */
    override fun onFavoriteSaved(resultCode: Int) {
        val baseProduct = viewModel.currentProduct.value
        if (baseProduct != null) {
            when (resultCode) {
                1 -> mFavoriteManager!!.showFavoriteSavedSuccessfulDialog(baseProduct.ticketName)
                    .show()

                0 -> mFavoriteManager!!.showFavoriteSaveErrorDialog().show()

                else -> mFieldHandler!!.buildSummaryResult(true) {
                    mFavoriteManager!!.showFavoriteNameExistsDialog(this, baseProduct.ticketName, getFavoriteTicketAction(), baseProduct.productIdentifier, it!!).show()
                }
            }
        }
    }

    /**
     * Injection has to come first, because the next line uses the factory it provides.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
        mFavoriteManager = favoriteManagerFactory.create(context)
    }

    /**
     * Restores the view model's cart context and cart product from saved state before setProduct
     * reads the arguments. This lets setProductByProductIdentifier skip the argument cart product
     * on recreation. Beacon ticket inspection is registered only when the backend offers it and
     * coarse location is already granted; no permission is requested here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        if (savedInstanceState != null) {
            val cartContext = BundleCompat.getParcelable(savedInstanceState, KEY_QUICKBUY_CONTEXT, CartContext::class.java)
            if (cartContext != null) {
                viewModel.updateCartContext(cartContext)
            }
            val cartProduct = BundleCompat.getParcelable(savedInstanceState, KEY_CART_PRODUCT, CartProduct::class.java)
            if (cartProduct != null) {
                // The guid comes from the restored cart product itself, so editing continues on
                // the same cart entry.
                val guid = cartProduct.guid
                if (guid != null) {
                    viewModel.setGuid(guid)
                }
                viewModel.setCartProduct(cartProduct)
            }
            mLocalChanges = savedInstanceState.getBoolean(KEY_LOCAL_CHANGES)
        }

        if (arg != null) {
            setProduct(arg, savedInstanceState)
        } else {
            LogCat.e(
                TAG,
                "ProductFragment needs an Argument with key \"" + ARG_PRODUCT_IDENTIFIER + "\" which has a productIdentifier or " +
                    "or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\" which has a RenteroLibraryProduct object",
            )
        }
        if (context != null && BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection() && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // getInstance may return null, hence the check before registering. onDestroy removes
            // the listener again.
            mBeaconTicketInspection = BeaconTicketInspection.getInstance()
            if (mBeaconTicketInspection != null) {
                mBeaconTicketInspection!!.addTicketInspectionListener(activity, this)
            }
        }
    }

    /**
     * repeatOnLifecycle starts collecting when the view reaches STARTED and cancels the collection
     * below STARTED, so state updates never reach a stopped view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewLifecycleOwner: LifecycleOwner = viewLifecycleOwner
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectProductState(this@ProductFragment)
            }
        }
    }

    override fun onDestroyView() {
        validityHintDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Interprets the arguments given to this fragment and sets the product in the viewmodel.
     * Will request product from backend if required.
     * @param savedInstanceState in case this is a state loaded from bundle.
     */
    private fun setProduct(arg: Bundle, savedInstanceState: Bundle?) {
        // Origin and guid are applied before the product source, because getCartProduct later
        // copies both into every CartProduct.
        if (arg.containsKey("origin")) {
            arg.getString("origin")?.let { viewModel.setOrigin(it) }
        }
        if (arg.containsKey(ARG_CART_PRODUCT_GUID)) {
            val guid = arg.getString(ARG_CART_PRODUCT_GUID)
            if (guid != null) {
                // A guid means an existing cart entry is being edited. The view model gets a copy
                // of the global cart context, so changes stay local until
                // persistCartContextToGlobalCartContext runs.
                viewModel.updateCartContext(globalCartContext.copy())
                viewModel.setGuid(guid)
            }
        }
        // Only the first matching key is used, in this order: product identifier, favorite id, top
        // seller id, ticket action, cart product, library product, simple library product,
        // external product and relation product. For example, arguments holding both a product
        // identifier and a favorite id load by the identifier alone.
        if (arg.containsKey(ARG_PRODUCT_IDENTIFIER)) {
            setProductByProductIdentifier(arg, savedInstanceState)
        } else if (arg.containsKey(ARG_FAVOURITE_ID)) {
            // Bundle.getLong returns the fallback -1 when the value under the key is not a long.
            val id = arg.getLong(ARG_FAVOURITE_ID, -1)
            viewModel.setProductByFavoriteId(id)
        } else if (arg.containsKey(ARG_PERSONAL_TOPSELLER_ID)) {
            val topseller = arg.getInt(ARG_PERSONAL_TOPSELLER_ID, -1)
            viewModel.setProductByTopSellerId(topseller)
        } else if (arg.containsKey(ARG_TICKET_ACTION)) {
            val bundle = BundleCompat.getParcelable(arg, ARG_TICKET_ACTION, TicketActionInternal::class.java)
            bundle?.let { viewModel.setProductByTicketAction(it) }
        } else if (arg.containsKey(ARG_CART_PRODUCT)) {
            // The cart product is read as a Parcelable here, and only its identifier is used to
            // load the product. This branch does not apply its field values.
            val cartProduct = BundleCompat.getParcelable(arg, ARG_CART_PRODUCT, CartProduct::class.java)
            if (cartProduct != null) {
                viewModel.loadProductByIdentifier(cartProduct.productIdentifier)
            }
        } else if (arg.containsKey("de.rendavia.mticket.RenteroLibrary.PRODUCT")) {
            // The product is kept for the later price check, while the view model builds the
            // displayed product from the whole bundle.
            mLibraryProduct = BundleCompat.getParcelable(arg, "de.rendavia.mticket.RenteroLibrary.PRODUCT", RenteroLibraryProduct::class.java)
            viewModel.setProductByProductData(arg)
        } else if (arg.containsKey("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT")) {
                mLibraryProduct = BundleCompat.getParcelable(arg, "de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT", RenteroLibrarySimpleProduct::class.java)
                viewModel.setProductBySimpleProductData(arg)
        } else if (arg.containsKey("EXTERNAL_BASE_PRODUCT")) {
            viewModel.setProductByExternalProduct(arg)
        } else if (arg.containsKey("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT")) {
            // A child ExternalProductFragment resolves the relation product and answers through
            // onExternalProductLoaded or onExternalProductError.
            startExternalProductFragmentForResult(arg)
        } else {
            LogCat.e(
                TAG,
                "ProductFragment needs an Argument with key \"" + ARG_PRODUCT_IDENTIFIER + "\" which has a productIdentifier or " +
                    "or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\" which has a RenteroLibraryProduct object",
            )
        }
    }

    /**
     * Sets the product based on the given bundle.
     * Will request product from backend.
     * @param savedInstanceState in case this is a state loaded from bundle.
     */
    private fun setProductByProductIdentifier(arg: Bundle, savedInstanceState: Bundle?) {
        // Gson returns null for a null string, and the !! below then throws, so this path requires
        // valid identifier JSON under the key.
        val productIdJson = arg.getString(ARG_PRODUCT_IDENTIFIER)
        val productIdentifier = GsonUtils.getGson().fromJson(
            productIdJson,
            ProductIdentifier::class.java,
        )
        // set the CartProduct if the fragment is created the first time
        if (savedInstanceState == null) {
            // On this path the cart product arrives as a JSON string, not as the Parcelable read
            // by setProduct's cart product branch.
            val cartProductJson = arg.getString(ARG_CART_PRODUCT)
            if (cartProductJson != null) {
                viewModel.setCartProduct(GsonUtils.getGson().fromJson(cartProductJson, CartProduct::class.java))
            }
        }
        viewModel.loadProductByIdentifier(productIdentifier!!)
        // Applied after loading has started. setProduct may already have set the same guid from
        // the same key.
        val cartProductGuid = arg.getString(ARG_CART_PRODUCT_GUID)
        if (cartProductGuid != null) {
            viewModel.setGuid(cartProductGuid)
        }
    }

    private fun startExternalProductFragmentForResult(arg: Bundle) {
            // The child is added by tag without a container view, and it receives the complete
            // argument bundle.
            childFragmentManager
                .beginTransaction()
                .add(ExternalProductFragment.forParentCallback(arg), "ExternalProductFragment")
                .commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Every new view hierarchy needs its layout blocks rebuilt, so the created flag is cleared
        // before inflation.
        mFieldViewsCreated = false
        val rootView = inflater.inflate(R.layout.eos_ms_fragment_product, container, false)

        // don't initialize anything if we are in edit mode
        if (!rootView.isInEditMode) {
            // In a layout editor preview none of these views are looked up, and the lateinit view
            // fields stay unset.
            mScrollView = rootView.findViewById(R.id.rentero_product_parent_view)
            mBlockContainer = rootView.findViewById(R.id.rentero_product_inflation_area)
            mGrpButtons = rootView.findViewById(R.id.grp_navigation)

            mQuickCheckoutContainer = rootView.findViewById(R.id.eos_quickcheckout_container)
            mQuickCheckoutContainer.setCallback(this)
            mBtnProceed = rootView.findViewById(R.id.btn_continue)
            mBtnProceed.setOnClickListener(this)
            mBtnUnregistered = rootView.findViewById(R.id.btn_buy_unregistered)
            mBtnUnregistered.setOnClickListener(this)

            mEmptyView = rootView.findViewById(R.id.empty)
            mCustomerConsentView = rootView.findViewById(R.id.customer_consent_view)
            mBtnFavoriteSave = rootView.findViewById(R.id.rentero_favorite_save_button)
            mBtnFavoriteSave.setOnClickListener(this)
            mBtnFavoriteAdd = rootView.findViewById(R.id.rentero_favorite_add_button)
            mBtnFavoriteAdd.setOnClickListener(this)
            mTvPrice = rootView.findViewById(R.id.rentero_navigation_price)
            overlayProgressContainer = rootView.findViewById(R.id.progressContainer)
            // Removes the delete icon from the price row.
            mTvPrice.deleteProductButton.iconDrawable = null
        }
        val cartProduct = globalCartContext.cartPriceRequestBody.cart.getProduct(viewModel.guid.value)
        // When an existing cart entry is edited and no local changes were made, the entry stored
        // in the global cart replaces the view model's cart product. The form then shows the
        // cart's current values.
        if (!mLocalChanges && viewModel.isChangeOnExistingProduct.value && cartProduct != null) {
            viewModel.setCartProduct(cartProduct)
        }
        // The menu provider is bound to the view lifecycle, so it is removed with the view and is
        // active only while STARTED.
        setMenuItems()
        return rootView
    }

    /**
     * A loaded external product becomes the current product. A failure in onExternalProductError
     * closes this screen.
     */
    override fun onExternalProductLoaded(origin: String?, product: BaseProduct) {
        viewModel.setProduct(product)
    }

    override fun onExternalProductError(origin: String?) {
        popBackStackOrFinishActivity()
    }

    /**
     * Only clears the flag; this method never sets it.
     */
    private fun resetReCreateOnActivityResultFlag() {
        if (reCreateOnActivityResult) {
            reCreateOnActivityResult = false
        }
    }

    /**
     * The first call for a view inflates the blocks and creates the field handler, and later calls
     * reuse that handler. The coroutine waits for the first cart product value, fills the fields
     * when one exists, requests a price, and then collects field updates while RESUMED. The cast
     * requires the product to be a PresentableProduct.
     */
    internal fun showProduct(product: BaseProduct) {
        mEmptyView.visibility = View.GONE
        val handler = if (!mFieldViewsCreated) {
            inflateLayoutBlocks(product as PresentableProduct)
        } else {
            mFieldHandler!!
        }
        productLoadedJob?.cancel()
        val viewLifecycleOwner = viewLifecycleOwner
        productLoadedJob = viewLifecycleOwner.lifecycleScope.launch {
            // when loading a new product, it is possible that the cartProduct containing field values is not yet available.
            // that is okay, but in that case it will just not be filled and requested price instead
            val cartProduct = viewModel.cartProductAsFlow.first()
            if (cartProduct != null) {
                fillFieldsFromCartProduct(handler, cartProduct)
            }
            requestPrice()

            // Starts only after the fill and the price request, so field collection begins from
            // the filled values.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectProductFieldsOnResume(this@ProductFragment, handler)
            }
        }
        // From here on, field changes request prices again.
        mRestoringSavedValues = false
        // updateButtons returns its second argument unchanged, so this keeps the flag as it was.
        mProductHasNoAccountErrors = updateButtons(viewModel.currentProduct.value, mProductHasNoAccountErrors)
        // Passing null hides the consent view until a quick checkout response supplies one.
        updateCustomerConsentView(null)
    }

    /**
     * Gives the view of the fixed field keyed "product" a full-width, wrap-content layout whose
     * bottom margin is 16 run through GraphicUtils.convertPixToDip. Without such a field nothing
     * changes, and any exception is only logged.
     */
    internal fun weirdMarginHackPleaseExplainThis(fieldHandler: ProductFieldHandler) {
        val product = fieldHandler.fixedFields["product"]
        if (product != null) {
            try {
                val viewType = product.viewType
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMargins(0, 0, 0, GraphicUtils.convertPixToDip(16f, requireContext()))
                viewType.view.layoutParams = lp
            } catch (e: Exception) {
                LogCat.e(TAG, "fillFields: $e")
            }
        }
    }

    /**
     * Creates the [LayoutBlockView]s and fills them with data from the product.
     */
    private fun inflateLayoutBlocks(product: PresentableProduct): ProductFieldHandler {
        // Old block views are removed first, so a repeated inflation does not stack blocks.
        mBlockContainer.removeAllViews()
        mLayoutBlockManager = LayoutBlockManager(this as BaseFragment, mBlockContainer, false)
        mLayoutBlockManager!!.addBlocks(product.layoutBlocks)
        // The handler is built from the blocks just added, so it must be created after addBlocks.
        mFieldHandler = ProductFieldHandler(activity, mLayoutBlockManager!!.blocks, product, this)
        // From now on showProduct reuses this handler instead of inflating again.
        mFieldViewsCreated = true
        return mFieldHandler!!
    }

    /**
     * Updates the visibility of buttons.
     *
     * @param product that shall be shown.
     * @param hasNoAccountErrors if local changes has no account errors.
     * @return true if no account error has been added for this product.
     */
    private fun updateButtons(product: BaseProduct?, hasNoAccountErrors: Boolean): Boolean {
        // A saleable product shows the button group and Continue and hides quick checkout until
        // updateQuickBuyButton shows it. A missing or unsaleable product hides the whole group.
        if (product != null && !product.isUnsaleable) {
            setGrpButtonsVisibility(View.VISIBLE)
            mBtnProceed.visibility = View.VISIBLE
            mQuickCheckoutContainer.visibility = View.GONE
        } else {
            setGrpButtonsVisibility(View.GONE)
        }
        // Returned unchanged: this method never alters the account error state.
        return hasNoAccountErrors
    }

    override fun onResume() {
        super.onResume()
        // The handler exists only after a product was shown. Permissions that fields asked for
        // while the fragment was paused are requested here.
        if (mFieldHandler != null) {
            mFieldHandler!!.onResume()
            requestRequiredPermissionsNow()
        }
        Tracking.getTracker()
            .trackPageEvent(
                activity,
                getString(R.string.eos_ms_rentero_tracking_view_product),
            )

        // The cart view event is tracked only when both a product and a cart product exist, after
        // the cart product's name and category are refreshed from the product.
        viewModel.currentProduct.value?.let { baseProduct ->
            val cartProd = viewModel.cartProduct
            if (cartProd != null) {
                cartProd.setNameAndCategory(requireContext(), baseProduct)
                viewModel.trackCartEvent(getString(R.string.eos_ms_rentero_tracking_view_product_cart), cartProd)
            }
        }
        // results of a field's picker or screen that came while this screen was not resumed
        replayDeferredActivityResults()
    }

    override fun onPause() {
        if (mFieldHandler != null) {
            mFieldHandler!!.onPause()
        }
        // Returns the quick checkout swipe to its initial state before the screen leaves the
        // foreground.
        mQuickCheckoutContainer.resetSwipeButton()
        super.onPause()
    }

    /**
     * Saves the view model's cart product, the local change flag and the guid, and the field
     * handler adds its own state. onCreate reads back the cart product, which carries the guid,
     * and the flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CART_PRODUCT, viewModel.cartProduct)
        outState.putBoolean(KEY_LOCAL_CHANGES, mLocalChanges)
        outState.putString(ARG_CART_PRODUCT_GUID, viewModel.guid.value)
        if (mFieldHandler != null) {
            mFieldHandler!!.saveInstanceState(outState)
        }
    }

    /**
     * Unregisters the beacon listener added in onCreate and releases the favorite manager created
     * in onAttach.
     */
    override fun onDestroy() {
        if (mBeaconTicketInspection != null) {
            mBeaconTicketInspection!!.removeTicketInspectionListener(context, this)
        }
        if (mFieldHandler != null) {
            mFieldHandler!!.onDestroy()
        }
        mFavoriteManager = null
        super.onDestroy()
    }

    /**
     * Results that arrive while the fragment is not resumed, or before the field views exist, are
     * deferred and replayed in onResume. Otherwise the payment app result is completed first, and
     * then the field handler and the base class receive it, in that order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (context == null) {
            LogCat.e(TAG, "onActivityResult: called in invalid state")
            return
        }
        reCreateOnActivityResult = true
        if (isResumed && mFieldViewsCreated) {
            // this sadly needs to be here because BaseCartFragment.putBuyData needs to access the current quickbuyrequestbody
            if (requestCode == BaseCartFragment.REQUEST_PAYMENT_APP) {
                requestCodeGooglePay(resultCode, data)
            }
            if (mFieldHandler != null) {
                mFieldHandler!!.onActivityResult(requestCode, resultCode, data)
            } else {
                LogCat.e(TAG, "onActivityResult: field handler is not initialized")
            }
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            deferActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On RESULT_OK, builds buy data from a freshly assembled quick buy request body and attaches
     * it to the result intent under EXTRA_EXTRAS, where the base class later reads it. The intent
     * must not be null in that case. Other result codes leave the intent untouched.
     */
    private fun requestCodeGooglePay(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val finalData = Bundle()
            val quickbuyRequestBody = quickbuyRequestBody
            putBuyData(quickbuyRequestBody, finalData)
            data!!.putExtra(BaseCartFragment.EXTRA_EXTRAS, finalData)
        }
    }

    /**
     * Passes a field's own activity result to the field handler before the base class sees it.
     */
    override fun onFieldActivityResult(ident: FieldIdentifier, requestCode: Int, resultCode: Int, data: Intent?) {
        if (mFieldHandler != null) {
            mFieldHandler!!.onFieldActivityResult(ident, requestCode, resultCode, data)
        } else {
            LogCat.e(TAG, "onFieldActivityResult: fieldhandler is not created")
        }
        super.onFieldActivityResult(ident, requestCode, resultCode, data)
    }

    private fun setMenuItems() {
        requireActivity().addMenuProvider(productMenuProvider(), viewLifecycleOwner, Lifecycle.State.STARTED)
    }

    override fun onClick(v: View) {
        // Remove focus from the currently focused view.
        if (activity != null) {
            val focusedView = activity!!.currentFocus
            if (focusedView != null) {
                focusedView.clearFocus()
            }
        }
        // The favorite buttons first build the field summary asynchronously. Save updates the
        // stored favorite with a favorite cart product and confirms with the favorite's name; add
        // opens the add dialog for the current product.
        val vId = v.id
        when (vId) {
            R.id.btn_continue -> handleOnClickContinue()
            R.id.btn_buy_unregistered -> handleOnClickUnregistered()
            R.id.rentero_favorite_save_button -> mFieldHandler!!.buildSummaryResult(true) {
                viewModel.updateFavorite(it!!, getCartProduct(true))
                if (activity != null && viewModel.favorite.value != null) {
                    mFavoriteManager!!.showFavoriteSavedSuccessfulDialog(viewModel.favorite.value!!.favoriteName).show()
                }
            }

            R.id.rentero_favorite_add_button -> mFieldHandler!!.buildSummaryResult(true) {
                val baseProduct = viewModel.currentProduct.value
                if (baseProduct != null) {
                    mFavoriteManager!!.showAddFavoriteDialog(this, baseProduct.ticketName, getFavoriteTicketAction(), baseProduct.productIdentifier, it!!).show()
                }
            }
        }
    }

    /**
     * Clears focus as onClick does, tracks the quick checkout button and starts local validation
     * for a quick checkout.
     */
    private fun handleOnClickQuickBuy() {
        val activity = activity
        if (activity != null) {
            val focusedView = activity.currentFocus
            if (focusedView != null) {
                focusedView.clearFocus()
            }
        }
        Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_product_button_quick_checkout))
        validateProductLocal(ValidationEventType.QUICKCHECKOUT)
    }

    private fun handleOnClickContinue() {
        Tracking.getTracker().trackButtonEvent(mTrackProceedButtonIdentifier)
        viewModel.currentProduct.value?.let {
            // A product that cannot be bought anonymously switches an anonymous session back to
            // non-anonymous before validation.
            if (!it.isAnonymous && mobileShopSession.isAnonymous) {
                mobileShopSession.setAnonymous(false)
            }
        }
        validateProductLocal(ValidationEventType.CONTINUE)
    }

    private fun handleOnClickUnregistered() {
        Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_product_button_unregistered))
        // Marks the session anonymous and stores a copied request body, with the anonymous
        // purchase confirmed, in the view model's cart context. The global cart changes only when
        // that context is persisted.
        mobileShopSession.setAnonymous(true)
        val cartPriceRequestBody = viewModel.cartContext.value.cartPriceRequestBody.copy()
        cartPriceRequestBody.cart.isAnonymousConfirmed = true

        viewModel.updateCartContext(viewModel.cartContext.value.copy(cartPriceRequestBody = cartPriceRequestBody))

        // Cleared again when validation stops on an error, on the change-product choice or on the
        // login route.
        mBtnUnregistered.isLoading = true
        validateProductLocal(ValidationEventType.ANONYMOUS)
    }

    /**
     * A Method which gets called by LayoutFieldManager if a field value changes.
     * It marks local changes and triggers a price request.
     *
     * @param layoutFieldView The LayoutFieldManager that changed value.
     */
    override fun onFieldValueChanged(layoutFieldView: LayoutFieldManager) {
        if (context == null) {
            LogCat.e(TAG, "onFieldValueChanged: called in invalid state")
            return
        }

        // skip while saved values are being restored
        if (!mRestoringSavedValues) {
            if (mFieldViewsCreated) {
                mLocalChanges = true
            }
            // requestPrice itself logs and returns when no field views exist.
            requestPrice()
        }
    }

    /**
     * While the fragment is not resumed, the request waits for onResume, which asks for required
     * permissions again.
     */
    override fun notifyFieldPermissionRequired(permission: String) {
        super.notifyFieldPermissionRequired(permission)
        if (isResumed) {
            requestRequiredPermissionsNow()
        }
    }

    /**
     * Every way of closing the dialog (OK, never-show-again or cancel) tells the view model the
     * hint was closed. The never-show-again button exists only when the backend does not hide it,
     * and it stores false under SHOW_VALIDITY_HINT. The message is also tracked as a global error
     * event, and the shown dialog is returned so the caller can dismiss it later.
     */
    internal fun showValidityHintDialog(message: String): Dialog {
        val ctx: Context = requireContext()

        val dialogBuilder: AlertDialog.Builder = CustomInfoDialog.build(ctx, message)
            .setTitle(R.string.eos_ms_validity_hint_title)
        dialogBuilder.setPositiveButton(
            android.R.string.ok,
        ) { _: DialogInterface?, _: Int -> viewModel.onValidityHintMessageClosed() }
        if (!BackendManager.getActiveBackend().hasFeatureHideValidityHintNeverShowAgainButton()) {
            dialogBuilder.setNegativeButton(R.string.eos_ms_validity_button) { _: DialogInterface?, _: Int ->
                sharedPrefsWrapper.putBooleanPreference(MobileShopPrefKey.SHOW_VALIDITY_HINT, false)
                viewModel.onValidityHintMessageClosed()
            }
        }
        dialogBuilder.setOnCancelListener { dialog: DialogInterface? -> viewModel.onValidityHintMessageClosed() }
        Tracking.getTracker().trackErrorEvent("global", message)
        return dialogBuilder.show()
    }

    /**
     * Requests a price for the current view.
     * Used if a position is to be calculated and after a value change.
     */
    private fun requestPrice() {
        // A price is requested only after inflation and with a loaded product.
        if (!mFieldViewsCreated) {
            LogCat.e(TAG, "requestPrice called before product loaded")
            return
        }
        // Reading the cart product already stores it in the view model. It is stored again after
        // its name, category and update time are set, and then the cart price is requested.
        val cartProduct = getCartProduct(false)
        val baseProduct = viewModel.currentProduct.value
        if (baseProduct != null) {
            cartProduct.setNameAndCategory(requireContext(), baseProduct)
            cartProduct.setUpdatedInCartTime(requireContext())
            viewModel.setCartProduct(cartProduct)
            viewModel.requestCartPrice()
        }
    }

    private fun validateProductLocal(validationEventType: ValidationEventType) {
        if (context == null) {
            LogCat.e(TAG, "validateProductLocal: called in invalid state")
            return
        }

        // Without a field handler or a saleable product, nothing is validated and only the swipe
        // button is reset.
        if (mFieldHandler == null || viewModel.currentProduct.value == null || viewModel.currentProduct.value!!.isUnsaleable) {
            mQuickCheckoutContainer.resetSwipeButton()
            return
        }
        // During a beacon ticket inspection no purchase starts, and an info dialog explains why.
        if (mTicketInspectionInProgress) {
            CustomInfoDialog.build(mActivity, R.string.eos_ms_dialog_ticket_inspection_in_progress_title, R.string.eos_ms_dialog_ticket_inspection_in_progress_buy)
                .show()
            mQuickCheckoutContainer.resetSwipeButton()
            return
        }

        // The checks run in order, and each failing one ends the flow: local field errors, errors
        // in the price response, then an unconfirmed similar purchase. Remote validation starts
        // only when all of them pass. Both error cases give haptic feedback, reset the swipe and
        // unregistered loading state, and scroll to the first error field.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Suspends until the view model provides a price response.
                val cartPriceResponse = viewModel.getCartPriceResponse()

                // local validation of mandatory field etc
                if (mFieldHandler!!.hasLocalErrors(true)) {
                    HapticFeedbackHandler.performErrorFeedback(view)
                    mQuickCheckoutContainer.resetSwipeButton()
                    mBtnUnregistered.isLoading = false
                    // scroll to error
                    EosViewUtils.scrollToErrorField(mFieldHandler!! as FieldHandler, mScrollView)
                    return@launch
                }
                // Collects the cart-wide errors and those of this product's entry, as getErrorList
                // does.
                val errorList = getErrorList(cartPriceResponse, viewModel.guid.value)
                if (errorList.isNotEmpty()) {
                    HapticFeedbackHandler.performErrorFeedback(view)
                    mQuickCheckoutContainer.resetSwipeButton()
                    mBtnUnregistered.isLoading = false
                    setErrors(errorList)
                    // scroll to error
                    EosViewUtils.scrollToErrorField(mFieldHandler!! as FieldHandler, mScrollView)
                    return@launch
                }
                val cartProduct = cartPriceResponse.cart?.getProduct((viewModel.guid.value))

                // A similar purchase needs one explicit confirmation. The confirm answer marks the
                // entry, so a repeated check passes.
                if (cartProduct != null && cartProduct.similarPurchase
                    && !cartProduct.hasSimilarPurchaseConfirmed && activity != null
                ) {
                    showSimilarPurchaseConfirmedDialog(validationEventType)
                    return@launch
                }
                validateProductRemote(validationEventType)
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the lifecycle scope can stop the coroutine. Any
                // other failure becomes an error dialog if the fragment still has a context.
                if (throwable is CancellationException) throw throwable
                context?.let { CustomErrorDialog.build(it, throwable).show() }
            }
        }
    }

    private fun showSimilarPurchaseConfirmedDialog(validationEventType: ValidationEventType) {
        // Offers three answers to a similar purchase. Confirm marks the response's cart entry and
        // validates remotely with a new cart product flagged as confirmed. Show-existing first
        // tries a ticket list activity; otherwise it goes back to a ticket list target or opens
        // the ticket pager on the valid tab. Change-product only resets the buy buttons. Each
        // handler first checks for a context, because the dialog can outlive the fragment.
        CustomInfoDialog.build(requireContext(), R.string.eos_ms_dialog_similar_purchase_title, R.string.eos_ms_dialog_similar_purchase_confirmation)
            .setNegativeButton(R.string.eos_ms_dialog_similar_purchase_ok) { dialog: DialogInterface?, which: Int ->
                if (context == null) {
                    LogCat.e(TAG, "showSimilarPurchaseConfirmedDialog: result from leaked state")
                    return@setNegativeButton
                }
                val cartProduct = viewModel.cartContext.value.cartPriceResponse?.cart?.getProduct(viewModel.guid.value)
                if (cartProduct != null) {
                    cartProduct.hasSimilarPurchaseConfirmed = true
                    val product = getCartProduct(false)
                    product.similarPurchase = true
                    product.hasSimilarPurchaseConfirmed = true
                    validateProductRemote(validationEventType, product)
                }
            }
            .setPositiveButton(R.string.eos_ms_dialog_similar_purchase_show_existing) { dialog: DialogInterface?, which: Int ->
                if (context == null) {
                    LogCat.e(TAG, "showSimilarPurchaseConfirmedDialog: result from leaked state")
                    return@setPositiveButton
                }
                if (!startTicketListActivity(RenteroLibraryInternal.getTicketListIntent())) {
                    if (targetFragment is TicketListFragment) {
                        popBackStackOrFinishActivity()
                    } else {
                        eosFragmentManager.showFragment(TicketListPagerFragment(), Bundle().apply { putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", TicketListTabId.VALID.toInt()) }, true, "TicketListPagerFragment")
                    }
                }
            }
            .setNeutralButton(R.string.eos_ms_dialog_similar_purchase_change_product) { dialog: DialogInterface?, which: Int ->
                if (context == null) {
                    LogCat.e(TAG, "showSimilarPurchaseConfirmedDialog: result from leaked state")
                    return@setNeutralButton
                }
                mQuickCheckoutContainer.resetSwipeButton()
                mBtnProceed.isLoading = false
                mBtnUnregistered.isLoading = false
            }
            .show()
    }

    /**
     * The default argument is evaluated on each call, so getCartProduct reads the current fields
     * and stores the result in the view model. Name, category, currency and price come from the
     * loaded product, with the price taken from its starting price, before the add-to-cart
     * tracking event. Nothing happens without a loaded product.
     */
    private fun validateProductRemote(validationEventType: ValidationEventType, cartProd: CartProduct = getCartProduct(false)) {
        val baseProduct = viewModel.currentProduct.value
        if (baseProduct != null) {
            // update category and price
            cartProd.setNameAndCategory(requireContext(), baseProduct)
            cartProd.setCurrency(baseProduct.currency)
            cartProd.price = baseProduct.startingPrice

            // tracking
            viewModel.trackCartEvent(getString(R.string.eos_ms_rentero_tracking_add_product_to_cart), cartProd)

            // request validation
            if (mProductHasNoAccountErrors) {
                viewModel.setCartProduct(cartProd)
            }
            cartProd.setUpdatedInCartTime(requireContext())
            viewModel.requestValidation(validationEventType)
        }
    }

    /**
     * Returns false for a null template or when no activity handles the intent. Otherwise it
     * starts a copy of the template that carries the active backend key and a refresh flag, and
     * returns true.
     */
    private fun startTicketListActivity(template: Intent?): Boolean {
        if (template == null) {
            return false
        }

        val intent = Intent(template)
        intent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", BackendManager.getActiveBackend().key)

        intent.putExtra("refreshTicketList", true)

        var success = false
        try {
            startActivity(intent)
            success = true
        } catch (ex: ActivityNotFoundException) {
            LogCat.stackTrace(TAG, ex)
        }
        return success
    }

    /**
     * Handles a validation result. Errors are shown on the fields and end the flow. A clean result
     * with no quick buy type and no authentication clears the local change flag and restores the
     * account error flag. An authenticated user without payment methods gets an error dialog;
     * otherwise credits are checked and validationOfCardComplete picks the next step.
     */
    internal fun handleCartValidityInfo(validationEventType: ValidationEventType, cartContext: CartContext) {
        val quickBuyType = viewModel.quickBuyType.value
        // check for (especially account) errors
        val errorList = getErrorList(cartContext.cartPriceResponse, viewModel.guid.value)
        if (errorList.isNotEmpty()) {
            setErrors(getErrorList(cartContext.cartPriceResponse, viewModel.guid.value))
            return
        }

        // reset local change and account error flags, if everything seems fine
        if (quickBuyType === QuickBuyType.NONE && mobileShopSession.getAuthType() == MobileShopAuthType.NONE) {
            mLocalChanges = false
            mProductHasNoAccountErrors = true
        }

        // show an error if the user is authenticated but no payment methods are available
        if (mobileShopSession.getAuthType() !== MobileShopAuthType.NONE && !cartContext.hasPaymentMethods()) {
            CustomErrorDialog.build(
                requireContext(),
                R.string.eos_ms_rentero_msg_missing_payments,
            )
                .show()
            return
        }
        checkCredits()
        validationOfCardComplete(validationEventType, cartContext.cartPriceResponse)
    }

    /**
     * CONTINUE follows the view model's proceed type. ANONYMOUS informs the view model of the
     * click and then opens the payment list or the summary. QUICKCHECKOUT starts the buy request
     * directly.
     */
    private fun validationOfCardComplete(validationEventType: ValidationEventType, cartResponse: CartPriceResponse?) {
        when (validationEventType) {
            ValidationEventType.CONTINUE -> when (viewModel.proceedButtonState.value.proceedType) {
                ProceedType.SUMMARY -> {
                    showSummaryFragment()
                }

                ProceedType.PAYMENT_LIST -> {
                    showPaymentListFragment()
                }

                ProceedType.CUSTOMER_DATA -> {
                    showCustomerDataFragment()
                }

                ProceedType.LOGIN -> {
                    mBtnUnregistered.isLoading = false
                    val backend = BackendManager.getActiveBackend()
                    // Web view login is used when only connect login exists, and native login
                    // whenever it is available. Without either, an error dialog is shown.
                    if (!backend.hasFeatureNativeLogin() && backend.hasFeatureRenteroConnect()) {
                        eosFragmentManager.showWebViewLogin(this)
                    } else if (backend.hasFeatureNativeLogin()) {
                        // The login type is posted as a fragment result before the login fragment
                        // exists. The fragment manager keeps it until a listener for that key is
                        // registered. An anonymously purchasable cart gets PURCHASE; any other
                        // cart forces a registered purchase.
                        val resultBundle = Bundle()
                        if (viewModel.cartContext.value.cartPriceRequestBody.cart.isAnonPurchaseable) {
                            resultBundle.putString("LOGIN_TYPE_BUNDLE_KEY", "PURCHASE")
                        } else {
                            resultBundle.putString("LOGIN_TYPE_BUNDLE_KEY", "PURCHASE_FORCE_REGISTERED")
                        }
                        eosFragmentManager.fragmentManager.setFragmentResult("LOGIN_TYPE_REQUEST_KEY", resultBundle)
                        val loginFragment = LoginFragment()
                        loginFragment.setLoginCallback(this)
                        eosFragmentManager.performFragmentTransaction(loginFragment, "LoginFragment")
                    } else {
                        CustomErrorDialog.build(requireContext(), R.string.eos_ms_error_unknown_error_occured).show()
                        LogCat.e(TAG, "No valid login method present")
                    }
                }
            }

            ValidationEventType.ANONYMOUS -> {
                viewModel.unregisteredButtonClick()

                // show the payment list if the selected payment is not available and the cart is not free
                val paymentId = globalCartContext.payment?.id
                val cartPrice: BigDecimal? = cartResponse?.getCart()?.totalPrice
                val selectedPaymentContained = paymentId != null && cartResponse?.paymentMethods?.any { p -> p.id == paymentId } == true
                if (!selectedPaymentContained && (cartPrice == null || cartPrice > BigDecimal.ZERO)) {
                    showPaymentListFragment()
                } else {
                    showSummaryFragment()
                }
            }

            ValidationEventType.QUICKCHECKOUT ->
                // quickbuy
                doQuickbuyRequest(cartResponse)
        }
    }

    /**
     * When the summary has a required customer consent and the backend does not show consent
     * inline, the purchase goes through the summary screen. Otherwise a quick buy body is built
     * from the view model's cart context, the overlay is shown and views are disabled, and the
     * view model runs the buy request. Every result kind ends in onPostRequest, which undoes the
     * overlay.
     */
    fun doQuickbuyRequest(cartResponse: CartPriceResponse?) {
        if (CustomerConsentHelper.isCustomerConsentRequired(
                viewModel.cartContext.value.cartPriceResponse?.cart?.summary?.layoutBlocks
                    ?: emptyList(),
                true,
            )
            && !BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()
        ) {
            showSummaryFragment()
        } else {
            val buyRequest = quickbuyRequestBody
            onPreRequest()
            val contextProvider = cartContextProvider
            viewModel.wrapBuyRequest(
                contextProvider.cartContext,
                buyRequest,
                isPaymentInitRequired(
                    cartContextProvider.cartContext,
                    buyRequest,
                ),
                eosFragmentManager,
            ) {
                when (it) {
                    is BuyRequestUseCase.BuyRequestResult.BuySuccessful -> handleProductBuyInfo(
                        buyRequest,
                        it.buyResponse,
                        true,
                    )

                    // A removed product is explained in a dialog, and the screen closes once the
                    // dialog is dismissed.
                    BuyRequestUseCase.BuyRequestResult.InfoProductRemoved -> {
                        context?.run {
                            CustomInfoDialog.build(
                                this,
                                R.string.eos_ms_dialog_buy_product_was_removed_title,
                                R.string.eos_ms_dialog_buy_product_was_removed,
                            )
                                .setOnDismissListener {
                                    popBackStackOrFinishActivity()
                                }
                                .show()
                        }
                    }

                    BuyRequestUseCase.BuyRequestResult.InitPayment -> initPayment(cartContextProvider)
                    BuyRequestUseCase.BuyRequestResult.PurchaseConfirmation -> showPurchaseConfirmation(
                        cartContextProvider,
                        doQuickbuyRequestLoginListener(this, cartResponse),
                    )
                }
                onPostRequest()
            }
        }
    }

    /**
     * Reads the current product's personalization switch field. A missing field or missing value
     * counts as true; otherwise the value must parse as true (case ignored) or equal "-1". For
     * example, "TRUE" and "-1" give true, while "false" and "0" give false. A loaded product and a
     * field handler are required.
     */
    private fun isTicketForMe(): Boolean {
        val productIdentifier: ProductIdentifier = viewModel.currentProduct.value!!.productIdentifier
        val identifier = FieldIdentifier(productIdentifier, "fields", "personalization_switch")
        val manager = mFieldHandler!!.findField(identifier)
        return if (manager != null) {
            if (manager.viewType.value != null) {
                java.lang.Boolean.parseBoolean(manager.viewType.value) || manager.viewType.value == "-1"
            } else {
                true
            }
        } else {
            true
        }
    }

    /**
     * Built anew on each read from the view model's cart context. It holds the cart contents, the
     * transaction key and total price from the last price response, the selected payment id with
     * its hidden fields, and accepted customer consent for the summary blocks. Missing response
     * parts are passed on as null.
     */
    private val quickbuyRequestBody: BuyRequestBody
        get() {
            val cartContext = viewModel.cartContext.value
            val data = BuyRequestBody()
            val cartPriceRequestBody = cartContext.cartPriceRequestBody
            val cartPriceCart = cartPriceRequestBody.cart
            data.fillWithCart(cartPriceCart)

            val cartPriceResponse = cartContext.cartPriceResponse
            data.setTransactionKey(cartPriceResponse?.transactionKey)
            data.setTotalPrice(cartPriceResponse?.cart?.totalPrice)

            val payment = cartContext.payment
            data.setPaymentStringValue("id", payment?.id)
            val paymentFields = HashMap<String, String?>(2)
            PaymentUtil.fillHiddenFields(mActivity, cartContext.payment, paymentFields)
            data.setPaymentFields(paymentFields)
            CustomerConsentHelper.acceptCustomerConsent(data, cartContext.cartPriceResponse?.cart?.summary?.layoutBlocks
                ?: emptyList(), true)
            return data
        }

    override fun showSummaryFragment() {
        // Copies the view model's cart context into the global one first, so the summary screen
        // sees this product's state.
        viewModel.persistCartContextToGlobalCartContext()
        super.showSummaryFragment()
    }

    private fun showPaymentListFragment() {
        // Persists the cart context for the same reason as showSummaryFragment before opening the
        // payment list.
        viewModel.persistCartContextToGlobalCartContext()
        mActivity.eosFragmentManager.performFragmentTransaction(PaymentListFragment(false), "PaymentListFragment")
    }

    private fun showCustomerDataFragment() {
        // Returns silently without a price response. The customer data fragment receives the
        // account errors and reports back to this fragment with
        // REQUEST_CART_CUSTOMER_DATA_MISSING.
        val cartResponse: CartPriceResponse = viewModel.cartContext.value.cartPriceResponse ?: return
        val fragment = CustomerDataFragment(cartResponse.accountErrors)
        fragment.setTargetFragment(this, REQUEST_CART_CUSTOMER_DATA_MISSING)
        mActivity.eosFragmentManager.performFragmentTransaction(fragment, "CustomerDataFragment")
    }

    override fun setupNavigation() {
        super.setupNavigation()
        // After the base setup, the navigation controller is hidden and the product headline is
        // set.
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_headline_product)
    }

    /**
     * Collects the values out of [mFieldHandler] and writes it to a new [CartProduct] and a returns it.
     *
     * @param wantsFavorite Boolean if a favorite is requested
     *
     * @return [CartProduct] with filled values from fields
     */
    private fun getCartProduct(wantsFavorite: Boolean): CartProduct {
        // The field handler writes all field values into one JSON object, which Gson maps onto a
        // new CartProduct; guid, the anonymous purchase flag and origin come from the view model.
        // Without a field handler an empty CartProduct is returned and the view model is not
        // changed.
        if (mFieldHandler != null) {
            val fieldValues = JsonObject()
            mFieldHandler!!.putFieldValues(fieldValues, false, wantsFavorite)

            val cartProduct = GsonUtils.getGson().fromJson(fieldValues as JsonElement, CartProduct::class.java)
            cartProduct.guid = viewModel.guid.value
            cartProduct.setPurchaseableAnonymous(viewModel.currentProduct.value?.isAnonymous ?: false)
            if (viewModel.origin.value != null) {
                cartProduct.origin = viewModel.origin.value
            }

            // Take over sub products and their field values from the previous cart product.
            if (cartProduct.subProducts == null) {
                cartProduct.subProducts = viewModel.cartProduct?.subProducts
            } else {
                val oldSubProducts = cartProduct.subProducts
                for ((id, subProduct) in oldSubProducts!!) {
                    val oldSubProduct = viewModel.cartProduct?.subProducts?.get(id)
                    for ((key, value) in oldSubProduct?.fields?.entrySet() ?: emptySet()) {
                        subProduct.fields.add(key, value)
                    }
                }
                cartProduct.subProducts = oldSubProducts.toMap()
            }
            // Inject security values
            if (BackendManager.getActiveBackend().hasTicketSecurityProvider() && viewModel.currentProduct.value?.isTicketSecurityEnabled == true) {
                val provider = BackendManager.getActiveBackend().getTicketSecurityProvider(context)
                if (provider?.securityLevel == SecurityLevel.SECURE) {
                    cartProduct.deviceIdentifier = provider.deviceIdentifier
                }
            }
            // Every call that has a field handler stores the new cart product in the view model as
            // a side effect.
            viewModel.setCartProduct(cartProduct)
            return cartProduct
        }
        return CartProduct()
    }

    /**
     * Handles the [CartPriceResponse] to show the price, fill credits and apply corrections to the fields.
     *
     * @param cartResponse The response from the backend on a price request arrives.
     */
    internal fun handleCartPriceResponse(cartResponse: CartPriceResponse) {
        // handle prices and fill into Views
        fillCredits(cartResponse)

        // Account errors only ever clear the flag here; handleCartValidityInfo sets it again.
        if ((cartResponse.hasAccountErrors())) {
            mProductHasNoAccountErrors = false
        }

        // A response without an entry for this guid only logs a warning, and price, warnings and
        // corrections are skipped.
        val cartProd = cartResponse.cart?.getProduct(viewModel.guid.value)
        if (cartProd != null) {
            updatePrice(cartProd.price, cartProd.currency)
            showLowerPriceWarningDialogIfNecessary(cartProd)
            if (mFieldHandler != null) {
                mFieldHandler!!.handleCorrections(cartProd.corrections)
            }
        } else {
            LogCat.w(TAG, "onCartPriceAvailable: cartProd is null for guid:" + viewModel.guid.value)
        }

        // Set even when the entry was missing, so warnings are considered only for the very first
        // response.
        mIsFirstPriceResponse = false
    }

    private fun showLowerPriceWarningDialogIfNecessary(cartProd: CartProduct) {
        // Runs only for the first response and only for an entry without errors. For example, a
        // library price of 2.00 against a cart price of 2.40 compares below zero, and with a
        // divergent price hint that hint is shown. The currency is then not compared, because it
        // is checked only when no price dialog appeared.
        if (mIsFirstPriceResponse && !cartProd.hasErrors()) {
            // compare price and currency of the library product with the new CartProduct
            if (mLibraryProduct != null) {
                var dialogTriggered = false
                if (mLibraryProduct!!.hasPrice() && mLibraryProduct!!.price.compareTo(cartProd.price) < 0 && viewModel.currentProduct.value != null && viewModel.currentProduct.value!!.hasDivergentPriceHint()) {
                    CustomErrorDialog.build(
                        requireContext(),
                        viewModel.currentProduct.value!!.divergentPriceHint,
                    )
                        .setTitle(R.string.eos_ms_error_price_dismatch_title)
                        .show()
                    dialogTriggered = true
                }

                // Currency.getInstance throws for a code that is not a valid ISO 4217 currency
                // code.
                val currency = Currency.getInstance(cartProd.currency)
                if (!dialogTriggered && mLibraryProduct!!.hasCurrency() && mLibraryProduct!!.currency != currency) {
                    CustomErrorDialog.build(
                        requireContext(),
                        R.string.eos_ms_error_currency_dismatch,
                    )
                        .setTitle(R.string.eos_ms_error_currency_dismatch_title)
                        .show()
                }
            }
        }
    }

    internal fun updateQuickBuyButton(type: QuickCheckoutButtonType) {
        // The checkout container and the unregistered button are both hidden first, so each type
        // only shows what it needs. Continue-without-registration may show the unregistered
        // button. Quick checkout shows the container, keeps the cart context's payment in line
        // with the offered payment, and refreshes the consent view and the button from the
        // response.
        mQuickCheckoutContainer.visibility = View.GONE
        changeButtonBuyUnregisteredVisibility(false, false)
        if (type is NoQuickCheckout) {
            // no quickbuy available
            mQuickCheckoutContainer.visibility = View.GONE
        } else if (type is ContinueWithoutRegistration) {
            changeButtonBuyUnregisteredVisibility(true, type.productIsAnonymous)
        } else if (type is QuickCheckoutAvailable) {
            // quickbuy possible: show checkout button
            mQuickCheckoutContainer.visibility = View.VISIBLE
            val oldPaymentId = viewModel.cartContext.value.payment?.id
            // Comparing ids avoids replacing the cart context when the payment is unchanged.
            if (oldPaymentId != type.payment.id) {
                // update the payment in the cart context if it changed
                viewModel.updateCartContext(viewModel.cartContext.value.copy(payment = type.payment))
            }
            updateQuickCheckoutViewElements(type)
        }
    }

    private fun changeButtonBuyUnregisteredVisibility(visible: Boolean, isProductAnonymous: Boolean) {
        // Visible only when all of these hold: visibility was requested, the backend allows
        // anonymous purchase, the product is anonymous, the global cart has not accepted login,
        // and the session is not registered and authenticated.
        mBtnUnregistered.visibility = if (BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() &&
            isProductAnonymous &&
            !globalCartContext.isLoginAccepted &&
            !mobileShopSession.isRegisteredAndAuthenticated &&
            visible
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun updateQuickCheckoutViewElements(type: QuickCheckoutAvailable) {
        // we want to override the current customer consent view in any case
        updateCustomerConsentView(type.response)
        mQuickCheckoutContainer.updateQuickCheckoutButton(type.response, type.payment, viewModel.guid.value)
    }

    private fun updateCustomerConsentView(cartResponse: CartPriceResponse?) {
        // Shown only when the backend shows consent inline and a response is given. The hint text
        // comes from the cart context's payment, and the ticket-for-me flag from the
        // personalization field.
        val updateCustomerConsent = BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()
        if (updateCustomerConsent && cartResponse != null) {
            mCustomerConsentView.visibility = View.VISIBLE
            mCustomerConsentView.updateQuickCheckoutCustomerConsent(mActivity, cartResponse, viewModel.cartContext.value.payment, getPaymentHintText(viewModel.cartContext.value.payment), isTicketForMe())
        } else {
            mCustomerConsentView.visibility = View.GONE
        }
    }

    private fun setGrpButtonsVisibility(visibility: Int) {
        mGrpButtons.visibility = visibility
    }

    private fun getPaymentHintText(quickbuyPayment: Payment?): String {
        // For example, a payment named Card with hint text "fee" yields "Card (fee)". Without a
        // payment or hint text the result is empty.
        return if (quickbuyPayment != null && quickbuyPayment.hasHintText()) {
            quickbuyPayment.name + " (" + quickbuyPayment.hintText + ")"
        } else {
            ""
        }
    }

    override fun onContactDataReceived(contactData: HashMap<String, String>) {
        // The map becomes a JSON object, and the handler fills matching fields by role. Without a
        // handler the data is dropped with a warning.
        val jsonObject : JsonObject = GsonUtils.getGson().toJsonTree(contactData).asJsonObject
        if (mFieldHandler != null) {
            mFieldHandler!!.fillByRole(jsonObject)
        } else {
            LogCat.w(TAG, "onContactDataReceived mFieldHandler == null")
        }
    }

    /**
     * Gets all the errors that where returned on the price request.
     *
     * @param guid The guid of the product that an error may be about.
     * @return A [List] of all [ValidationError]s.
     */
    private fun getErrorList(cartResponse: CartPriceResponse?, guid: String?): MutableList<ValidationError> {
        // Cart-wide errors come first, then those of the entry with the given guid. A null
        // response gives an empty list.
        val errorList: MutableList<ValidationError> = ArrayList()
        if (cartResponse != null) {
            if (cartResponse.hasErrors()) {
                errorList.addAll(cartResponse.getErrors())
            }
            val cartProd = cartResponse.cart.getProduct(guid)
            if (cartProd != null && cartProd.hasErrors()) {
                errorList.addAll(cartProd.errors)
            }
        }
        return errorList
    }

    /**
     * Updates the price that is currently shown to the customer.
     *
     * @param price    The price as a [BigDecimal].
     * @param currency The currency code.
     */
    private fun updatePrice(price: BigDecimal?, currency: String) {
        // With a price, the builder holds the price label P, and the two inserts at position 0
        // give "<continue> - P" as the proceed button's content description. Without a price the
        // label uses an empty price text, and the description is the continue text alone.
        val priceText = if (price == null) "" else FormatUtils.formatPrice(price, currency)
        val buttonTextBuilder = StringBuilder()
        buttonTextBuilder.append(getString(R.string.eos_ms_price, priceText))
        mTvPrice.headlineText = getString(R.string.eos_ms_price_headline)
        mTvPrice.priceText = buttonTextBuilder.toString()
        if (price == null) {
            buttonTextBuilder.setLength(0) // reset string builder
            buttonTextBuilder.append(getString(R.string.eos_ms_button_continue))
        } else {
            buttonTextBuilder.insert(0, " - ")
            buttonTextBuilder.insert(0, getString(R.string.eos_ms_button_continue))
        }
        mBtnProceed.contentDescription = buttonTextBuilder
    }

    /**
     * Sets all views on this fragment as enabled or disabled.
     *
     * @param disabled `true` if views shall be disabled / not clickable, `false` if views shall be enabled / clickable.
     */
    fun setViewsDisabledTemporary(disabled: Boolean) {
        // Disabling turns off the navigation button and all layout field views. Either part is
        // skipped when it is absent.
        if (navigationController != null) {
            navigationController.setButtonEnabled(!disabled)
        }
        if (mLayoutBlockManager != null) {
            mLayoutBlockManager!!.setLayoutFieldViewsDisabledTemporary(disabled)
        }
    }

    /**
     * Displays the given ValidationErrors on the fields in [FieldHandler].
     *
     * @param errors A List of the error that shall be displayed on the views.
     */
    fun setErrors(errors: List<ValidationError>?) {
        // Views are re-enabled before the errors are set, and a null list reaches the handler as
        // an empty one.
        setViewsDisabledTemporary(false)
        if (mFieldHandler != null) {
            mFieldHandler!!.setErrors(errors ?: emptyList())
        }
    }

    override fun getCartContextProvider(): CartContextProvider {
        // Each call wraps the view model's current cart context in a new QuickBuyCartContext, so
        // base class code that asks for a provider sees this product's context.
        return QuickBuyCartContext(viewModel.cartContext.value)
    }

    override fun onTicketInspectionInProgress(result: BeaconScanResult) {
        // Blocks new purchases in validateProductLocal until onTicketInspectionFinished clears it.
        mTicketInspectionInProgress = true
    }

    override fun onTicketInspectionFinished() {
        mTicketInspectionInProgress = false
    }

    override fun onPreRequest() {
        // Shows the overlay and disables views for the duration of a request; onPostRequest
        // reverses both.
        super.onPreRequest()
        showProgressOverlay()
        setViewsDisabledTemporary(true)
    }

    override fun onPostRequest() {
        super.onPostRequest()
        hideProgressOverlay()
        setViewsDisabledTemporary(false)
    }

    override fun onQuickCheckoutAction(quickBuyButtonType: QuickCheckOutContainer.QuickBuyButtonType) {
        handleOnClickQuickBuy()
    }

    /**
     * Shows a progress overlay.
     */
    private fun showProgressOverlay() {
        overlayProgressContainer?.visibility = View.VISIBLE
    }

    /**
     * Hides the progress overlay.
     */
    private fun hideProgressOverlay() {
        overlayProgressContainer?.visibility = View.GONE
    }

    private fun checkCredits() {
        // The global only-credits flag is set only when credit info exists. It is true when the
        // number of cart products matched by a credit's product identifier equals the number of
        // cart products.
        val credits = viewModel.creditInfoList.value
        if (credits.isNotEmpty()) {
            val onlyCredits = isCreditSizeEqualsProductsSize(credits)
            globalCartContext.setHasOnlyCredits(onlyCredits)
        }
    }

    private fun isCreditSizeEqualsProductsSize(credits: List<CreditInfo>): Boolean {
        // For example, credits for products A and B in a cart of A and B give 2 == 2, which is
        // true. A cart of A, B and C gives 2 against 3, which is false. An empty cart gives 0 ==
        // 0, which is true.
        val cartProductsHavingCredit: MutableList<CartProduct> = ArrayList()
        val cartProducts = cartPriceRequestBody.cart.products ?: emptyList()
        for (credit in credits) {
            for (cartProduct in cartProducts) {
                if (cartProduct.productIdentifier == credit.productIdentifier) {
                    cartProductsHavingCredit.add(cartProduct)
                }
            }
        }
        return cartProductsHavingCredit.size == cartProducts.size
    }

    private fun fillCredits(priceResponse: CartPriceResponse) {
        // Copies the entry's credit amount into every credit amount view of the field handler.
        // Nothing happens when the entry has no credit amount or no handler exists.
        val cartProduct = priceResponse.cart.getProduct(viewModel.guid.value)
        if (cartProduct != null && cartProduct.hasCreditAmount()) {
            val viewTypeCreditAmountList: List<ViewTypeCreditAmount> = mFieldHandler?.getViewTypesByClass(ViewTypeCreditAmount::class.java) ?: emptyList()
            for (viewTypeCreditAmount in viewTypeCreditAmountList) {
                viewTypeCreditAmount.setValue(cartProduct.creditAmount)
            }
        }
    }

    private fun getFavoriteTicketAction(): TicketActionInternal {
        // The action carries a cart product built for favorites, and that cart product also
        // becomes the view model's cart product.
        val action = TicketActionInternal()
        action.setAction("PRODUCT_RENTERO_CREATE_FAVORITE")
        action.setCartProduct(getCartProduct(true))
        return action
    }

    /**
     * Opening the product does not require authentication.
     */
    override fun isAuthenticationRequired() = false

    /**
     * A completed login continues to the summary. A login skipped for an anonymous purchase
     * continues to the payment list instead.
     */
    override fun onLoginFinished() {
        showSummaryFragment()
    }

    override fun onLoginSkippedForAnonymousPurchase() {
        showPaymentListFragment()
    }

    internal fun fillFieldsFromCartProduct(handler: ProductFieldHandler, cartProduct: CartProduct) {
        // The cast requires the cart product to serialize as a JSON object.
        val cartProductAsJsonTree = GsonUtils.getGson().toJsonTree(cartProduct) as JsonObject
        handler.fillFields(cartProductAsJsonTree)
    }

    /**
     * Keys derived from the class name are fully qualified; for example, ARG_CART_PRODUCT_GUID
     * becomes de.rendavia.mticket.buyticket.product.ProductFragment.GUID. ARG_CART_PRODUCT and
     * KEY_CART_PRODUCT hold the same string, one used in arguments and the other in saved state.
     */
    companion object {
        /**
         * Bundle key for the id of a favorite.
         */
        @JvmField
        val ARG_FAVOURITE_ID: String = ProductFragment::class.java.name + ".FAVOURITE_ID"

        @JvmField
        val ARG_PERSONAL_TOPSELLER_ID: String = ProductFragment::class.java.name + ".PERSONAL_TOPSELLER_ID"

        /**
         * The guid of the product in the shopping card, if this product is already in cart
         */
        @JvmField
        val ARG_CART_PRODUCT_GUID = ProductFragment::class.java.name + ".GUID"

        /**
         * The serialized ProductIdentifier of the product to load.
         */
        const val ARG_PRODUCT_IDENTIFIER = "product_identifier"

        /**
         * The CartProduct the product is loaded from.
         */
        @JvmField
        val ARG_CART_PRODUCT = ProductFragment::class.java.name + ".CART_PRODUCT"

        /**
         * The TicketActionInternal the product is loaded from.
         */
        @JvmField
        val ARG_TICKET_ACTION = ProductFragment::class.java.name + ".TICKET_ACTION"

        /**
         * Log tag.
         */
        const val TAG = "ProductFragment"

        /**
         * Bundle key to save the CartProduct.
         */
        @kotlin.jvm.JvmField
        val KEY_CART_PRODUCT: String = ProductFragment::class.java.name + ".CART_PRODUCT"

        /**
         * Bundle key to save the QuickBuyContext.
         */
        private val KEY_QUICKBUY_CONTEXT: String = ProductFragment::class.java.name + ".QUICKBUY_CONTEXT"

        @kotlin.jvm.JvmField
        val KEY_LOCAL_CHANGES: String = ProductFragment::class.java.name + ".LOCAL_CHANGES"
        /**
         * Request code given to the customer data fragment through setTargetFragment.
         */
        const val REQUEST_CART_CUSTOMER_DATA_MISSING = 30
        const val REQUEST_LOGIN = 31

        /**
         * Evaluates to 600000.
         */
        const val PRODUCT_CACHE_TIME = 10 * 60 * 1000 // 10 min
    }
}
