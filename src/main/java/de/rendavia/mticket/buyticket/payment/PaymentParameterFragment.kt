/*
 * Shows the parameter form for one payment method, built from the payment's layout blocks, and
 * lets the user save a new method or set a stored one as default or delete it. The constructors
 * put the payment, flags and optional buy request into the argument bundle. onCreate reads them
 * back, and onCreateView builds the blocks, wraps them in a GeneralFieldHandler, restores saved
 * field values and reapplies pending validation errors. The save button validates locally and
 * sends the values, keyed by payment_method, to PaymentViewModel; the menu actions also go to the
 * view model. Results and errors come back through view-model flows, collected while the view is
 * STARTED.
 */
package de.rendavia.mticket.buyticket.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import coil.Coil
import coil.request.ImageRequest

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.FormatUtils
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.model.buy.BuyRequestBody
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.view.GeneralFieldHandler
import de.rendavia.mticket.view.LayoutBlockManager
import de.rentero.mobile.android.R

import java.io.InputStream
import java.util.HashMap

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class PaymentParameterFragment : BaseCartFragment {
    /**
     * Set from ARG_PAYMENT in onCreate and read by almost every later callback, including the menu
     * and navigation setup.
     */
    private lateinit var mPayment: Payment
    /**
     * Field values kept between onDestroyView and the next onCreateView, or read from the
     * saved-state bundle; cleared once they have been written back into the fields.
     */
    private var mSavedValues: HashMap<String, String>? = null
    /**
     * When true, the save button is labelled with the purchase price instead of the plain save
     * text.
     */
    private var mInBuy = false
    private var mBuyRequestBody: BuyRequestBody? = null
    private var mFieldHandler: GeneralFieldHandler? = null
    /**
     * Last backend validation errors, kept so they can be applied again to a field handler that is
     * created later with a new view.
     */
    private var mValidationErrors: ArrayList<ValidationError?>? = null
    private lateinit var mRootView: View
    private var isCalledStandalone = false

    /**
     * Built lazily by the injected factory with this fragment and its arguments; onAttach injects
     * before anything can touch this property.
     */
    private val viewModel: PaymentViewModel by viewModels { viewModelFactoryProvider.create(this, arguments) }

    /**
     * Required empty Constructor for own Fragments
     */
    constructor() {}

    @JvmOverloads
    constructor(
        payment: Payment?,
        isCalledStandalone: Boolean,
        inBuy: Boolean = false,
        buyRequestBody: BuyRequestBody? = null
    ) {
        // A null payment is rejected at construction instead of failing later in onCreate.
        if (payment == null) {
            throw NullPointerException("payment == null")
        }
        // Stored under the ARG_ keys that onCreate reads back.
        initArguments().putBoolean(ARG_STANDALONE, isCalledStandalone)
        initArguments().putParcelable(ARG_PAYMENT, payment)
        initArguments().putBoolean(ARG_IN_BUY, inBuy)
        initArguments().putParcelable(ARG_REQUEST, buyRequestBody)
    }

    /**
     * Shortcut constructor that always passes false for the standalone flag.
     */
    constructor(
        paymentMethod: Payment?,
        inBuy: Boolean,
        requestBody: BuyRequestBody?
    ) : this(paymentMethod, false, inBuy, requestBody)

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so injected members exist before any lifecycle
        // code that follows.
        MainComponentLocator.getMainComponent(context).inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to false when there are no arguments, while the next line's requireArguments
        // throws in that case.
        isCalledStandalone = arguments?.getBoolean(ARG_STANDALONE) ?: false

        val arguments = requireArguments()
        val payment = arguments.getParcelable<Payment>(ARG_PAYMENT)
        if (payment != null) {
            mPayment = payment
        } else {
            // Without a payment the screen cannot be built, so it leaves at once.
            popBackStackOrFinishActivity()
        }
        mInBuy = arguments.getBoolean(ARG_IN_BUY)
        mBuyRequestBody = arguments.getParcelable(ARG_REQUEST)

        if (savedInstanceState != null) {
            // Unchecked cast of the map that onSaveInstanceState stored under TAG_VALUES.
            mSavedValues = savedInstanceState.getSerializable(TAG_VALUES)
                    as HashMap<String, String>?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)
        mRootView = inflater.inflate(R.layout.eos_ms_fragment_paymentparameter, container, false)

        initPaymentNameAndLogo()

        val layoutArea =
            mRootView.findViewById<ViewGroup>(R.id.rentero_payment_parameter_inflation_area)
        val layoutBlockManager = LayoutBlockManager(this, layoutArea, false)
        layoutBlockManager.addBlocks(mPayment.layoutBlocks)

        // Wenn bereits im Backend gespeichert, koennen alle "changeable" Felder eines Blocks gemeinsam
        // versteckt werden. Der Block bzw. die einzelnen Felder selber muessen dies nicht wissen
        if (mPayment.isStored) {
            for (block in layoutBlockManager.blocks) {
                for (layoutFieldManager in block.layoutFieldManagerList) {
                    if (layoutFieldManager.viewType.isChangable) {
                        layoutFieldManager.viewType.view.visibility = View.GONE
                    }
                }
            }
        }

        // A new handler is made with every view, so earlier values and errors must be applied to
        // it again below.
        mFieldHandler = GeneralFieldHandler(activity, layoutBlockManager.blocks, null)
        if (mSavedValues != null) {
            // The map is cleared after use so a later view build does not apply stale values
            // again.
            restoreFields(mSavedValues!!)
            mSavedValues = null
        }
        // Reapplies any errors received while the earlier view existed; setErrors() does nothing
        // if there are none.
        setErrors()
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection stops when the view drops below STARTED and restarts when it comes back; two
        // launches let both flows be collected at the same time.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    collectPaymentResults()
                }
                launch {
                    viewModel.error.collect(PaymentErrorCollector(this@PaymentParameterFragment))
                }
            }
        }
    }

    private suspend fun collectPaymentResults() {
        viewModel.paymentResult.collect { event ->
            if (event.getOnce()) {
                val result = event.takeValue()
                // Only Add and Remove results are handled here; any other result type is ignored.
                if (result is PaymentViewModel.PaymentResult.Add) {
                    // The backend's errors go to their fields; a stored payment goes back to the list.
                    if (result.paymentAddResponse.hasErrors()) {
                        // Goes through setErrors, which also re-enables the save button that
                        // addPayment disabled.
                        setErrors(ArrayList(result.paymentAddResponse.errors))
                    } else {
                        deliverResult(Activity.RESULT_OK, null)
                        popBackStackOrFinishActivity()
                    }
                } else if (result is PaymentViewModel.PaymentResult.Remove) {
                    // The name is taken from paymentDto when it is present, otherwise from the
                    // local payment.
                    val alertDialog = CustomInfoDialog.build(
                        requireContext(),
                        getString(
                            R.string.eos_ms_info_payment_method_removed,
                            result.paymentDto?.name ?: result.payment.name
                        )
                    )
                    // The screen is left only after the user dismisses the confirmation.
                    alertDialog.setOnDismissListener {
                        deliverResult(Activity.RESULT_OK, null)
                        popBackStackOrFinishActivity()
                    }
                    alertDialog.show()
                }
            }
        }
    }

    /**
     * For each unconsumed error event, shows an error dialog; dismissing it still delivers
     * RESULT_OK and leaves the screen, just as on success.
     */
    private inner class PaymentErrorCollector(private val fragment: PaymentParameterFragment) : FlowCollector<Event<Throwable>> {
        override suspend fun emit(value: Event<Throwable>) {
            if (value.getOnce()) {
                val error = value.takeValue()
                CustomErrorDialog.build(fragment.requireContext(), error)
                    .setOnDismissListener {
                        fragment.deliverResult(Activity.RESULT_OK, null)
                        fragment.popBackStackOrFinishActivity()
                    }
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Handles results that onActivityResult set aside while the fragment was not resumed.
        replayDeferredActivityResults()
        val tracker = Tracking.getTracker()
        tracker.trackPageEvent(
            context as Activity,
            getString(R.string.eos_ms_rentero_tracking_view_payment_parameter)
        )
    }

    override fun isAuthenticationRequired(): Boolean = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Passes true to ignore local errors, so half-filled or invalid input is still kept across
        // process death.
        outState.putSerializable(TAG_VALUES, getValueHashMap(true))
    }

    override fun onDestroyView() {
        // Values are taken while the fields still exist, so the next onCreateView can restore
        // them.
        mSavedValues = getValueHashMap(true)
        EosViewUtils.hideKeyboard(activity)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that arrives while the fragment is not resumed is deferred for onResume to
        // replay; while resumed, nothing is done here.
        if (!isResumed) {
            deferActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.eos_ms_paymentparameter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val setDefaultItem = menu.findItem(R.id.action_set_default)
        if (setDefaultItem != null) {
            // All four conditions must hold. For example, a stored, settable payment that is
            // already the customer default keeps the item hidden.
            setDefaultItem.isVisible =
                BackendManager.getActiveBackend().hasFeatureDefaultPaymentMethodSettable() &&
                        mPayment.isDefaultSettable &&
                        mPayment.isStored &&
                        !mPayment.isCustomerDefault
        }
        val deleteItem = menu.findItem(R.id.action_delete)
        if (deleteItem != null) {
            // Only stored payments that allow deletion show the delete item.
            deleteItem.isVisible = mPayment.isStored && mPayment.isDeleteable
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both actions only call the view model; any outcome comes back through the flows
        // collected in onViewCreated.
        return when {
            item.itemId == R.id.action_set_default -> {
                viewModel.setDefaultPayment(mPayment)
                true
            }
            item.itemId == R.id.action_delete -> {
                viewModel.removePayment(mPayment)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun restoreFields(valuesHashMap: HashMap<String, String>) {
        // The map is wrapped under JSON_KEY_PAYMENT, which is the same shape getValueHashMap
        // reads, e.g. {"payment_method":{...}}.
        val values = GsonUtils.getGson().toJsonTree(valuesHashMap).asJsonObject
        val parent = JsonObject()
        parent.add(JSON_KEY_PAYMENT, values)
        mFieldHandler!!.fillFields(parent)
    }

    override fun setupNavigation() {
        navigationController.setHeadline(getString(R.string.eos_ms_headline_payment_parameter))

        // show only add button on new instance
        if (!mPayment.isStored) {
            navigationController.show()
            navigationController.setButtonEnabled(true)
            var text = getString(R.string.eos_ms_button_save)
            // For a purchase, the label shows the cart total. If the chosen payment has a fee with
            // a total price, that amount is shown instead; e.g. a cart of 10.00 with a fee total
            // of 10.50 shows 10.50.
            if (mInBuy) {
                val cartPriceResponse = cartContextProvider.cartContext.cartPriceResponse
                val payment = cartContextProvider.cartContext.payment
                val price = cartPriceResponse?.cart?.totalPrice
                val currency = cartPriceResponse?.cart?.currency
                var formattedPrice = FormatUtils.formatPrice(price, currency)
                if (payment != null && payment.hasFee()) {
                    val paymentFee = payment.fee
                    if (paymentFee != null && paymentFee.hasTotalPrice()) {
                        formattedPrice =
                            FormatUtils.formatPrice(paymentFee.totalPrice, currency)
                    }
                }
                text = String.format(getString(R.string.eos_ms_button_buy), formattedPrice)
            }
            navigationController.updateButton(
                text
            ) { view ->
                val currentFocus = requireActivity().currentFocus
                currentFocus?.clearFocus()
                addPayment()
            }
        } else {
            // Stored payments cannot be saved again, so the button is hidden.
            navigationController.hide()
        }
    }

    /**
     * Init PaymentLogo and Name; the hint is hidden.
     */
    private fun initPaymentNameAndLogo() {
        val logo = mRootView.findViewById<PaymentLogoView>(R.id.rentero_payment_headline_logo)
        val headlineName = mRootView.findViewById<TextView>(R.id.rentero_payment_headline_name)
        val headlineHint = mRootView.findViewById<TextView>(R.id.rentero_payment_headline_hint)
        if (logo != null) {
            // A placeholder logo is set first and replaced if a local or remote image loads.
            logo.setPaymentLogo(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.eos_ms_payment_logo_unknown,
                    requireContext().theme
                )
            )
            // The local resource is looked up asynchronously; if no stream is returned, loading
            // falls back to logoUrl.
            val ident = mPayment.logoResourceIdentifier
            if (ident != null) {
                // try load local resource logo image
                RenteroLibraryInternal.asyncOpenResourceByKey(
                    context,
                    this,
                    ident,
                    object : RenteroLibraryInternal.ResourceOpenListener {
                        override fun onOpen(key: String, stream: InputStream?) {
                            if (stream != null) {
                                LogCat.v(
                                    TAG,
                                    "loadImageFromStream ident=$key stream=$stream"
                                )
                                val value = TypedValue()
                                // Decodes the stream at default density; the !! throws if the
                                // stream cannot be decoded as a drawable.
                                value.density = TypedValue.DENSITY_DEFAULT
                                val drawable =
                                    Drawable.createFromResourceStream(null, value, stream, null)!!
                                LogCat.v(
                                    TAG,
                                    "drawable.getIntrinsicHeight()=" + drawable.intrinsicHeight
                                )
                                logo.setPaymentLogo(drawable)
                            } else {
                                loadImage(mPayment.logoUrl, logo)
                            }
                        }
                    })
            } else {
                // logo is to be retrieved online
                loadImage(mPayment.logoUrl, logo)
            }
        }

        // set headlineName if exists
        if (headlineName != null) {
            headlineName.text = mPayment.name
        }
        if (headlineHint != null) {
            headlineHint.visibility = View.GONE
        }
    }

    private fun loadImage(url: String?, logo: PaymentLogoView) {
        if (url != null) {
            // isGraphic is false for empty or whitespace-only strings, so these skip the network
            // request.
            if (!TextUtils.isGraphic(url)) {
                // blank url, do not even try
                return
            }
            val imageView = logo.imageView
            if (imageView != null) {
                // Uses Coil's shared image loader; the request targets the logo's ImageView with a
                // crossfade.
                val imageLoader = Coil.imageLoader(imageView.context)
                val request = ImageRequest.Builder(imageView.context)
                    .data(url)
                    .target(imageView)
                    .crossfade(true)
                    .build()
                imageLoader.enqueue(request)
            }
        }
    }

    /**
     * Converts the handler's output under payment_method into a string map. The map is empty when
     * there is no handler or the key is absent.
     */
    private fun getValueHashMap(ignoreLocalErrors: Boolean): HashMap<String, String> {
        val jsonObject = getJsonValues(ignoreLocalErrors)
        return if (jsonObject.has(JSON_KEY_PAYMENT)) {
            val empMapType = object : TypeToken<HashMap<String, String>>() {}.type
            GsonUtils.getGson().fromJson<HashMap<String, String>>(jsonObject[JSON_KEY_PAYMENT], empMapType)!!
        } else {
            HashMap()
        }
    }

    private fun getJsonValues(ignoreLocalErrors: Boolean): JsonObject {
        val jsonObject = JsonObject()
        // With no field handler, the object stays empty.
        mFieldHandler?.putFieldValues(jsonObject, ignoreLocalErrors, false)
        return jsonObject
    }

    private fun addPayment() {
        if (mFieldHandler == null) {
            LogCat.e(TAG, "addPayment: fieldHandler is null")
            return
        }
        // Submits only when there are no local errors. Disabling the button blocks double submits
        // until setErrors enables it again or a result closes the screen.
        if (!mFieldHandler!!.hasLocalErrors(true)) {
            navigationController.setButtonEnabled(false)
            // Passes false so local errors are not ignored for the values that are actually sent.
            val empValues = getValueHashMap(false)
            val paymentRequest =
                PaymentMethodAddRequestBody(mPayment.id, empValues)
            viewModel.addPayment(paymentRequest)
        }
    }

    fun setErrors(remainingErrors: ArrayList<ValidationError?>?) {
        if (navigationController != null) {
            navigationController.setButtonEnabled(true)
        }
        // Stored before applying, so the errors survive a view rebuild if no field handler exists
        // yet.
        mValidationErrors = remainingErrors
        setErrors()
    }

    /**
     * Called both after backend errors and from onCreateView, so errors reach the fields whichever
     * of the two comes first.
     */
    fun setErrors() {
        if (mFieldHandler == null) {
            return
        }
        if (mValidationErrors == null) {
            return
        }
        mFieldHandler!!.setErrors(mValidationErrors!!)
    }

    companion object {
        const val TAG = "PaymentParameterFragment"

        /**
         * The payment method
         */
        val ARG_PAYMENT = PaymentParameterFragment::class.java.name + ".PAYMENT"
        private val ARG_STANDALONE =
            PaymentParameterFragment::class.java.name + ".STANDALONE"

        /**
         * true, if this fragment should buy a ticket from its own or
         * if it should add a payment method
         */
        val ARG_IN_BUY =
            PaymentParameterFragment::class.java.name + ".IN_BUY"

        val ARG_REQUEST =
            PaymentParameterFragment::class.java.name + ".REQUEST"

        /**
         * Set of values of layout fields
         */
        private val TAG_VALUES =
            PaymentParameterFragment::class.java.name + ".VALUES"
        /**
         * JSON key under which field values are read from and written to the field handler.
         */
        private const val JSON_KEY_PAYMENT = "payment_method"
    }
}
